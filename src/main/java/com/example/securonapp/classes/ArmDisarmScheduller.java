/*
 * Represents one scheduling rule: an id, an API type, rule text, an enabled flag and a time of day
 * as Hour and Minute. The constructor sets these to zero, empty or false.
 */
package com.example.securonapp.classes;

public class ArmDisarmScheduller {
    public int ApiType;
    public int Id;
    public String Rule;
    public Boolean Enabled;
    public int Hour;
    public int Minute;

    public ArmDisarmScheduller() {
        ApiType = 0;
        Id = 0;
        Rule = "";
        Enabled = false;
        Hour = 0;
        Minute = 0;
    }
}
