/*
 * Carries five public values (status, number, content, reference and time) and moves them between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must keep the same
 * field order, with the time sent as epoch milliseconds.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TxComplete implements Parcelable {

    public String Status;
    public String ToNumber;
    public String Content;
    public String TransactionReference;
    public Date TxTime;

    /**
     * Every field starts filled, with empty strings and the current time, so writeToParcel has a
     * Date to read getTime() from.
     */
    public TxComplete()
    {
        Content = "";
        TransactionReference = "";
        ToNumber = "";
        Status = "";
        TxTime = new Date();
    }

    /**
     * Works like TransactionHistory's date formatting: a missing time is replaced by now, a null
     * format falls back to Date.toString(), and the passed formatter's time zone is changed.
     */
    public String getTransactionDate(SimpleDateFormat dateFormat)
    {
        if (TxTime == null) TxTime = new Date();
        if (dateFormat == null) return TxTime.toString();

        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(this.TxTime);
    }

    /***************    PARCELABLE   ****************/

    public static final Creator<TxComplete> CREATOR = new Creator<TxComplete>() {
        @Override
        public TxComplete createFromParcel(Parcel in) {
            return new TxComplete(in);
        }

        @Override
        public TxComplete[] newArray(int size) {
            return new TxComplete[size];
        }
    };

    /**
     * Reads in write order: Status, ToNumber, TransactionReference, Content, and then the long
     * milliseconds rebuilt into a Date.
     */
    public TxComplete(Parcel in) {
        this.Status = in.readString();
        this.ToNumber = in.readString();
        this.TransactionReference = in.readString();
        this.Content = in.readString();
        this.TxTime = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Status);
        dest.writeString(this.ToNumber);
        dest.writeString(this.TransactionReference);
        dest.writeString(this.Content);
        dest.writeLong(this.TxTime.getTime());
    }
}
