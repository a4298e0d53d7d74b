/*
 * Holds a name and value pair for one URI parameter. The constructor stores both unchanged,
 * without encoding or null checks.
 */
package com.example.securonapp.classes;

public class UriParameterClass {
    public String parameterName;

    public String parameterValue;

    public UriParameterClass(String name, String value) {
        this.parameterName = name;
        this.parameterValue = value;
    }
}
