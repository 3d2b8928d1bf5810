package com.garnelin.mypayzambia.models;

/**
 * Display rules for amounts held as whole minor units.
 */
public class Currency
{
    public Long _recordID;
    public String  Symbol = "£";
    public String  IsoCode = "GBP";
    public String  Separator = ".";
    public Integer  MinorUnits = 2;
    public Boolean IsDefault = false;

    public Currency()   { }

    /**
     * amount must be non-null. With MinorUnits 2, 12345 gives "123.45", 5 gives "0.05", and -7
     * gives "-0.07".
     */
    public String FormatCurrency(Long amount)
    {
        int minors = 1;
        StringBuilder compiledtext = new StringBuilder();

        // capture sign
        String sign = "";
        if(amount<0)
        {
            sign="-";
        }

        // capture user string units
        String usertext = "" + Math.abs(amount);

        if(MinorUnits==0)
        {
            return sign + usertext;
        }

        // check > MinorUnits length
        minors = (int)Math.pow(10 , MinorUnits);
        // At least one major unit, so the separator is inserted MinorUnits digits from the right.
        if(Math.abs(amount)>=minors)
        {
            // split and add a seperator and return
            int sep = usertext.length() - MinorUnits;
            return sign + usertext.substring(0,sep) + Separator + usertext.substring(sep);
        }

        // format strings in minor mode
        compiledtext.append(sign);
        compiledtext.append("0");
        compiledtext.append(Separator);

        // INT AS 100's > convert to decimal representation
        for(int y = minors/10 ; y>0 ; y=y/10 )
        {
            int x = (int) Math.floor( (Math.abs(amount) / ((double)y) )  );
            compiledtext.append(x % 10 );
        }

        return compiledtext.toString();
    }
}
