/*
 * Holds an added user's names, the owning main account and phone, a date, and a notification
 * platform and token. With no constructor, every string starts null and Id starts at 0.
 */
package com.example.securonapp.classes;

public class AlarmUser {
    public String NewUserName;
    public String NewUserFullName;
    public String MainAccount;
    public String MainPhoneNumber;
    public String Date;
    public String NotificationPlatform;
    public String NotificationToken;
    public int Id;
}
