/*
 * Parcelable bundle describing an action to confirm: account and customer ids, an icon resource
 * id, title, command, currency and a list of ConfirmList rows. The Parcel constructor reads fields
 * in the exact order writeToParcel writes them, starting with the icon.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Confirmation implements Parcelable
{
    public Long    AccountID;
    public Long    CustomerID;
    public int     resourceIcon;
    public String  Title;
    public String  Command;
    public String  Currency;

    /**
     * Starts empty so rows can be added right after construction.
     */
    public ArrayList<ConfirmList> Inputs = new ArrayList<>();

    public Confirmation()
    {
        Command     = "";
        Title       = "";
        Currency    = "";
        AccountID   = 0L;
        CustomerID  = 0L;
        resourceIcon= 0;

    }

    public Confirmation(Parcel in) {
        resourceIcon = in.readInt();
        AccountID        = in.readLong();
        CustomerID       = in.readLong();
        Title            = in.readString();
        Command          = in.readString();
        Currency         = in.readString();
        // writeList stores each ConfirmList with its class name, so reading back needs
        // ConfirmList's class loader to find its CREATOR. The raw ArrayList is assigned unchecked.
        Inputs           = in.readArrayList(ConfirmList.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resourceIcon);
        dest.writeLong(AccountID);
        dest.writeLong(CustomerID);
        dest.writeString( Title );
        dest.writeString( Command );
        dest.writeString( Currency );
        dest.writeList( Inputs );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Confirmation> CREATOR = new Creator<Confirmation>() {
        @Override
        public Confirmation createFromParcel(Parcel in) {
            return new Confirmation(in);
        }

        @Override
        public Confirmation[] newArray(int size) {
            return new Confirmation[size];
        }
    };
}
