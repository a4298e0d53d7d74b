/*
 * Wraps a single SubSystemClass in the SubSys field and has no behavior.
 */
package com.example.securonapp.classes.hikvisionapi;

public class SubSystemRootClass
{
    public SubSystemClass SubSys;
}
