/*
 * Holds one transaction's identifiers, references, status, currencies, amounts and times, mostly
 * through plain getters and setters. A few accessors derive values. The description falls back
 * from the name to the description text. The exchange flag follows the rate that was set. The icon
 * comes from the identifier code. The amount texts are signed by direction and then passed to the
 * supplied Currency's FormatCurrency.
 */
package com.garnelin.mypayzambia.models;

import com.garnelin.mypayzambia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TransactionHistory {

    private Long _recordID;
    private Long ID;

    private Long AccountID, CustomerID;

    private String Identifier;
    private String Type;
    private String Direction;

    private String TransactionRef;
    private String ParentRef;
    private String ExternalRef;

    private String Status;

    private String FromCurrency, ToCurrency;
    private Double ExchangeRate;
    /**
     * Changed by setExchangeRate and otherwise only by the constructor, so it stays consistent
     * with ExchangeRate.
     */
    private boolean HasExchange;

    private Date TxTime, Created;

    private Long FromAmount, ToAmount;

    private String TxDescription;

    /**
     * The defaults describe a same-currency credit of zero: rate 1.0 with no exchange, empty
     * currencies and both amounts 0. TxTime and Created refer to one Date taken at construction,
     * while Identifier, Status and the references stay null.
     */
    public TransactionHistory()
    {
        HasExchange = false;
        ExchangeRate = 1.0;

        ToCurrency = "";
        FromCurrency = "";

        Direction = "CREDIT";

        TxTime = Created = Calendar.getInstance().getTime();

        ToAmount = FromAmount = 0L;
    }

    public void setRecordID(Long recID) { _recordID = recID; }
    public Long getRecordID(){ return _recordID; }

    public void setID(Long ID){ this.ID = ID; }
    public Long getID(){ return this.ID; }

    public void setAccountID(Long aID){ this.AccountID = aID; }
    public Long getAccountID(){ return this.AccountID; }

    public void setCustomerID(Long cID){ this.CustomerID = cID; }
    public Long getCustomerID(){ return this.CustomerID; }

    public void setName(String name){ this.Identifier = name; }
    public String getName() { return this.Identifier; }

    public void setType(String type){ this.Type = type; }
    public String getType() { return this.Type; }

    public void setDirection(String dir) { this.Direction = dir; }
    public String getDirection(){ return this.Direction; }

    public void setTransactionReference(String ref){ this.TransactionRef = ref; }
    public String getTransactionReference(){ return this.TransactionRef; }

    public void setParentTransactionReference(String ref){ this.ParentRef = ref; }
    public String getParentTransactionReference(){ return this.ParentRef; }

    public void setExternalTransactionReference(String ref){ this.ExternalRef = ref; }
    public String getExternalTransactionReference(){ return this.ExternalRef; }

    public void setStatus(String status){ this.Status = status; }
    public String getStatus(){ return this.Status; }

    public void setToCurrency(String curr){ this.ToCurrency = curr; }
    public String getToCurrency(){ return this.ToCurrency; }

    public void setFromCurrency(String curr){ this.FromCurrency = curr; }
    public String getFromCurrency(){ return this.FromCurrency; }

    public void setDescription(String desc){ this.TxDescription = desc; }
    /**
     * Prefers the name set by setName, and returns the stored description only when that name is
     * an empty string. For example, name "" with description "Airtime" gives "Airtime".
     */
    public String getDescription(){ return !Identifier.isEmpty() ? Identifier : TxDescription; }

    public void setToAmount(Long amount){ this.ToAmount = amount; }
    public Long getToAmount(){ return this.ToAmount; }

    public void setFromAmount(Long amount){ this.FromAmount = amount; }
    public Long getFromAmount(){ return this.FromAmount; }

    /**
     * HasExchange is recomputed on every call: a rate of exactly 1.0 clears it, and any other
     * rate, such as 0.055, sets it.
     */
    public void setExchangeRate(Double rate){ ExchangeRate = rate; HasExchange = (ExchangeRate != 1.0); }
    public Double getExchangeRate(){ return ExchangeRate; }

    public boolean hasExchangeRate(){ return HasExchange; }

    public void setTransactionDate(Date dt){ this.TxTime = dt; }
    public Date getTransactionDate(){ return this.TxTime; }
    /**
     * A missing TxTime is first replaced by the current time, and that time is kept. A null format
     * gives Date.toString(). Otherwise the caller's formatter is switched to the device default
     * time zone, and that change stays on the caller's object.
     */
    public String getTransactionDate(SimpleDateFormat dateFormat)
    {
        if (TxTime == null) TxTime = new Date();

        if (dateFormat == null) return TxTime.toString();

        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(this.TxTime);
    }

    public void setCreatedDate(Date crt){ this.Created = crt; }
    public Date getCreatedDate(){ return this.Created; }

    /**
     * Picks a drawable by exact, case-sensitive match on the identifier code. All codes in one
     * case group share an icon, and any code not listed falls through to the pay-bill icon.
     */
    public Integer getResourceImage()
    {
        switch (Identifier)
        {
            // buy goods
            case "A2MT":
            case "C2MT":
            case "M2MT":
            case "A2M":
            case "C2M":
            case "M2M":
                return R.drawable.ic_buy_goods;

            // send money
            case "A2C":
            case "C2C":
            case "M2C":
                return  R.drawable.ic_send_money;

            //withdraw
            case "A2A":
            case "C2A":
            case "M2A":
                return R.drawable.ic_withdraw;

            // transactions
            case "ATXC":
            case "CTXC":
            case "MTXC":
                return R.drawable.ic_find_transaction_blue;

            case "ACC":
            case "CCC":
            case "MCC":
            case "AFC":
            case "CFC":
            case "MFC":
                return R.drawable.ic_transaction_blue;

            case "ATXR":
            case "MTXR":
                return R.drawable.ic_refund;

            // transfers
            case "ATBB":
            case "CTBB":
            case "MTBB":
            case "ATAB":
            case "CTAB":
            case "MTAB":
                return R.drawable.ic_bank_money;

            // The three blocks below fall through to a single return, so all eighteen codes get
            // the transfers icon.
            case "ATAP":
            case "CTAP":
            case "MTAP":
            case "ATBP":
            case "CTBP":
            case "MTBP":

            case "ATAPM":
            case "ATAPA":
            case "CTAPM":
            case "CTAPA":
            case "MTAPM":
            case "MTAPA":

            case "ATBPM":
            case "ATBPA":
            case "CTBPM":
            case "CTBPA":
            case "MTBPM":
            case "MTBPA":
                return R.drawable.ic_transfers;

            case "ABPP":
            case "CBPP":
            case "MBPP":
                return R.drawable.ic_airtime_topup;

            case "AATM":
            case "CATM":
            case "MATM":
                return R.drawable.ic_atm;

            case "AUKC":
            case "MUKC":
                return R.drawable.ic_gallery_pick_blue;

            case "AUCA":
            case "MUCA":
                return R.drawable.ic_contacts_list_blue;

            default: // all pay bill
                return R.drawable.ic_pay_bill;
        }

    }

    /**
     * The amount is negated only when Direction is exactly "DEBIT": a ToAmount of 2500 with DEBIT
     * passes -2500 to FormatCurrency. The default "CREDIT" and any other value, including "debit",
     * stay positive.
     */
    public String getToAmountTxt(Currency currency)
    {
        long amt = getToAmount() * (Direction.contentEquals("DEBIT") ? -1 : 1);
        return currency.FormatCurrency(amt);
    }

    /**
     * Uses the same sign rule as getToAmountTxt, applied to FromAmount.
     */
    public String getFromAmountTxt(Currency currency)
    {
        long amt = getFromAmount() * (Direction.contentEquals("DEBIT") ? -1 : 1);
        return currency.FormatCurrency(amt);
    }


}
