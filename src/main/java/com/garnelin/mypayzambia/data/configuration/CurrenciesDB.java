/*
 * Caches currency definitions locally and turns the rows back into Currency models. SyncFromJSON
 * upserts by ISO code without clearing the table, so currencies missing from a newer payload stay
 * stored. NeedsResync signals when the cache is empty or a week stale. getDefaultCurrency,
 * getCurrency and getCurrencyList each open the database, copy columns into Currency fields the
 * same way, close the cursor and the database, and return.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;
import com.garnelin.mypayzambia.models.Currency;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Currency data transaction class
 *
 */
public class CurrenciesDB extends ConfigurationDB{

    protected static String			TABLE_NAME = "currencies";

    private static final String COLUMN_ISO =			"isoCode";
    private static final String COLUMN_SYMBOL =			"symbol";
    private static final String COLUMN_SEPARATOR =		"separator";
    private static final String COLUMN_MINOR_UNITS =	"minor_units";
    /**
     * Holds 1 or 0; the readers treat only 1 as the default currency.
     */
    private static final String COLUMN_IS_DEFAULT =	"is_default";

    public CurrenciesDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    // Table Create Statement
    public static String GetCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + COLUMN_ISO + " TEXT UNIQUE, "
                + COLUMN_SYMBOL + " TEXT, "
                + COLUMN_SEPARATOR + " TEXT, "
                + COLUMN_MINOR_UNITS + " INTEGER, "
                + COLUMN_IS_DEFAULT + " INTEGER, "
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
     * Resync is due when the table is empty or its newest modification is earlier than seven days
     * before now.
     */
    @Override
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



            // No delete comes before the loop, so each currency is inserted or updated by its ISO
            // code, and older rows absent from the payload remain.
            for (int i = 0; i < items.length(); i++)
            {
                obj = items.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put(COLUMN_ISO, obj.getString("ISOcode"));
                cv.put(COLUMN_SYMBOL, obj.getString("Symbol"));
                cv.put(COLUMN_SEPARATOR, obj.getString("Seperator"));
                // MinorUnits is read as a string and parsed, e.g. "2" becomes 2.
                cv.put(COLUMN_MINOR_UNITS, Integer.parseInt(obj.getString("MinorUnits")));
                // SQLite stores the boolean as 1 or 0, which the readers compare against 1.
                cv.put(COLUMN_IS_DEFAULT, obj.getBoolean("IsDefault"));

                cv.put("created", System.currentTimeMillis());
                cv.put("modified", System.currentTimeMillis());


                // When the ISO code already exists, the insert is ignored and returns -1. The
                // update then rewrites symbol, separator, minor units, default flag and modified,
                // keeping the original created time.
                long newID = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                if (newID == -1) {
                    cv.remove(COLUMN_ISO);
                    cv.remove("created");
                    cv.remove("created");

                    String where = COLUMN_ISO + "=?";

                    // The ISO code is bound as a parameter, so it is matched as a literal string.
                    db.update(TABLE_NAME, cv, where, new String[]{ obj.getString("ISOcode") });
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
     * Returns the first row flagged as default; with no flagged row or an empty table, the
     * Currency comes back as constructed with no fields filled. If several rows are flagged, LIMIT
     * 1 keeps whichever SQLite returns first.
     */
    public Currency getDefaultCurrency()
    {
        Currency item = new Currency();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = null;
        String query = "SELECT * FROM "
                + TABLE_NAME
                + " WHERE 1"
                + " AND " + COLUMN_IS_DEFAULT + "=1"
                + " LIMIT 1 ;";


        c = db.rawQuery(query, null);

        if (c != null && c.moveToFirst()) {
            if ( c.getString(c.getColumnIndex("_id")) != null)
            {
                item._recordID = c.getLong(c.getColumnIndex("_id"));
                item.IsoCode = c.getString(c.getColumnIndex(COLUMN_ISO));
                item.Symbol = c.getString(c.getColumnIndex(COLUMN_SYMBOL));
                item.Separator = c.getString(c.getColumnIndex(COLUMN_SEPARATOR));
                item.MinorUnits = c.getInt(c.getColumnIndex(COLUMN_MINOR_UNITS));
                item.IsDefault = c.getInt(c.getColumnIndex(COLUMN_IS_DEFAULT)) == 1;
            }
        }
        if (c != null) c.close();

        db.close();

        return item;
    }

    /**
     * Matches isoCode exactly, and String.valueOf turns a null argument into the text "null". An
     * unmatched code returns an unfilled Currency.
     */
    public Currency getCurrency(String isoCode)
    {
        Currency item = new Currency();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = null;
        String query = "SELECT * FROM "
                + TABLE_NAME
                + " WHERE 1"
                + " AND " + COLUMN_ISO + "=?"
                + " LIMIT 1 ;";


        c = db.rawQuery(query, new String[]{ String.valueOf(isoCode) });

        if (c != null && c.moveToFirst()) {
            if ( c.getString(c.getColumnIndex("_id")) != null)
            {
                item._recordID = c.getLong(c.getColumnIndex("_id"));
                item.IsoCode = c.getString(c.getColumnIndex(COLUMN_ISO));
                item.Symbol = c.getString(c.getColumnIndex(COLUMN_SYMBOL));
                item.Separator = c.getString(c.getColumnIndex(COLUMN_SEPARATOR));
                item.MinorUnits = c.getInt(c.getColumnIndex(COLUMN_MINOR_UNITS));
                item.IsDefault = c.getInt(c.getColumnIndex(COLUMN_IS_DEFAULT)) == 1;
            }
        }
        if (c != null) c.close();

        db.close();

        return item;
    }


    /**
     * Returns every currency sorted by ISO code ascending, e.g. EUR, USD, ZMW; an empty table
     * gives an empty list.
     */
    public ArrayList<Currency> getCurrencyList()
    {
        ArrayList<Currency> currencies = new ArrayList<Currency>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = null;
        String query = "SELECT * FROM "
                + TABLE_NAME
                + " WHERE 1 "
                + "ORDER BY " + COLUMN_ISO
                + " ASC" + ";";

        c = db.rawQuery(query, null);

        if (c != null && c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                if ( c.getString(c.getColumnIndex("_id")) != null)
                {
                    Currency item = new Currency();
                    item._recordID = c.getLong(c.getColumnIndex("_id"));
                    item.IsoCode = c.getString(c.getColumnIndex(COLUMN_ISO));
                    item.Symbol = c.getString(c.getColumnIndex(COLUMN_SYMBOL));
                    item.Separator = c.getString(c.getColumnIndex(COLUMN_SEPARATOR));
                    item.MinorUnits = c.getInt(c.getColumnIndex(COLUMN_MINOR_UNITS));
                    item.IsDefault = c.getInt(c.getColumnIndex(COLUMN_IS_DEFAULT)) == 1;

                    currencies.add(item);
                }

                c.moveToNext();
            }
        }
        if (c != null) c.close();

        db.close();

        return currencies;
    }
}
