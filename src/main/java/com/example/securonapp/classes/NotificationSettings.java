/*
 * Holds user-wide notification choices with all four categories on by default, unlike
 * NewNotificationSettings, which starts with malfunctions off.
 */
package com.example.securonapp.classes;

public class NotificationSettings {
    public Boolean Malfunctions;
    public Boolean Alarms;
    public Boolean Events;
    public Boolean ArmDisarm;

    public NotificationSettings(){
        Malfunctions = true;
        Alarms = true;
        Events = true;
        ArmDisarm = true;
    }
}
