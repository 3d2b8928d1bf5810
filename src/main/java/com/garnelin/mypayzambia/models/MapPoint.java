/*
 * Map location for an account: identifiers, type, postal address parts, latitude and longitude,
 * and an optional icon. Helpers turn these into a display name, a multi-line address, a LatLng and
 * a numeric category for the account type.
 */
package com.garnelin.mypayzambia.models;

import com.google.android.gms.maps.model.LatLng;

public class MapPoint {

    public Long   _recordID;
    public Long   AccountID;
    public String IWAN;
    public String AccountType;
    public String AccountRef;
    public String AddressType;
    public String Company;          // Name
    public String HouseNumber;
    public String Address1;
    public String Address2;
    public String Address3;
    public String Address4;
    public String Postcode;
    public String State;
    public String Region;
    public String Country;
    public double Lat;
    public double Lng;
    public String What3Words;

    private int icon;

    /**
     * Returns this so the icon can be set in a call chain while building.
     */
    public MapPoint setIcon(int Icon)
    {
        this.icon = Icon;
        return this;
    }

    /**
     * Company is used when it is non-empty; otherwise the account reference is the name.
     */
    public String   getName()       {
        String nameof = AccountRef;
        if(Company.length()>0)
        {
            nameof = Company;
        }
        return nameof;
    }

    /**
     * Appends each non-empty part with its own separator, then trims outer whitespace. Example:
     * HouseNumber "12", Address1 "Main Rd", Country "ZM" and the rest empty give "12 Main Rd, ZM".
     * Postcode is not included.
     */
    public String   getAddress()
    {
        String fulladdress = "";
        if(HouseNumber.length()>0) fulladdress += HouseNumber + " ";
        if(Address1.length()>0)     fulladdress += Address1 + ", ";
        if(Address2.length()>0)     fulladdress += Address2 + ",\n";
        if(Address3.length()>0)     fulladdress += Address3 + ", ";
        if(Address4.length()>0)     fulladdress += Address4 + "\n";
        if(State.length()>0)        fulladdress += State    + "\n";
        if(Region.length()>0)       fulladdress += Region   + "\n";
        if(Country.length()>0)      fulladdress += Country;

        return fulladdress.trim();
    }

    public String   getPostcode(){ return Postcode; }
    public String   getIWAN(){ return IWAN; }
    public String   getAccountReference(){ return AccountRef; }
    public LatLng   getCoordinate(){ return new LatLng(Lat, Lng); }
    public int      getIcon(){ return icon; }
    public String   getType(){ return AccountType; }

    public Integer  getCategory()
    {
        switch(AccountType)
        {
            // default falls through into AGENT, so any unlisted type maps to 0.
            default:
            case "AGENT":
                return 0;

            case "MERCHANT":
                return 1;

            case "TELLER":
                return 2;
        }
    }
}
