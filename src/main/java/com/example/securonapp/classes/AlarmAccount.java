/*
 * Holds an id with a main account and phone number; with no constructor, the strings start null
 * and Id starts at 0.
 */
package com.example.securonapp.classes;

public class AlarmAccount {
    public int Id;
    public String MainAccount;
    public String MainPhoneNumber;
}
