/*
 * Describes one zone of an object: its name, maker and product, an image path, the ids of the zone
 * and its owning object, a zone code, a deleted flag and an integer of maker data. A new instance
 * holds empty strings, zero ids and IsDeleted false.
 */
package com.example.securonapp.classes;

public class ObjectZone {
    public String ZoneName;
    public String Manufacturer;
    public String ProductName;
    public String PathToImage;
    public int Id;
    public int ObjectId;
    public String ZoneCode;
    public Boolean IsDeleted;
    public int ManufacturerData;

    public ObjectZone() {
        ZoneName = "";
        Manufacturer = "";
        ProductName = "";
        PathToImage = "";
        Id = 0;
        ObjectId = 0;
        ZoneCode = "";
        IsDeleted = false;
        ManufacturerData = 0;
    }
}
