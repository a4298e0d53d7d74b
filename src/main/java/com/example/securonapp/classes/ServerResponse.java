/*
 * Holds a generic reply with an Ok flag and a message. Both start null, so Ok must be checked for
 * null before it is unboxed.
 */
package com.example.securonapp.classes;

public class ServerResponse {
    public Boolean Ok;
    public String Message;
}
