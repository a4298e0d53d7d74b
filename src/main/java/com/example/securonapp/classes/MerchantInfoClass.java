/*
 * Holds merchant details as fixed defaults. Each field is initialized to a constant, so every new
 * instance, including the one SignInInfo creates, carries the same values until reassigned.
 */
package com.example.securonapp.classes;

public class MerchantInfoClass {
    public String CompanyName = "Общество с ограниченной ответственностью «Гардикс»";
    public String INN = "0000000000";
    public String OGRN = "0000000000000";
    public String CompanyAddress = "000000, Город, ул. Примерная, дом 1, офис 1";
    public String PhoneNumber = "8 (800) 000 0000";
    public String OrganizationPdf = "https://guardix.example/content/documents/uchetnaya_kartochka_msk.pdf";
}
