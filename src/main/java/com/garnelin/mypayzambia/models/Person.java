/*
 * Profile of a person, with name parts, contact details, avatar state, gender and date of birth.
 * Two helpers build a display name and format the birth date.
 */
package com.garnelin.mypayzambia.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Person
{
    public Long    _recordID;
    public Long    ID;

    public Date    DateOfBirth  =              null;
    public String  PrimaryMobile=              "";
    public String  Avatar       =              "";
    public String  Type         ;
    public String  GenderText   =              "";
    public String  UniqueReference =           "";
    public String  Language     =               "";
    public String  JobTitle     =               "";
    public String  EmailAddress =               "";
    public String  Organisation =              "";
    public String  Lastname     =               "";
    public String  Middlename   =               "";
    public String  Firstname    =               "";
    public String  Title        =               "";
    public int     GenderIso    =              0;
    public boolean AvatarSynced =              false;

    /**
     * Joins non-empty Title, Firstname, Middlename and Lastname with single spaces, and trim
     * removes the space left when Lastname is empty. Example: Title "Dr", Firstname "A" and an
     * empty Lastname give "Dr A".
     */
    public String  GetFullName()
    {
        String fullname = "";
        if(!Title.isEmpty())        fullname+= Title + " ";
        if(!Firstname.isEmpty())    fullname+= Firstname + " ";
        if(!Middlename.isEmpty())   fullname+= Middlename + " ";
        if(!Lastname.isEmpty())     fullname+= Lastname;
        return fullname.trim();
    }

    public String GetDateOfBirth(SimpleDateFormat df)
    {
        // With no birth date this returns null, not an empty string. Otherwise the formatter's
        // time zone is set to the device default and left that way.
        if(DateOfBirth==null) return null;

        if(df==null) return DateOfBirth.toString();
        df.setTimeZone(TimeZone.getDefault());
        return df.format(DateOfBirth);
    }
}
