/*
 * Parcelable inbox message tied to a customer and an account, with an id, title, body, millisecond
 * timestamp and read flag. writeToParcel and the Parcel constructor share one field order, and
 * getMessageDate turns MsgTime into text.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message implements Parcelable
{
    public Long    _recordID;

    public Long    CustomerID;
    public Long    AccountID;

    public String  MsgID;
    public String  Title;
    public String  Body;
    /**
     * Epoch milliseconds, as passed to new Date(long).
     */
    public Long    MsgTime;

    public Boolean MsgRead;

    public Message()
    {
        CustomerID = 0L;
        AccountID  = 0L;
        MsgRead    = false;
    }

    public Boolean GetRead(){ return MsgRead; }

    public Message(Parcel in) {
        _recordID        = in.readLong();
        CustomerID       = in.readLong();
        AccountID        = in.readLong();
        MsgID            = in.readString();
        Title            = in.readString();
        Body             = in.readString();
        MsgTime          = in.readLong();
        // The read flag is one byte, and only 1 means read.
        MsgRead          = in.readByte() == 1;
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getMessageDate( SimpleDateFormat format)
    {
        Date temp = new Date(MsgTime);
        if(format==null) return temp.toString();
        // Sets the caller's formatter to the device default time zone, and the change stays on
        // that formatter. A null formatter gets Date.toString() instead.
        format.setTimeZone(TimeZone.getDefault());
        return format.format( temp );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: three longs, three strings, MsgTime, then the
        // read byte.
        dest.writeLong(_recordID);
        dest.writeLong(CustomerID);
        dest.writeLong(AccountID);
        dest.writeString(MsgID);
        dest.writeString(Title);
        dest.writeString(Body);
        dest.writeLong(MsgTime);
        dest.writeByte((byte) (MsgRead ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
