/*
 * Holds notification choices for one account. By default alarms, events and arm or disarm messages
 * are on, malfunction messages are off, and the account key is empty.
 */
package com.example.securonapp.classes;

public class NewNotificationSettings {
    public String Account;
    public boolean Malfunctions;
    public boolean Alarms;
    public boolean Events;
    public boolean ArmDisarm;

    public NewNotificationSettings() {
        Account = "";
        Malfunctions = false;
        Alarms = true;
        Events = true;
        ArmDisarm = true;
    }
}
