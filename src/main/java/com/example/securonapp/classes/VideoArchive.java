/*
 * Represents one media archive entry: a video URL, or for photo entries up to three picture URLs,
 * plus the date, time and account it belongs to. Everything starts empty and IsVideo starts false,
 * and ViewPimaPics skips any picture URL that is null or empty.
 */
package com.example.securonapp.classes;

public final class VideoArchive {
    public String Url;
    public String Date;
    public String Time;
    public String Account;
    public Boolean IsVideo;
    public String FirstPicUrl;
    public String SecondPicUrl;
    public String ThirdPicUrl;

    public VideoArchive() {
        Url = "";
        Date = "";
        Time = "";
        Account = "";
        IsVideo = false;
        FirstPicUrl = "";
        SecondPicUrl = "";
        ThirdPicUrl = "";
    }
}
