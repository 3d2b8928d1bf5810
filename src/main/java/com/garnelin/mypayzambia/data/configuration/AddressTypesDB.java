/*
 * Keeps a local SQLite copy of address types, each a numeric ID with a raw name, refreshed from a
 * JSON array. NeedsResync tells a caller when the copy is empty or a week old. SyncFromJSON then
 * replaces the whole table in one transaction, and getList reads the names back. The schema
 * strings are static, so a table can be created or dropped without an instance.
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

public class AddressTypesDB extends ConfigurationDB {


    private static final String TABLE_NAME = "address_types";
    /**
     * The column called name holds the numeric JSON "ID" value, while raw_name holds the text.
     */
    private static final String COLUMN_ID =				"name";
    private static final String COLUMN_NAME =				"raw_name";



    public AddressTypesDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
                + COLUMN_NAME + " TEXT UNIQUE, "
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
     * True when the table has no rows or was last modified more than seven days ago; e.g. checked
     * on the 10th at noon, a table last modified on the 3rd at 11:00 needs a resync.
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
            // Clearing first means a successful sync leaves exactly this array's items, and
            // because the delete is inside the transaction, a failure brings the old rows back.
            db.delete(TABLE_NAME, null, null);

            for (int i = 0; i < items.length(); i++)
            {
                obj = items.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put(COLUMN_ID, obj.getLong("ID"));
                cv.put(COLUMN_NAME, obj.getString("RawName"));
                cv.put("created", System.currentTimeMillis());
                cv.put("modified", System.currentTimeMillis());


                // A -1 here means the row was ignored because its ID or raw name already appeared
                // earlier in this batch; the fallback then rewrites raw_name and modified on the
                // row with the same ID.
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
     * Returns the raw_name of every row in SQLite's row order, or an empty list when the table is
     * empty.
     */
    public ArrayList<String> getList()
    {
        ArrayList<String> items = new ArrayList<>();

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
                    items.add(c.getString(c.getColumnIndex(COLUMN_NAME)));
                }

                c.moveToNext();
            }
        }
        if (c != null) c.close();

        db.close();

        return items;
    }

}
