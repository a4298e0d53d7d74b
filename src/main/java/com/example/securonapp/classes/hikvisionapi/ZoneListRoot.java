/*
 * Holds the list of ZoneList wrappers, each carrying one Zone; AllInfo reaches zones through this
 * list.
 */
package com.example.securonapp.classes.hikvisionapi;

import java.util.List;

public class ZoneListRoot
{
    public List<ZoneList> ZoneList;
}
