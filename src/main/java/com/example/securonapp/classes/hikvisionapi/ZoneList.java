/*
 * Wraps a single Zone in a field named Zone and is one element of ZoneListRoot's list.
 */
package com.example.securonapp.classes.hikvisionapi;

public class ZoneList
{
    public Zone Zone;
}
