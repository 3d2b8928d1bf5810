/*
 * Holds an ID, a RegEx, an input type and a raw name for one product input.
 */
package com.garnelin.mypayzambia.models;

public class ProductInput
{
    public Long    _recordID;

    public Long    ID;
    public String  RegEx          = "";
    public String  InputType      = "";
    public String  RawName        = "";
}
