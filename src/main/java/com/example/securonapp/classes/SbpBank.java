/*
 * Describes one bank choice with an id, a name, a bank id string and an image source; no defaults
 * are set.
 */
package com.example.securonapp.classes;

public class SbpBank {
    public int Id;
    public String BankName;
    public String BankId;
    public String ImgSrc;
}
