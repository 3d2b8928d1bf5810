/*
 * Holds customer names, the account's IWAN, currency, reference and type, and a transaction
 * amount, currency and command. Expired starts true and IsATransaction starts false until set.
 * GetFullName trims FullName only and ignores Firstname and Lastname.
 */
package com.garnelin.mypayzambia.models;

public class QRtransaction
{
    public Long CustomerID;


    public String  FullName        = "";
    public String  Lastname        = "";
    public String  Firstname       = "";
    public String  UniqueReference = "";
    public String  PrimaryCLI      = "";

    public boolean IsATransaction  = false;
    public String  IWAN            = "";
    public String  AccountCurrency = "";
    public String  AccountReference="";
    public String  AccountType     = "";

    public Long    TxAmount;
    public String  TxCurrency      = "";
    public String  TxCommand       = "";

    public boolean Expired         = true;

    public String GetFullName(){ return FullName.trim(); }
    public boolean hasExpired(){ return Expired; }
    public boolean isTransaction(){ return IsATransaction; }
}
