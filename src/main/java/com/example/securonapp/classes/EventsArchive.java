/*
 * Represents one event history entry for an account: event text, zone, address, date and time,
 * image and color strings, a video flag with its URL, and a numeric EventType. Every string starts
 * empty, IsVideo starts false and EventType starts at 0.
 */
package com.example.securonapp.classes;

public final class EventsArchive {
    public String Account;
    public String EventString;
    public String Zone;
    public String Address;
    public String Date;
    public String Time;
    public String Image;
    public String Color;
    public Boolean IsVideo;
    public String VideoUrl;
    public int EventType;

    public EventsArchive() {
        Account = "";
        EventString = "";
        Zone = "";
        Address = "";
        Date = "";
        Time = "";
        Image = "";
        Color = "";
        IsVideo = false;
        VideoUrl = "";
        EventType = 0;
    }
}
