/*
 * Represents one card linked to automatic payment, with its id, card number, payment system and
 * expiration stored as given.
 */
package com.example.securonapp.classes;

public class AutoPaymentBindedCard {
    public int Id;
    public String CardNumber;
    public String PaymentSystem;
    public String Expiration;
}
