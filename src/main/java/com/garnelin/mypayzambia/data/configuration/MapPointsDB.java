/*
 * Keeps a local SQLite copy of account map points. SyncFromJSON merges a server JSON array into
 * the map_points table, keyed on the unique account_id, and the two readers turn rows back into
 * MapPoint objects. NeedsResync tells the caller whether the stored copy is empty or more than a
 * day old, using the row count and last-modified date that the ConfigurationDB base provides. Each
 * data method closes the database handle it took before returning. The static builders only return
 * SQL text and run nothing themselves.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;
import com.garnelin.mypayzambia.models.MapPoint;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPointsDB extends ConfigurationDB{

    /**
     * Used by the SQL builders, SyncFromJSON and GetTableName, but the two reader queries spell
     * map_points out literally, so renaming the table means changing those strings too.
     */
    private static final String TABLE_NAME = "map_points";

    /**
     * Each column maps to one MapPoint field, while the JSON keys read in SyncFromJSON are spelled
     * differently (AccountID becomes account_id), so a new column needs edits in the create query,
     * the sync and both readers.
     */
    private static final String COLUMN_ACCOUNT_ID = "account_id";
    private static final String COLUMN_IWAN = "iwan";
    private static final String COLUMN_ACCOUNT_REF = "account_reference";
    private static final String COLUMN_ACCOUNT_TYPE = "account_type";
    private static final String COLUMN_ADDRESS_TYPE = "address_type";
    private static final String COLUMN_HOUSE_NUMBER = "house_number";
    private static final String COLUMN_COMPANY = "company";
    private static final String COLUMN_ADDRESS1 = "address_1";
    private static final String COLUMN_ADDRESS2 = "address_2";
    private static final String COLUMN_ADDRESS3 = "address_3";
    private static final String COLUMN_ADDRESS4 = "address_4";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_REGION = "region";
    private static final String COLUMN_COUNTRY = "country";
    private static final String COLUMN_POSTCODE = "postcode";
    private static final String COLUMN_WHAT3 = "what_three_words";
    /**
     * Latitude and longitude are declared DECIMAL(10,8), which SQLite stores with numeric
     * affinity; the readers fetch them back with getDouble.
     */
    private static final String COLUMN_LAT = "latitude";
    private static final String COLUMN_LNG = "longitude";


    public MapPointsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    //returns true if need resync
    @Override
    public boolean NeedsResync() {
        // An empty table always needs a resync, whatever its date.
        long rowCount = getRowCount();
        if(rowCount == 0) return true;
        // The cutoff is now minus one calendar day: checked at 09:00, data last modified 23 hours
        // earlier counts as fresh and returns false, while data modified 25 hours earlier returns
        // true.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        long refDate = cal.getTimeInMillis();//the date to test not too old
        if(GetLastModifiedDate() >= refDate){
            return false;
        }
        return true;
    }


    /**
     * Merges the array into the table without deleting anything, so accounts absent from the array
     * keep their old rows. The writes run in one transaction: a missing or mistyped key throws
     * JSONException, which ends the whole loop and rolls back the rows written before it.
     */
    public void SyncFromJSON(JSONArray ja){

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            // An empty array commits an empty transaction and leaves every row as it was.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                //create insert content values
                ContentValues recordContent = new ContentValues();


                // getLong, getString and getDouble throw JSONException when a key is missing or
                // its value can't be coerced to that type.
                recordContent.put(MapPointsDB.COLUMN_ACCOUNT_ID, jo.getLong("AccountID"));
                recordContent.put(MapPointsDB.COLUMN_IWAN, jo.getString("IWAN"));
                recordContent.put(MapPointsDB.COLUMN_ACCOUNT_REF, jo.getString("AccountRef"));
                recordContent.put(MapPointsDB.COLUMN_ACCOUNT_TYPE, jo.getString("AccountType"));
                recordContent.put(MapPointsDB.COLUMN_ADDRESS_TYPE, jo.getString("AddressType"));
                recordContent.put(MapPointsDB.COLUMN_HOUSE_NUMBER, jo.getString("HouseNumber"));
                recordContent.put(MapPointsDB.COLUMN_COMPANY, jo.getString("Company"));
                recordContent.put(MapPointsDB.COLUMN_ADDRESS1, jo.getString("Address1"));
                recordContent.put(MapPointsDB.COLUMN_ADDRESS2, jo.getString("Address2"));
                recordContent.put(MapPointsDB.COLUMN_ADDRESS3, jo.getString("Address3"));
                recordContent.put(MapPointsDB.COLUMN_ADDRESS4, jo.getString("Address4"));
                recordContent.put(MapPointsDB.COLUMN_STATE, jo.getString("State"));
                recordContent.put(MapPointsDB.COLUMN_REGION, jo.getString("Region"));
                recordContent.put(MapPointsDB.COLUMN_COUNTRY, jo.getString("Country"));
                recordContent.put(MapPointsDB.COLUMN_POSTCODE, jo.getString("Postcode"));
                recordContent.put(MapPointsDB.COLUMN_WHAT3, jo.getString("What3Words"));
                recordContent.put(MapPointsDB.COLUMN_LAT, jo.getDouble("Lat"));
                recordContent.put(MapPointsDB.COLUMN_LNG, jo.getDouble("Lng"));
                // Both timestamps are the current time in milliseconds. On the update path created
                // is removed, so an existing row keeps its first insert time while modified moves
                // forward.
                recordContent.put("created", System.currentTimeMillis());
                recordContent.put("modified", System.currentTimeMillis());


                //insert, or update the existing row when the account is already stored
                long rowID  = db.insertWithOnConflict(MapPointsDB.TABLE_NAME, null, recordContent, SQLiteDatabase.CONFLICT_IGNORE);
                // With CONFLICT_IGNORE the insert returns -1 when account_id already exists, so
                // this branch turns the insert into an update of that row; account_id is removed
                // because it is the match key and stays unchanged.
                if(rowID == -1) {
                    recordContent.remove(MapPointsDB.COLUMN_ACCOUNT_ID);
                    recordContent.remove("created");
                    // The WHERE clause takes AccountID from the same object again, and every
                    // remaining column, including modified, is overwritten with the new values.
                    db.update(MapPointsDB.TABLE_NAME, recordContent, "account_id=" + jo.getLong("AccountID"), null);
                    // Skipping the log line means only newly inserted rows are logged.
                    continue;
                }
                Log.d(MapPointsDB.TABLE_NAME, "INSERT ID: " + rowID);
            }
            // Reached only after every element has been written; without this call endTransaction
            // rolls everything back.
            db.setTransactionSuccessful();
        }catch (JSONException ex){
            // The error is printed and not rethrown, so the caller gets no signal that the sync
            // stopped.
            ex.printStackTrace();
        }
        // endTransaction commits or rolls back depending on whether setTransactionSuccessful ran,
        // and the database is closed in both cases.
        db.endTransaction();
        db.close();
    }




    /**
     * account_id is UNIQUE, so at most one row can match. When none does, the caller gets a fresh
     * MapPoint with its fields left at their defaults, not null.
     */
    public MapPoint getPointsByID(Long accountID){
        MapPoint item = new MapPoint();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM map_points " +
                "WHERE 1 " +
                "AND account_id=" + accountID ;
        Log.i("DB", "get: " + query);
        Cursor c = db.rawQuery(query, null);
        if (c != null ) {
            if  (c.moveToFirst()) {
                // _id is read as a string only to test it for null before the columns are copied.
                String id = c.getString(c.getColumnIndex("_id"));
                if(id!=null){
                    item._recordID = c.getLong(c.getColumnIndex("_id"));
                    item.AccountID = c.getLong(c.getColumnIndex(COLUMN_ACCOUNT_ID));
                    item.IWAN = c.getString(c.getColumnIndex(COLUMN_IWAN));
                    item.AccountRef = c.getString(c.getColumnIndex(COLUMN_ACCOUNT_REF));
                    item.AccountType = c.getString(c.getColumnIndex(COLUMN_ACCOUNT_TYPE));
                    item.AddressType = c.getString(c.getColumnIndex(COLUMN_ADDRESS_TYPE));
                    item.HouseNumber = c.getString(c.getColumnIndex(COLUMN_HOUSE_NUMBER));
                    item.Company = c.getString(c.getColumnIndex(COLUMN_COMPANY));
                    item.Address1 = c.getString(c.getColumnIndex(COLUMN_ADDRESS1));
                    item.Address2 = c.getString(c.getColumnIndex(COLUMN_ADDRESS2));
                    item.Address3 = c.getString(c.getColumnIndex(COLUMN_ADDRESS3));
                    item.Address4 = c.getString(c.getColumnIndex(COLUMN_ADDRESS4));
                    item.State = c.getString(c.getColumnIndex(COLUMN_STATE));
                    item.Region = c.getString(c.getColumnIndex(COLUMN_REGION));
                    item.Country = c.getString(c.getColumnIndex(COLUMN_COUNTRY));
                    item.Postcode = c.getString(c.getColumnIndex(COLUMN_POSTCODE));
                    item.What3Words = c.getString(c.getColumnIndex(COLUMN_WHAT3));
                    item.Lat = c.getDouble(c.getColumnIndex(COLUMN_LAT));
                    item.Lng = c.getDouble(c.getColumnIndex(COLUMN_LNG));
                }
            }
            c.close();
        }
        db.close();
        return item;
    }



    /**
     * Reads every row into a list, in no guaranteed order since the query has no ORDER BY; an
     * empty table gives an empty list.
     */
    public ArrayList<MapPoint> getAllItems(){
        ArrayList<MapPoint> items = new ArrayList<MapPoint>();

        SQLiteDatabase db = getReadableDatabase();
        String query =  "SELECT * FROM map_points " +
                "WHERE 1 ";
        Cursor c = db.rawQuery(query, null);
        if (c != null ) {
            if  (c.moveToFirst()) {
                // The loop runs only after moveToFirst succeeded and stops once moveToNext moves
                // past the last row.
                while (c.isAfterLast() == false) {//loop through them here...
                    String id = c.getString(c.getColumnIndex("_id"));
                    if(id!=null){
                        MapPoint item = new MapPoint();
                        item._recordID = c.getLong(c.getColumnIndex("_id"));
                        item.AccountID = c.getLong(c.getColumnIndex(COLUMN_ACCOUNT_ID));
                        item.IWAN = c.getString(c.getColumnIndex(COLUMN_IWAN));
                        item.AccountRef = c.getString(c.getColumnIndex(COLUMN_ACCOUNT_REF));
                        item.AccountType = c.getString(c.getColumnIndex(COLUMN_ACCOUNT_TYPE));
                        item.AddressType = c.getString(c.getColumnIndex(COLUMN_ADDRESS_TYPE));
                        item.HouseNumber = c.getString(c.getColumnIndex(COLUMN_HOUSE_NUMBER));
                        item.Company = c.getString(c.getColumnIndex(COLUMN_COMPANY));
                        item.Address1 = c.getString(c.getColumnIndex(COLUMN_ADDRESS1));
                        item.Address2 = c.getString(c.getColumnIndex(COLUMN_ADDRESS2));
                        item.Address3 = c.getString(c.getColumnIndex(COLUMN_ADDRESS3));
                        item.Address4 = c.getString(c.getColumnIndex(COLUMN_ADDRESS4));
                        item.State = c.getString(c.getColumnIndex(COLUMN_STATE));
                        item.Region = c.getString(c.getColumnIndex(COLUMN_REGION));
                        item.Country = c.getString(c.getColumnIndex(COLUMN_COUNTRY));
                        item.Postcode = c.getString(c.getColumnIndex(COLUMN_POSTCODE));
                        item.What3Words = c.getString(c.getColumnIndex(COLUMN_WHAT3));
                        item.Lat = c.getDouble(c.getColumnIndex(COLUMN_LAT));
                        item.Lng = c.getDouble(c.getColumnIndex(COLUMN_LNG));
                        items.add(item);
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
        db.close();
        return items;
    }

    /**
     * _id is SQLite's rowid alias and is what the readers copy into _recordID. The UNIQUE
     * constraint on account_id is what makes the insert in SyncFromJSON fail and fall over to an
     * update.
     */
    public static String GetCreateQuery(){
        return  "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COLUMN_ACCOUNT_ID + " UNSIGNED BIG INT UNIQUE, " +
                COLUMN_IWAN + " TEXT, " +
                COLUMN_ACCOUNT_REF + " TEXT, " +
                COLUMN_ACCOUNT_TYPE + " TEXT, " +
                COLUMN_ADDRESS_TYPE + " TEXT, " +
                COLUMN_HOUSE_NUMBER + " TEXT, " +
                COLUMN_COMPANY + " TEXT, " +
                COLUMN_ADDRESS1 + " TEXT, " +
                COLUMN_ADDRESS2 + " TEXT, " +
                COLUMN_ADDRESS3 + " TEXT, " +
                COLUMN_ADDRESS4 + " TEXT, " +
                COLUMN_STATE + " TEXT, " +
                COLUMN_REGION + " TEXT, " +
                COLUMN_COUNTRY + " TEXT, " +
                COLUMN_POSTCODE + " TEXT, " +
                COLUMN_WHAT3 + " TEXT, " +
                COLUMN_LAT + " DECIMAL(10,8), " +
                COLUMN_LNG + " DECIMAL(10,8), " +
                "created INTEGER, " +
                "modified INTEGER " +
                ");";
    }

    /**
     * Returns null: this table has no extra index statement.
     */
    public static String GetCreateIndexes(){
        return null;
    }

    /**
     * IF EXISTS keeps the statement from failing when the table was never created.
     */
    public static String GetDropQuery(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Returns the same name used by the create and drop queries.
     */
    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }
}
