/*
 * Holds what the app keeps about the signed-in user: identity, balance and payment amounts, the
 * list of accounts, media and event archives, notification settings, contacts, payment options and
 * referral data. The screens shown here read it through Globals.signInInfo. VideoGalleryScreen and
 * ViewPimaPics index Videos by list position, so that list must keep its order while those screens
 * use it. The constructor gives every list an empty LinkedList and every nested settings object a
 * default instance. Only AutoPaymentInfo and AlarmAccountDetails are left null, so these two must
 * be checked before use.
 */
package com.example.securonapp.classes;

import java.util.LinkedList;

public final class SignInInfo {
    public Boolean SharedAccount;
    public Boolean AlarmAccount;
    public String MainAccount;
    public String UserName;
    public String MainPhoneNumber;
    public String Email;
    public int ErrorCode;
    public String ErrorText;
    public int Balance;
    public int Tariff;
    public int AmountToPay;
    public String FullName;
    public LinkedList<AccountInfo> AccountInfos;
    public LinkedList<VideoArchive> Videos;
    public LinkedList<EventsArchive> Events;
    public LinkedList<NewNotificationSettings> NotificationSettingsList;
    public Socials Socials;
    public Integer AmountHalfYearPay;
    public Integer AmountToYearPay;
    public NotificationSettings NotificationSettings;
    public MerchantInfoClass MerchantInfo;
    public LinkedList<ContainerViewData> MainContacts;
    public LinkedList<ContainerViewData> OtherContacts;
    public LinkedList<ContainerViewData> TarifOptions;
    public Boolean HaveAutoPayment;
    public AutoPayment AutoPaymentInfo;
    public int PriorPaymentMathodId;
    public String ReferralLink;
    public AlarmAccount AlarmAccountDetails;

    public SignInInfo() {
        SharedAccount = false;
        AlarmAccount = false;
        MainAccount = "";
        UserName = "";
        MainPhoneNumber = "";
        Email = "";
        ErrorCode = 0;
        ErrorText = "";
        Balance = 0;
        Tariff = 0;
        AmountToPay = 0;
        FullName = "";
        AccountInfos = new LinkedList<>();
        Videos = new LinkedList<>();
        Events = new LinkedList<>();
        NotificationSettingsList = new LinkedList<>();
        Socials = new Socials();
        AmountHalfYearPay = 0;
        AmountToYearPay = 0;
        NotificationSettings = new NotificationSettings();
        MerchantInfo = new MerchantInfoClass();
        MainContacts = new LinkedList<>();
        OtherContacts = new LinkedList<>();
        TarifOptions = new LinkedList<>();
        HaveAutoPayment = false;
        AutoPaymentInfo = null;
        // This starts at -1 rather than 0, so a fresh instance can be told apart from one that
        // holds method id 0.
        PriorPaymentMathodId = -1;
        ReferralLink = "";
        AlarmAccountDetails = null;
    }
}
