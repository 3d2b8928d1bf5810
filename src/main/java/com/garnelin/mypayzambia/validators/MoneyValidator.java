/*
 * Cleans typed amount text to a digit string and formats it through the given Currency. For
 * example, "1,250.00" becomes 125000 before it reaches FormatCurrency.
 */
package com.garnelin.mypayzambia.validators;

import com.garnelin.mypayzambia.models.Currency;

public class MoneyValidator {

    public static String FormatAmountInput(Currency currency, String amount)
    {
        amount = RemoveNonNumber(amount);

        return currency.FormatCurrency(Long.parseLong(amount));
    }

    public static String RemoveNonNumber(String amount)
    {
        // Digit strings larger than Long.MAX_VALUE make the parse below throw
        // NumberFormatException.
        amount = GeneralValidator.RemoveNonNumber(amount);
        // empty input counts as zero; parsing also drops leading zeros
        return "" + Long.parseLong(amount.length() < 1 ? "0" : amount);
    }

}
