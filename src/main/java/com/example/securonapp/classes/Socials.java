/*
 * Holds contact numbers for operators and managers plus links to several messaging and social
 * services. All start as empty strings, so each can be tested for emptiness without a null check.
 */
package com.example.securonapp.classes;

public class Socials {
    public String OperatorsNumber;
    public String ManagersNumber;
    public String WhatsAppHref;
    public String VkHref;
    public String InstagramHref;
    public String TelegramHref;
    public String YandexZenHref;


    public Socials() {
        OperatorsNumber = "";
        ManagersNumber = "";
        WhatsAppHref = "";
        VkHref = "";
        InstagramHref = "";
        TelegramHref = "";
        YandexZenHref = "";
    }
}
