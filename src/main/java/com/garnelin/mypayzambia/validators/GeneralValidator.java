/*
 * Minimal string checks. RemoveNonNumber keeps only digits and is the shared cleaner used by
 * MoneyValidator and MobileValidator.
 */
package com.garnelin.mypayzambia.validators;

public class GeneralValidator {

    public static boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }

    public static boolean isEmailValid(String email) {
        return email.contains("@");
    }

    public static String RemoveNonNumber(String number)
    {
        return number.replaceAll("[^0-9]+", "");
    }

}
