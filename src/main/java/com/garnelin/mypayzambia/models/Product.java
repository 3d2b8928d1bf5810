/*
 * Product definition: ID, cost as a number and as text, currency, identifier, rate type,
 * description, target and product types, and lists of input parameters and valid amounts, both
 * starting empty.
 */
package com.garnelin.mypayzambia.models;

import java.util.ArrayList;

public class Product
{
    public Long   _recordID;
    public Long    ID          = 0L;
    public Long    Cost        = 0L;
    public String  Currency    = "";
    public String  CostPrice   = "";
    public String  ProductIdentifier   = "";
    public String  RateType    = "";
    public String  Description = "";

    public String TargetType   = "";
    public String ProductType  = "";

    public ArrayList<String> InputParameters =  new ArrayList<>();
    public ArrayList<String> ValidAmounts =     new ArrayList<>();
}
