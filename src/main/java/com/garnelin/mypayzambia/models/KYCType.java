/*
 * Holds an ID, a RegEx, an input type, a raw name and an Expires flag that starts true.
 */
package com.garnelin.mypayzambia.models;

public class KYCType
{
    public Long    _recordID;
    public Long    ID;
    public String  RegEx          = "";
    public String  InputType      = "";
    public String  RawName        = "";
    public Boolean Expires        = true;
}
