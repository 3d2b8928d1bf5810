/*
 * Contact is a parcelable list item for a picked contact, and getID serves ListInterface. The
 * field order is the parcel format: writeToParcel writes id and then the four strings, and
 * Contact(Parcel) reads them back in the same order. Reordering either side alone would shift
 * every value.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garnelin.mypayzambia.interfaces.ListInterface;

/**
 * A phone contact picked from the address book. The parcel constructor mirrors the writeToParcel
 * order.
 */
public class Contact implements Parcelable, ListInterface
{
    public int     id;
    /**
     * A default-constructed contact starts with empty strings, but one read from a parcel can hold
     * null wherever null was written.
     */
    public String  name        = "";
    public String  first_name  = "";
    public String  last_name   = "";
    public String  phone       = "";

    public Contact()
    {
    }

    public Contact(Parcel in) {
        id          = in.readInt();
        name        = in.readString();
        first_name  = in.readString();
        last_name   = in.readString();
        phone       = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild contacts, one at a time or as arrays, from a parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getName(){ return name; }
    public String getPhone(){ return phone; }

    @Override
    public int getID(){ return id; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(phone);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }
}
