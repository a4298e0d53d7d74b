/*
 * A result object with a success flag, a message and a payload that may stay null.
 */
package com.example.securonapp;

import com.example.securonapp.classes.ArmDisarmScheduller;

import javax.annotation.Nullable;

public class NewArmDisarmRuleResult {
    public Boolean Ok = false;
    public String Message = "";
    @Nullable
    public ArmDisarmScheduller Payload = null;
}
