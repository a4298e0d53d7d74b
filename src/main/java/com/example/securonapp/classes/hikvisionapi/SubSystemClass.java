/*
 * Plain data holder for one subsystem: id, name, arming strings, boxed flags and a delay time.
 */
package com.example.securonapp.classes.hikvisionapi;

public class SubSystemClass
{
    public int id;
    public String arming;
    public String moduleOperateCode;
    public String armType;
    public String name;
    public Boolean enabled;
    public Boolean alarm;
    public Boolean preventFaultArm;
    public int delayTime;
}
