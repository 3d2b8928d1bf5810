package com.garnelin.mypayzambia.validators;

import android.util.Log;

import com.garnelin.mypayzambia.models.ValidNumberSettings;

public class MobileValidator {

    /**
     * Returns digits in national form, with CountryCode prefixed when international is true.
     */
    public static String GetCleanMobileNumber(String number, ValidNumberSettings settings, boolean international)
    {
        String str = GeneralValidator.RemoveNonNumber(number);

        // The combined prefix is tested first, so a lone country code is stripped only when no
        // dialing prefix comes before it, and the country code is stripped once.
        if (str.indexOf(settings.DialingPrefix + settings.CountryCode) == 0)
        {
            Log.w("number", "found idd + country");
            str = str.substring( settings.DialingPrefix.length() + settings.CountryCode.length() );
        }

        else if (str.indexOf(settings.CountryCode) == 0)
        {
            Log.w("number", "found country");
            str = str.substring( settings.CountryCode.length() );
        }

        if (!settings.ValidPrefixes.isEmpty())
        {
            // The loop does not stop at a match, so one number can lose the trunk prefix more than
            // once.
            for (String valid : settings.ValidPrefixes)
            {
                if (str.indexOf(settings.TrunkPrefix + valid) == 0)
                {
                    Log.w("number", "found trunk + valid: " + settings.TrunkPrefix + valid);
                    str = str.substring( settings.TrunkPrefix.length() );
                }
            }
        }

        return (international ? settings.CountryCode : "") + str;
    }

}
