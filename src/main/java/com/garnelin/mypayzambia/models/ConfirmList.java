/*
 * One row of a confirmation list: a title, a display label and value, the underlying Value, and
 * two flags, Ignore and DisplayIgnore. Rows are built with one of four constructors and are passed
 * as Parcelables. The Parcel constructor reads the strings and then the flag bytes in the same
 * order writeToParcel writes them.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfirmList implements Parcelable
{
    public String  Title           = "";   // row details
    /**
     * Value has no initializer, so the no-argument constructor leaves it null.
     */
    public String  Value;
    public String  DisplayText     = "";
    public String  DisplayValue    = "";
    public boolean Ignore          = false;
    public boolean DisplayIgnore   = false;

    public ConfirmList() {
        Ignore         = false;
        DisplayIgnore  = false;
    }

    /**
     * Does not chain to this(), so DisplayIgnore keeps its field initializer value, false.
     */
    public ConfirmList(String title, String displaytext, String displayvalue, String value, boolean ignore)
    {
        Title         = title;
        DisplayText   = displaytext;
        DisplayValue  = displayvalue;
        Value         = value;
        Ignore        = ignore;
    }

    public ConfirmList(String title, String displaytext, String displayvalue, String value)
    {
        this();     // construct defaults

        Title         = title;
        DisplayText   = displaytext;
        DisplayValue  = displayvalue;
        Value         = value;
        Ignore        = false;
    }

    /**
     * Value-only row: Title, DisplayText and DisplayValue stay empty, and DisplayIgnore is set to
     * true.
     */
    public ConfirmList( String value)
    {
        this();     // construct defaults

        Value         = value;
        DisplayIgnore = true;
    }

    public ConfirmList(Parcel in)
    {
        Title         = in.readString();
        DisplayText   = in.readString();
        DisplayValue  = in.readString();
        Value         = in.readString();
        Ignore        = in.readByte() == 1;
        DisplayIgnore = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( Title );
        dest.writeString( DisplayText );
        dest.writeString( DisplayValue );
        dest.writeString( Value );
        // Each flag is one byte, 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (Ignore ? 1 : 0));
        dest.writeByte((byte) (DisplayIgnore ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConfirmList> CREATOR = new Creator<ConfirmList>()
    {
        @Override
        public ConfirmList createFromParcel(Parcel in) {
            return new ConfirmList(in);
        }

        @Override
        public ConfirmList[] newArray(int size) {
            return new ConfirmList[size];
        }
    };
}
