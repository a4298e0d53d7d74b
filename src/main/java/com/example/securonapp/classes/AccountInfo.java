/*
 * Holds the data for one of the user's accounts as public fields, with no logic. The constructor
 * sets every string to empty, every Boolean and boolean flag to false, the rule list to an empty
 * list and PanelApiType to 0, so a fresh instance holds no nulls. VideoGalleryScreen matches
 * Account against a video's account to show this Address.
 */
package com.example.securonapp.classes;

import java.util.ArrayList;
import java.util.List;

public final class AccountInfo {
    public String Account;
    public String Address;
    public String FullName;
    public String LastArmingDate;
    public String LastEventDate;
    public String PanelState;
    public String ObjectType;
    public Boolean HasAlarmButton;
    public String Status;
    public Boolean ToolboxApiAvailable;
    public Boolean HikvisionApiAvailable;
    public String Alias;
    public String HikvisionPanelState;
    public List<ArmDisarmScheduller> SchedullerRules;
    public int PanelApiType;
    public boolean AlarmUser;
    public boolean ConnectingStage;

    public AccountInfo() {
        Account = "";
        Address = "";
        FullName = "";
        LastArmingDate = "";
        LastEventDate = "";
        PanelState = "";
        ObjectType = "";
        HasAlarmButton = false;
        Status = "";
        ToolboxApiAvailable = false;
        HikvisionApiAvailable = false;
        Alias = "";
        HikvisionPanelState = "";
        SchedullerRules = new ArrayList<ArmDisarmScheduller>();
        PanelApiType = 0;
        AlarmUser = false;
        ConnectingStage = false;
    }
}
