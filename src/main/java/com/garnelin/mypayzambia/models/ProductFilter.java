/*
 * Parcelable pair of string lists naming products to include and to exclude. The add methods skip
 * values already present, and the lists are written to a Parcel as Includes then Excludes.
 */
package com.garnelin.mypayzambia.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProductFilter implements Parcelable
{
    public ArrayList<String> Includes;
    public ArrayList<String> Excludes;

    public ProductFilter()
    {
        Includes = new ArrayList<>();
        Excludes = new ArrayList<>();
    }

    public ProductFilter(Parcel in)
    {
        // Reads in write order, Includes then Excludes. The null loader is enough for String
        // elements.
        Includes   = in.readArrayList(null);
        Excludes   = in.readArrayList(null);
    }

    /**
     * contains is a linear scan, so each add costs O(n) and keeps the list free of duplicates.
     */
    public void addInclude(String s)  { if(!Includes.contains(s))Includes.add(s);  }
    public ArrayList<String> getIncludes(){ return Includes; }

    public void addExclude(String s)  { if(!Excludes.contains(s))Excludes.add(s); }
    public ArrayList<String> getExcludes(){ return Excludes; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList( Includes );
        dest.writeList( Excludes );

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductFilter> CREATOR = new Creator<ProductFilter>() {
        @Override
        public ProductFilter createFromParcel(Parcel in) {
            return new ProductFilter(in);
        }

        @Override
        public ProductFilter[] newArray(int size) {
            return new ProductFilter[size];
        }
    };
}
