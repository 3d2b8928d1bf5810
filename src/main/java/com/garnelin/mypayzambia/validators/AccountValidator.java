/*
 * Checks an account number's last digit against a weighted sum of the digits before it, ignoring
 * non-digit characters.
 */
package com.garnelin.mypayzambia.validators;

public class AccountValidator {

    public static boolean IsValidAccount(String account)
    {
        account = account.replaceAll("[^0-9]+", "");
        if (account.length() < 1) return false;

        // Padding to odd length makes weight 3 fall on the digit next to the check digit. For
        // "123": 1*1 + 2*3 = 7, then 10 - 7 = 3, which matches, so it is valid.
        if (account.length() % 2 == 0) account = "0" + account;

        int check = Character.getNumericValue(account.charAt(account.length()-1));
        int sum = 0, i = 0;

        while (i < (account.length() - 1))
        {
            int digit = Character.getNumericValue(account.charAt(i));
            sum = sum + digit * ( (i & 1) == 1 ? 3 : 1);
            i++;
        }

        int expectedCheck = sum % 10;
        expectedCheck = expectedCheck > 0 ? 10 - expectedCheck : 0;

        return expectedCheck == check;
    }

}
