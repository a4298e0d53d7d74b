/*
 * Holds three display texts, a header, a description and a value, each starting empty so they can
 * be shown without null checks.
 */
package com.example.securonapp.classes;

public class ContainerViewData {
    public String HeaderText;
    public String DescriptionText;
    public String ValueText;

    public ContainerViewData() {
        HeaderText = "";
        DescriptionText = "";
        ValueText = "";
    }
}
