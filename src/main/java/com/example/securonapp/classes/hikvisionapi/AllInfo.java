/*
 * Holds one ZoneListRoot, reached through the Zones field, and has no behavior.
 */
package com.example.securonapp.classes.hikvisionapi;

public class AllInfo
{
    public ZoneListRoot Zones;
}
