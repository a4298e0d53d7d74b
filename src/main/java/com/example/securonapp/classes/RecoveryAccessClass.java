/*
 * Holds the result flag of an access recovery request plus an email, starting as false and empty.
 */
package com.example.securonapp.classes;

public class RecoveryAccessClass {
    public Boolean Result;
    public String Email;

    public RecoveryAccessClass() {
        Result = false;
        Email = "";
    }
}
