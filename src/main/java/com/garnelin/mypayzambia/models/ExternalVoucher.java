/*
 * Record of one external voucher transaction: ids, product and voucher codes, local IWAN and short
 * reference, status, external and system references, two times, a currency string and an amount.
 * Most fields are private behind getter and setter pairs, while AccountID and CustomerID are also
 * public. Each Date can be read raw or as text through an optional SimpleDateFormat, and
 * getAmountTxt formats the amount as minor units through a Currency model.
 */
package com.garnelin.mypayzambia.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ExternalVoucher
{
    private Long    _recordID;
    public  Long    AccountID;
    public  Long    CustomerID;
    private Long    HeaderID;
    private String  ProductCode         = "";                                   // product
    private String  LocalShortRef       = "";
    private String  LocalIWAN           = "";
    private String  VoucherCode         = "";
    private String  Status              = "";
    private String  ExternalRef         = "";                                   // External reference
    private String  TransactionRef      = "";                                   // System reference
    private Date    LastStatusTime;
    private Date    TxTime;
    private String  Currency;
    private Long    Amount              = 0L;

    public ExternalVoucher()
    {
        // Both times start at construction time and share one Date object until either setter
        // replaces it.
        LastStatusTime  = Calendar.getInstance().getTime();
        TxTime      = LastStatusTime;
    }

    public Long getRecordID(){ return _recordID;}
    public void setRecordID(Long recordID){ _recordID = recordID; }

    public Long getAccountID(){ return AccountID;}
    public void setAccountID(Long accountID){ AccountID = accountID; }

    public Long getHeaderID(){ return HeaderID;}
    public void setHeaderID(Long headerID){ HeaderID = headerID; }

    public Long getCustomerID(){ return CustomerID;}
    public void setCustomerID(Long customerID){ CustomerID = customerID; }

    public String getTransactionReference(){ return TransactionRef;}
    public void setTransactionReference(String refreference){ TransactionRef = refreference; }

    public String getExternalTransactionReference(){ return ExternalRef;}
    public void setExternalTransactionReference(String refreference){ ExternalRef = refreference; }

    public String getVoucherCode(){ return VoucherCode;}
    public void setVoucherCode(String vouchercode){ VoucherCode = vouchercode; }

    public String getProductCode(){ return ProductCode;}
    public void setProductCode(String productCode){ ProductCode = productCode; }

    public String getCurrency(){ return Currency;}
    public void setCurrency(String currency){ Currency = currency; }

    public Long getAmount(){ return Amount;}
    public void setAmount(Long amount){ Amount = amount; }

    public String getStatus(){ return Status;}
    public void setStatus(String status){ Status = status; }

    public String getLocalIWAN(){ return LocalIWAN;}
    public void setLocalIWAN(String localIWAN){ LocalIWAN = localIWAN; }

    public String getLocalShortReference(){ return LocalShortRef;}
    public void setLocalShortReference(String localShortReference){ LocalShortRef = localShortReference; }

    public Date getTransactionDate(){ return TxTime;}
    public void setTransactionDate(Date txtime){ TxTime = txtime; }

    public String getTransactionDate( SimpleDateFormat format)
    {
        // A null TxTime is filled with the current time and kept, so this getter can change the
        // object.
        if(TxTime==null) TxTime = new Date();
        if(format==null) return TxTime.toString();
        // Changes the passed formatter's time zone to the device default. The change stays on that
        // formatter after the call.
        format.setTimeZone(TimeZone.getDefault());
        return format.format(TxTime);
    }

    public Date getLastStatusTime(){ return LastStatusTime;}
    public void setLastStatusTime(Date laststatustime){ LastStatusTime = laststatustime; }

    public String getLastStatusTime( SimpleDateFormat format)
    {
        // Same null handling as the transaction date: a missing LastStatusTime becomes the current
        // time and is stored.
        if(LastStatusTime==null) LastStatusTime = new Date();
        if(format==null) return LastStatusTime.toString();
        format.setTimeZone(TimeZone.getDefault());
        return format.format(LastStatusTime);
    }

    /**
     * Takes the Currency model class, not the String field of the same name. With MinorUnits 2 and
     * Separator ".", an Amount of 12345 gives "123.45" and an Amount of 5 gives "0.05".
     */
    public String getAmountTxt(Currency currency)    { return currency.FormatCurrency( getAmount() ); }
}
