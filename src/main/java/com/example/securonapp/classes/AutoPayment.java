/*
 * Holds automatic payment settings: an amount, a day, an enabled flag and the linked cards.
 * Enabled and Cards stay null until assigned.
 */
package com.example.securonapp.classes;

import java.util.List;

public class AutoPayment {
    public int Id;
    public int AmountToPay;
    public int DayToPay;
    public Boolean Enabled;
    public List<AutoPaymentBindedCard> Cards;
}
