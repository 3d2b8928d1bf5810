/*
 * Parcelable holder for one account's ids, balances, IWAN, reference, currency, type, description,
 * primary CLI and active flag, so it can be passed between Android components. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, because a Parcel
 * carries no field names.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable
{
    public Long _recordID;
    public Long AccountID;
    public Long CustomerID;

    public Long Balance;
    public Long PendingBalance;

    public String  IWAN            = "";
    public String  AccountReference= "";
    public String  Currency        = "";
    public String  Type            = "";
    public String  Description     = "";
    public String  PrimaryCLI      = "";
    public boolean Active          = false;

    public Account()
    {
        _recordID = 0L;
        Active   = false;
    }

    /**
     * Rebuilds an account from a Parcel in write order: three longs, six strings, the Active byte,
     * then Balance and PendingBalance. The balance fields come last here even though they are
     * declared before the strings.
     */
    public Account(Parcel in) {
        _recordID         = in.readLong();
        AccountID          = in.readLong();
        CustomerID         = in.readLong();
        IWAN               = in.readString();
        AccountReference   = in.readString();
        Currency           = in.readString();
        Type               = in.readString();
        Description        = in.readString();
        PrimaryCLI         = in.readString();
        Active             = in.readByte() == 1;
        Balance            = in.readLong();
        PendingBalance     = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_recordID);
        dest.writeLong(AccountID);
        dest.writeLong(CustomerID);
        dest.writeString( IWAN );
        dest.writeString( AccountReference );
        dest.writeString( Currency );
        dest.writeString( Type );
        dest.writeString( Description );
        dest.writeString( PrimaryCLI );
        // Active is sent as one byte, 1 for true and 0 for false. The reader treats only 1 as
        // true.
        dest.writeByte((byte) (Active ? 1 : 0));
        dest.writeLong( Balance );
        dest.writeLong( PendingBalance );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
