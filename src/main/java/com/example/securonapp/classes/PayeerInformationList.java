/*
 * Wraps a list of payment history lines; the list is created empty so callers can add to it
 * straight away.
 */
package com.example.securonapp.classes;

import java.util.ArrayList;

public class PayeerInformationList {
    public ArrayList<PayeerInformation> List;

    public PayeerInformationList() {
        List = new ArrayList<>();
    }
}
