/*
 * Holds app-wide state in one eagerly created instance and in static fields, and wraps a
 * SharedPreferences store for the phone number, the verified flag and a secret override value. The
 * store must be supplied once through setSharedPreferences. Until then every save and remove does
 * nothing, and every load returns the caller's default. The instance accessors for phone and
 * verified pass fixed keys to the static Save, Load and Remove helpers.
 */
package com.garnelin.mypayzambia.classes;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * Singleton Class to hold global variables for the App.
 */
public class AppManager
{
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static AppManager ourInstance = new AppManager();

    public String DisplayLanguage = "EN";
    public long CustomerID = 0;
    public String userPhoneNumber = "";

    private static PackageInfo pInfo;
    private static String packageName;
    public boolean isFingerAuthRequired = false;
    public String AndroidUniqueID = "";

    // Keys to store app preferences
    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_VERIFIED = "phone_verified";
    private static final String KEY_SECRET_OVERRIDE = "secret_override";

    private static boolean isRunning = false;
    private static boolean isRegistered = false;

    private static SharedPreferences mPrefs;

    public static AppManager getInstance()
    {
        return ourInstance;
    }

    /**
     * Private so that the object from getInstance is the only instance.
     */
    private AppManager()
    {
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    public static void setRegistered(boolean isRegistered) {
        AppManager.isRegistered = isRegistered;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        SaveToPreferences(KEY_PHONE, phoneNumber);
    }

    public void removePhoneNumber()
    {
        RemovePreference(KEY_PHONE);
    }
    /**
     * Returns defValue when no store is set or the key was never saved, for example before
     * setSharedPreferences runs.
     */
    public String getPhoneNumber(String defValue)
    {
        return LoadPreference(KEY_PHONE, defValue);
    }

    public void setVerified(boolean verified)
    {
        SaveBoolean(KEY_VERIFIED, verified);
    }

    public void removeVerified()
    {
        RemovePreference(KEY_VERIFIED);
    }

    public boolean getVerified(boolean defValue)
    {
        return LoadBoolean(KEY_VERIFIED, defValue);
    }

    public String getSecretOverride(String defValue)
    {
        return LoadPreference(KEY_SECRET_OVERRIDE, defValue);
    }

    public static PackageInfo getInfo() {
    return pInfo;
}

    public static void setInfo(PackageInfo pInfo) {
        AppManager.pInfo = pInfo;
    }

    public static void setPackageName(String packageName) {
        AppManager.packageName = packageName;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Only the first non-null store is kept and later ones are ignored; a null argument leaves the
     * field unset, so a later call can still set it.
     */
    public static void setSharedPreferences(SharedPreferences prefs)
    {
        if (AppManager.mPrefs == null) {
            AppManager.mPrefs = prefs;
        }
    }

    /**
     * Nothing in this class sets isRunning back to false, so the flag stays true for the rest of
     * the process.
     */
    public static void setRunning()
    {
        isRunning = true;
    }

    public static boolean isRunningAlready()
    {
        return isRunning;
    }

    public static void SaveToPreferences(String key, String value)
    {
        if (mPrefs != null)
        {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following Load sees the new value.
            mPrefs.edit().putString(key, value).apply();
        }
    }

    public static String LoadPreference(String key, String default_value)
    {
        if (mPrefs != null)
        {
            // A key stored with another type, such as KEY_VERIFIED read here, makes getString
            // throw ClassCastException instead of returning the default.
            if (mPrefs.contains(key))
            {
                return mPrefs.getString(key, default_value);
            }
            else
            {
                return default_value;
            }
        }
        else
        {
            return default_value;
        }
    }

    public static void SaveBoolean(String key, boolean value)
    {
        if (mPrefs != null)
        {
            mPrefs.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean LoadBoolean(String key, boolean default_value)
    {
        if (mPrefs != null)
        {
            if (mPrefs.contains(key))
            {
                return mPrefs.getBoolean(key, default_value);
            }
            else
            {
                return default_value;
            }
        }
        else
        {
            return default_value;
        }
    }

    public static void RemovePreference(String key)
    {
        if (mPrefs != null)
        {
            // Skips opening an editor when there is nothing to remove.
            if (mPrefs.contains(key))
            {
                mPrefs.edit().remove(key).apply();
            }
        }
    }
}
