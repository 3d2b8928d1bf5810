/*
 * Number rules read by MobileValidator, which strips DialingPrefix plus CountryCode, or
 * CountryCode alone, and strips TrunkPrefix when it comes before a ValidPrefixes entry.
 */
package com.garnelin.mypayzambia.models;

import java.util.ArrayList;

public class ValidNumberSettings {

    public String TrunkPrefix = "";
    public String DialingPrefix = "";
    public String CountryCode = "";
    public int ValidLength = 12;
    public boolean FixedLength = false;
    public ArrayList<String> ValidPrefixes = new ArrayList<String>();

}
