/*
 * Plain data holder for one zone. It carries identity values (id, name, model, address, deviceNo),
 * sensor readings (signal, temperature, humidity, voltage, charge) and state flags (armed, alarm,
 * bypassed, shielded). It has no methods. Its Boolean fields are boxed, so one never set stays
 * null rather than false, while its int fields default to zero.
 */
package com.example.securonapp.classes.hikvisionapi;

public class Zone
{
    public int id;
    public int signal;
    public int signalStrength;
    public Boolean magnetOpenStatus;
    public int address;
    public String userfulLifeStatus;
    public String mainCharge;
    public Boolean pirCamConnected;
    public String charge;
    public int humidity;
    public int relatedAccessModuleID;
    public String mountingType;
    public String status;
    public String mazeStatus;
    public int temperature;
    public String sensorStatus;
    public String model;
    public Boolean shielded;
    public String reason;
    public int deviceNo;
    public String zoneAttrib;
    public String accessModuleType;
    public Boolean armed;
    public String preheatStatus;
    public Boolean alarm;
    public int chargeValue;
    public Boolean CanBeBypassed;
    public String detectorType;
    public String zoneType;
    public Boolean bypassed;
    public Boolean antiMaskingEnabled;
    public int voltage;
    public String healthStatus;
    public Boolean isArming;
    public Boolean tamperEvident;
    public String version;
    public Boolean CanBeEdited;
    public String name;
}
