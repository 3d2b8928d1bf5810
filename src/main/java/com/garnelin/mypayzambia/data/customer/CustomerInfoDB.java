/*
 * Caches one customer's profile in the local SQLite table "customer". BuildFromJSON writes it from
 * a JSON object as an upsert, converting the text date of birth into epoch milliseconds, and
 * getCustomerInfo reads the row back into a Person, turning those milliseconds back into a Date.
 * NeedsResync asks for a refresh when there is no row or the data is more than a day old. Each
 * database call opens and closes its own handle.
 */
package com.garnelin.mypayzambia.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.BaseUserDB;
import com.garnelin.mypayzambia.models.Person;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores customer info
 */
public class CustomerInfoDB extends BaseUserDB {

    private static final String TABLE_NAME = "customer";
    private static final String COLUMN_UNIQUE_REFERENCE = "unique_reference";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_FIRST_NAME = "first_name";
    private static final String COLUMN_MIDDLE_NAME = "middle_name";
    private static final String COLUMN_LAST_NAME = "last_name";
    private static final String COLUMN_DOB = "date_of_birth";
    private static final String COLUMN_ORGANISATION = "organisation";
    private static final String COLUMN_GENDER_TXT = "gender_text";
    private static final String COLUMN_GENDER_ISO = "gender_iso";
    private static final String COLUMN_JOB_TITLE = "job_title";
    private static final String COLUMN_EMAIL_ADDRESS = "email_address";
    private static final String COLUMN_PRIMARY_MOBILE = "primary_mobile";
    private static final String COLUMN_LANGUAGE = "language";
    private static final String COLUMN_AVATAR ="avatar";
    private static final String COLUMN_AVATAR_SYNCED ="avatar_synced";

    /**
     * This formatter is created once per instance and reused for every parse. It uses the device's
     * default time zone, so the stored milliseconds for the same birth date differ between zones.
     */
    private SimpleDateFormat dateOfBirthFormat;

    public CustomerInfoDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
        dateOfBirthFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    }

    /**
     * Returns true when the customer has no row, otherwise true when the last-modified time is
     * before the same clock time one calendar day ago; for example, data written 25 hours ago is
     * refreshed and data written 23 hours ago is not.
     */
    @Override
    public boolean NeedsResync(Long CustomerID) {
        if(getRowCount(CustomerID)==0){
            //no rows yet
            return true;
        }
        //If older than 1 day - Sync
        Long OneDayAgo;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE,-1);
        OneDayAgo = cal.getTimeInMillis();
        return (GetLastModifiedDate() < OneDayAgo);
    }

    /**
     * Handles a single customer object. The insert is ignored when customer_id or unique_reference
     * already exists, and the row matched by customer_id is then updated without those key columns
     * or created.
     */
    public void BuildFromJSON(JSONObject customer_json) {

        SQLiteDatabase db = getWritableDatabase();
        //Insert the record, or update it if it already exists
        try {

                ContentValues values = new ContentValues();
                values.put("customer_id", customer_json.getLong("ID"));
                values.put(COLUMN_UNIQUE_REFERENCE, customer_json.getString("UniqueReference"));

                values.put(COLUMN_TYPE, customer_json.getString("Type"));
                values.put(COLUMN_TITLE, customer_json.getString("Title"));
                values.put(COLUMN_FIRST_NAME, customer_json.getString("FirstName"));
                values.put(COLUMN_MIDDLE_NAME, customer_json.getString("MiddleName"));
                values.put(COLUMN_LAST_NAME, customer_json.getString("LastName"));
                String date_of_birth = customer_json.getString("DateOfBirth");
                // An empty string or the all-zero placeholder date is skipped, as is text that
                // fails to parse below. In those cases date_of_birth is absent from the values, so
                // a new row stores NULL and an existing row keeps its previous date.
                if(!date_of_birth.isEmpty() && !date_of_birth.contentEquals("0000-00-00T00:00:00")){
                    //parse the "2017-08-30T00:00:00"
                    try {
                        // The pattern has no zone field, so "2017-08-30T00:00:00" becomes local
                        // midnight of that day expressed as epoch milliseconds.
                        values.put(COLUMN_DOB,
                                dateOfBirthFormat.parse(date_of_birth).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                values.put(COLUMN_ORGANISATION, customer_json.getString("Organisation"));
                values.put(COLUMN_GENDER_TXT, customer_json.getString("GenderText"));
                values.put(COLUMN_GENDER_ISO, customer_json.getInt("GenderISO"));
                values.put(COLUMN_EMAIL_ADDRESS, customer_json.getString("EmailAddress"));
                values.put(COLUMN_PRIMARY_MOBILE, customer_json.getString("PrimaryMobile"));
                values.put(COLUMN_JOB_TITLE, customer_json.getString("JobTitle"));
                values.put(COLUMN_LANGUAGE, customer_json.getString("Language"));

                // The avatar and its synced flag are written only when the key is present. Without
                // the key, an update leaves the stored avatar untouched and a new row reads back
                // as not synced.
                if(customer_json.has("avatar")){
                    values.put(COLUMN_AVATAR, customer_json.getString("avatar"));
                    values.put(COLUMN_AVATAR_SYNCED,true);
                }

                values.put("created", System.currentTimeMillis());
                values.put("modified", System.currentTimeMillis());

                // A -1 result from CONFLICT_IGNORE marks an existing customer and switches to the
                // update branch; any other value is the new row id.
                long res = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (res == -1) {
                    //the row exists, simply update
                    values.remove("customer_id");
                    values.remove(COLUMN_UNIQUE_REFERENCE);
                    values.remove("created");
                    // res then becomes the count of updated rows, which is what the UPDATE log
                    // prints.
                    res = db.update(TABLE_NAME, values, "customer_id" + "=" +  customer_json.getLong("ID") , null);
                    Log.i("DB", "UPDATE " + TABLE_NAME + " ID: " + res);
                } else {
                    Log.i("DB", "INSERT " + TABLE_NAME + " ID: " + res);
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs even when a JSONException ended the write early, since the exception is only
        // printed.
        db.close();

    }


    /**
     * Always returns a Person; when the customer has no row, its fields are left unset rather than
     * the method returning null.
     */
    public Person getCustomerInfo(Long CustomerID){
        //Select the customer record

        Person modelobj = new Person();
        SQLiteDatabase db = getReadableDatabase();

        // For customer 7 the query is "SELECT * FROM customer WHERE 1 AND customer_id= 7 LIMIT
        // 1;". customer_id is UNIQUE, so LIMIT 1 never drops a second match.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE 1 AND " + "customer_id" + "= " + CustomerID + " LIMIT 1;";
        Log.i("DB",selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex("_id")) != null) {
                modelobj._recordID = cursor.getLong(cursor.getColumnIndex("_id"));
                modelobj.ID = cursor.getLong(cursor.getColumnIndex("customer_id"));
                modelobj.UniqueReference = cursor.getString(cursor.getColumnIndex(COLUMN_UNIQUE_REFERENCE));
                modelobj.Type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                modelobj.Title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                modelobj.Firstname = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
                modelobj.Middlename = cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME));
                modelobj.Lastname = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));

                // A NULL date reads back here as 0, and only positive values become a Date, so a
                // missing date and any instant at or before the epoch start both leave DateOfBirth
                // unset.
                long dob_long = cursor.getLong(cursor.getColumnIndex(COLUMN_DOB));
                if(dob_long > 0) {
                    modelobj.DateOfBirth = new Date(dob_long);
                }
                modelobj.Organisation = cursor.getString(cursor.getColumnIndex(COLUMN_ORGANISATION));
                modelobj.GenderText = cursor.getString(cursor.getColumnIndex(COLUMN_GENDER_TXT));
                modelobj.GenderIso = cursor.getInt(cursor.getColumnIndex(COLUMN_GENDER_ISO));
                modelobj.EmailAddress = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL_ADDRESS));
                modelobj.PrimaryMobile = cursor.getString(cursor.getColumnIndex(COLUMN_PRIMARY_MOBILE));
                modelobj.JobTitle = cursor.getString(cursor.getColumnIndex(COLUMN_JOB_TITLE));

                modelobj.Language = cursor.getString(cursor.getColumnIndex(COLUMN_LANGUAGE));
                modelobj.Avatar = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR));
                // The synced flag was stored as true (1) or left NULL, so anything other than 1
                // reads as false.
                modelobj.AvatarSynced = (cursor.getInt(cursor.getColumnIndex(COLUMN_AVATAR_SYNCED)) == 1);
            }
        }
        if (cursor != null) cursor.close();

        db.close();
        return modelobj;
    }

    /**
     * The UNIQUE constraints on customer_id and unique_reference drive BuildFromJSON's update
     * fallback. date_of_birth holds epoch milliseconds as an INTEGER, not text.
     */
    public static String GetCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "customer_id UNSIGNED BIG INT UNIQUE, " +
                COLUMN_UNIQUE_REFERENCE + " TEXT UNIQUE, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_FIRST_NAME + " TEXT, " +
                COLUMN_MIDDLE_NAME + " TEXT, " +
                COLUMN_LAST_NAME + " TEXT, " +
                COLUMN_DOB + " INTEGER, " +
                COLUMN_ORGANISATION + " TEXT, " +
                COLUMN_GENDER_TXT + " TEXT, " +
                COLUMN_GENDER_ISO + " INTEGER, " +
                COLUMN_JOB_TITLE + " TEXT, " +
                COLUMN_EMAIL_ADDRESS + " TEXT, " +
                COLUMN_PRIMARY_MOBILE + " TEXT, " +
                COLUMN_LANGUAGE + " TEXT, " +
                COLUMN_AVATAR + " TEXT, " +
                COLUMN_AVATAR_SYNCED + " INTEGER, " +
                "created INTEGER, " +
                "modified INTEGER" +
                " );";
    }

    /**
     * Returns null because this table defines no extra indexes.
     */
    public static String GetCreateIndexes() {
        return null;
    }
    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }
}
