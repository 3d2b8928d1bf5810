/*
 * Holds login credentials and a profile image path, and converts them to and from a JSON string.
 * SetData encrypts the password with the PIN through Encrypter when a PIN is given, and
 * getPassword decrypts it again. The PIN is never written to JSON, so an object rebuilt with
 * BuildFromJSON needs setPin before getPassword.
 */
package com.garnelin.mypayzambia.models;

import android.text.TextUtils;

import com.garnelin.mypayzambia.helpers.Encrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureData
{
    private static String UNIQUE_ID = "UNIQUE-ID";
    private static String PASSWARD = "PASSWORD";
    private static String PROFILE_IMG = "PROFILE_IMG";

    private String ProfileImage = "";
    private String Pin = "";

    private String Password = "";
    private String Unique = "";

    public  SecureData()
    {

    }

    public SecureData(String username)
    {
        this();
        Unique = username;
    }


    public void SetData(String username, String password, String pin)
    {
        Unique = username;
        // An empty PIN keeps the password as given; any other PIN stores it encrypted under that
        // PIN.
        Password = (pin.length() > 0) ? Encrypter.encrypt(password, pin) : password;
        Pin = pin;
    }

    public String getProfileImage(){ if(ProfileImage.length()>0) return ProfileImage; else return null; }
    public void setProfileImagePath(String profileImage) { this.ProfileImage = profileImage; }


    public void setPin(String pin) {this.Pin = pin;  }

    public String getUniqueID() { return Unique;    }

    /**
     * Masks up to four characters starting at index 4, or at 0 when Unique is shorter than four
     * characters; replace stops at the end of the string. Examples: "abcdefghij" gives
     * "abcd****ij", "abcdef" gives "abcd****" and "abc" gives "****".
     */
    public String getSafeUniqueID()
    {
        StringBuilder sb = new StringBuilder(Unique);
        int index = (Unique.length() < 4) ? 0 : 4;
        sb.replace(index, index + 4, "****");
        return sb.toString();
    }


    /**
     * Decrypts Password with Pin. This expects Password in the encrypted form that SetData
     * and BuildFromJSON hold when a Pin was given.
     */
    public String getPassword() throws Exception
    {
        return Encrypter.decrypt(Password, Pin);
    }

    public boolean isEmpty()
    {
        // True only when both the id and the password are null or empty.
        return  TextUtils.isEmpty(Unique) && TextUtils.isEmpty(Password);
    }

    public void BuildFromJSON(String STRING_DATA)
    {
        try
        {
            JSONObject jsonObject = new JSONObject( STRING_DATA );

            // Only keys present in the JSON overwrite fields; fields for absent keys keep their
            // values.
            if(jsonObject.has(UNIQUE_ID)) Unique = jsonObject.getString(UNIQUE_ID);
            if(jsonObject.has(PASSWARD)) Password = jsonObject.getString( PASSWARD );
            if(jsonObject.has(PROFILE_IMG)) ProfileImage = jsonObject.getString( PROFILE_IMG );

        }
        catch (JSONException e) {
            // Malformed input fails in the JSONObject constructor, so all fields stay as they were
            // and the error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The password is written as it is held: SetData encrypted it under a non-empty Pin, and
     * BuildFromJSON read it already encrypted. Returns "" on JSONException.
     */
    public String SaveToJSONString()
    {
        String tmpJSON = "";

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(UNIQUE_ID, Unique);
            jsonObject.put(PROFILE_IMG, ProfileImage);
            jsonObject.put(PASSWARD, Password);

            tmpJSON = jsonObject.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return tmpJSON;
    }
}
