/*
 * Transaction request: customer, account, currency, parameter list, PIN and location. Validate
 * checks account id, customer id, PIN and parameters in that order and throws on the first failure
 * with a message naming it. Currency and Location are not checked.
 */
package com.garnelin.mypayzambia.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Transaction
{
    public Long    CustomerID;
    public Long    AccountID;
    public String  Currency;
    public ArrayList<String> Parameters = new ArrayList<>();
    public String Pin;
    public LatLng Location;

    public void Validate() throws Exception {
        if (AccountID < 1) {
            throw new Exception("Account Invalid");
        } else if (CustomerID < 1) {
            throw new Exception("Customer Invalid");
        } else if (Pin == null || Pin.isEmpty()) {
            throw new Exception("Pin Not Set");
        } else if (   Parameters == null || Parameters.isEmpty()) {
            throw new Exception("Parameters Not Set");
        }
    }
}
