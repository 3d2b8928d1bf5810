/*
 * Saved value with its type, description, identity and owning customer. The record id is private
 * behind a getter and setter.
 */
package com.garnelin.mypayzambia.models;

public class SavedInput
{
    public String Value;
    public String Type;
    public String Description;

    public String Identity;

    public Long   CustomerID;

    private Long   _recordID;
    public  Long  getRecordID() {return _recordID;}
    public  void  setRecordID(Long _recordID)   {this._recordID = _recordID; }
}
