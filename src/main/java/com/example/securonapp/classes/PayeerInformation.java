/*
 * Represents one payment history line with a date, an action, an integer amount and a comment,
 * starting empty with the amount at 0.
 */
package com.example.securonapp.classes;

public class PayeerInformation {
    public String Date;
    public String Action;
    public int Amount;
    public String Comment;

    public PayeerInformation() {
        Date = "";
        Action = "";
        Amount = 0;
        Comment = "";
    }
}
