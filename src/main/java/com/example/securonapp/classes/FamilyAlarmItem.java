/*
 * Represents one alarm location record with an id, coordinates kept as strings, a date and a Seen
 * flag, which starts false.
 */
package com.example.securonapp.classes;

public class FamilyAlarmItem {
    public int Id;
    public String Longitute;
    public String Latitute;
    public String Date;
    public Boolean Seen;

    public FamilyAlarmItem() {
        Id = 0;
        Longitute = "";
        Latitute = "";
        Date = "";
        Seen = false;
    }
}
