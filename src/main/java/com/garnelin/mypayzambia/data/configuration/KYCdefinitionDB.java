/*
 * Stores know-your-customer field definitions, each with a numeric ID, raw name, input type,
 * validation pattern and expiry flag. SyncFromJSON upserts them by ID inside one transaction
 * without clearing the table, and NeedsResync reports a table that is empty or a week old. Rows
 * are read back as KYCType models by name, by ID or all at once. Each reader closes its cursor and
 * the database before returning.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;
import com.garnelin.mypayzambia.models.KYCType;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KYCdefinitionDB extends ConfigurationDB {

    private static final String TABLE_NAME = "kyc_definition_list";
    /**
     * resource_key holds the JSON "ID" value; both it and name carry UNIQUE constraints.
     */
    private static final String COLUMN_ID =				"resource_key";
    private static final String COLUMN_NAME =				"name";
    private static final String COLUMN_TYPE =				"input_type";
    private static final String COLUMN_REG_EX =				"reg_ex";
    /**
     * Declared TINYINT, which SQLite gives integer affinity; the flag is written from a boolean
     * and read back as true only for 1.
     */
    private static final String COLUMN_EXPIRES =				"expires";



    public KYCdefinitionDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    // Get Table Name
    public String GetTableName() {
        return TABLE_NAME;
    }

    // Table Create Statement
    public static String GetCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + COLUMN_ID + " INTEGER UNIQUE, "
                + " " + COLUMN_NAME + " TEXT UNIQUE, "
                + COLUMN_TYPE + " TEXT, "
                + COLUMN_REG_EX + " TEXT, "
                + COLUMN_EXPIRES + " TINYINT, "
                + "created INTEGER, "
                + "modified INTEGER "
                + ")"
                + ";";
    }



    public static String GetCreateIndexes()
    {
        return null;

    }
    // Drop Table Statement
    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Resync is due when the table is empty or was last modified earlier than seven days before
     * now.
     */
    public boolean NeedsResync()
    {
        if ( getRowCount() == 0 )
            return true;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);

        long time = cal.getTimeInMillis();

        if ( this.GetLastModifiedDate() < time )
            return true;

        return false;
    }

    public void SyncFromJSON(JSONArray items)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        JSONObject obj;
        try {

            // No delete precedes the loop, so existing definitions are updated in place and ones
            // missing from the payload are kept.
            for (int i = 0; i < items.length(); i++)
            {
                obj = items.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put(COLUMN_ID, obj.getLong("ID"));
                cv.put(COLUMN_NAME, obj.getString("RawName"));
                cv.put(COLUMN_TYPE, obj.getString("InputType"));
                cv.put(COLUMN_REG_EX, obj.getString("RegEx"));
                cv.put(COLUMN_EXPIRES, obj.getBoolean("Expires"));
                cv.put("created", System.currentTimeMillis());
                cv.put("modified", System.currentTimeMillis());


                // On conflict, the update keeps ID, name and created, and rewrites input type,
                // pattern, expires and modified on the row with the same ID. If the conflict came
                // only from a name already used under another ID, no row has this ID and the
                // update changes nothing.
                long newID = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                if (newID == -1) {
                    cv.remove(COLUMN_ID);
                    cv.remove(COLUMN_NAME);
                    cv.remove("created");

                    String where = COLUMN_ID + "=" + obj.getLong("ID");

                    db.update(TABLE_NAME, cv, where, null);
                } else

                    Log.d(TABLE_NAME, "INSERT ID: " + newID);

            }
            db.setTransactionSuccessful();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        db.endTransaction();
        db.close();
    }

    /**
     * Looks up by exact raw name bound as a parameter, and a null name becomes the text "null". An
     * unmatched name returns an unfilled KYCType.
     */
    public KYCType getItemByName(String name)
    {
        KYCType item = new KYCType();

        SQLiteDatabase db = this.getReadableDatabase();

        String query = String.format("SELECT    *   FROM %1$s WHERE 1    AND %2$s = ? LIMIT 1;", TABLE_NAME, COLUMN_NAME);

        Log.i("DB", query);

        Cursor c = db.rawQuery(query, new String[]{ String.valueOf(name) });

        if (c != null && c.moveToFirst()) {
            if ( c.getString(c.getColumnIndex("_id")) != null)
            {
                item._recordID = c.getLong(c.getColumnIndex("_id"));
                item.ID = c.getLong(c.getColumnIndex(COLUMN_ID));
                item.RawName = c.getString(c.getColumnIndex(COLUMN_NAME));
                item.InputType = c.getString(c.getColumnIndex(COLUMN_TYPE));
                item.RegEx = c.getString(c.getColumnIndex(COLUMN_REG_EX));
                item.Expires = c.getInt(c.getColumnIndex(COLUMN_EXPIRES)) == 1;
            }
        }
        if (c != null) c.close();

        db.close();

        return item;
    }

    /**
     * Returns the first row whose resource_key equals id, or a KYCType left as constructed when
     * none matches.
     */
    public KYCType getItemByID(Long id)
    {
        KYCType item = new KYCType();

        SQLiteDatabase db = this.getReadableDatabase();

        // The id's text form goes straight into the SQL, e.g. 12 gives "resource_key = 12".
        String query = String.format("SELECT    *   FROM %1$s WHERE 1    AND %2$s = %3$s LIMIT 1;", TABLE_NAME, COLUMN_ID, id);

        Log.i("DB", query);

        Cursor c = db.rawQuery(query, null);

        if (c != null && c.moveToFirst()) {
            if ( c.getString(c.getColumnIndex("_id")) != null)
            {
                item._recordID = c.getLong(c.getColumnIndex("_id"));
                item.ID = c.getLong(c.getColumnIndex(COLUMN_ID));
                item.RawName = c.getString(c.getColumnIndex(COLUMN_NAME));
                item.InputType = c.getString(c.getColumnIndex(COLUMN_TYPE));
                item.RegEx = c.getString(c.getColumnIndex(COLUMN_REG_EX));
                item.Expires = c.getInt(c.getColumnIndex(COLUMN_EXPIRES)) == 1;
            }
        }
        if (c != null) c.close();

        db.close();

        return item;
    }


    /**
     * Returns every definition in SQLite's row order, or an empty list when the table has none.
     */
    public ArrayList<KYCType> getAllItems()
    {
        ArrayList<KYCType> items = new ArrayList<KYCType>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = null;
        String query = "SELECT * FROM "
                + TABLE_NAME
                + " WHERE 1 ";

        c = db.rawQuery(query, null);

        if (c != null && c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                if ( c.getString(c.getColumnIndex("_id")) != null)
                {
                    KYCType item = new KYCType();
                    item._recordID = c.getLong(c.getColumnIndex("_id"));
                    item.ID = c.getLong(c.getColumnIndex(COLUMN_ID));
                    item.RawName = c.getString(c.getColumnIndex(COLUMN_NAME));
                    item.InputType = c.getString(c.getColumnIndex(COLUMN_TYPE));
                    item.RegEx = c.getString(c.getColumnIndex(COLUMN_REG_EX));
                    item.Expires = c.getInt(c.getColumnIndex(COLUMN_EXPIRES)) == 1;

                    items.add(item);
                }

                c.moveToNext();
            }
        }
        if (c != null) c.close();

        db.close();

        return items;
    }

}
