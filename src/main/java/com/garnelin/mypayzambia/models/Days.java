/*
 * Pairs an integer value with display text, both set once by the only constructor.
 */
package com.garnelin.mypayzambia.models;

public class Days
{
    public int    value;
    public String text;
    public Days(int val, String txt)
    {
        value = val;
        text = txt;
    }
}
