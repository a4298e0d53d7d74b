/*
 * Pairs an area's name with its id, both stored as strings and both empty rather than null after
 * construction.
 */
package com.example.securonapp.classes;

public class AreasApi {
    public String AreaName;
    public String AreaId;

    public AreasApi(){
        AreaName = "";
        AreaId = "";
    }
}
