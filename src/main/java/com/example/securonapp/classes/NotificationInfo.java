/*
 * Carries an account, a zone and a discharge type as strings, all empty after construction.
 */
package com.example.securonapp.classes;

public class NotificationInfo {
    public String Account;
    public String Zone;
    public String DischargeType;

    public NotificationInfo() {
        Account = "";
        Zone = "";
        DischargeType = "";
    }
}
