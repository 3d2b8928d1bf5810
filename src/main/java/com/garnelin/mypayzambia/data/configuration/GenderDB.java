/*
 * Keeps gender types fetched as JSON in a local table of numeric IDs and raw names. NeedsResync
 * reports a table that is empty or a week old. SyncFromJSON then replaces all rows in one
 * transaction, and getList returns the stored IDs.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenderDB extends ConfigurationDB
{


    private static final String TABLE_NAME = "gender_types";
    /**
     * Holds the numeric ID; raw_name is not unique in this table, so two IDs may share a name.
     */
    private static final String COLUMN_ID =				"name";
    private static final String COLUMN_NAME =				"raw_name";


    public GenderDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
                + COLUMN_NAME + " TEXT, "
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
            // Clearing first leaves exactly the payload's items after a successful sync; inside
            // the transaction, a failure restores the earlier rows.
            db.delete(TABLE_NAME, null, null);

            for (int i = 0; i < items.length(); i++)
            {
                obj = items.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put(COLUMN_ID, obj.getLong("ID"));
                cv.put(COLUMN_NAME, obj.getString("RawName"));
                cv.put("created", System.currentTimeMillis());
                cv.put("modified", System.currentTimeMillis());


                // Since raw_name is not unique here, only an ID repeated within the same payload
                // is ignored. The update then overwrites raw_name and modified of the earlier item
                // with that ID, so the last duplicate wins.
                long newID = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                if (newID == -1) {
                    cv.remove(COLUMN_ID);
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
     * Returns the values of the name column, which hold the numeric IDs rather than the raw names,
     * in SQLite's row order.
     */
    public ArrayList<Long> getList()
    {
        ArrayList<Long> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = null;
        String query = "SELECT * FROM "
                + TABLE_NAME
                + " WHERE 1 ";


        Log.i("DB", "get: " + query);
        c = db.rawQuery(query, null);

        if (c != null && c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                if ( c.getString(c.getColumnIndex("_id")) != null)
                {
                    items.add(c.getLong(c.getColumnIndex(COLUMN_ID)));
                }

                c.moveToNext();
            }
        }
        if (c != null) c.close();

        db.close();

        return items;
    }
}
