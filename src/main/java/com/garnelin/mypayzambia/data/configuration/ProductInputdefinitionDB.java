/*
 * Stores input definition rows (a numeric resource key, a unique name, an input type and a regular
 * expression) in SQLite and reads them back as ProductInput objects. SyncFromJSON replaces the
 * whole table with the contents of a server JSON array. getItemByName, getItemByID and getAllItems
 * read rows back from that table. NeedsResync reports that the table is empty or was last modified
 * more than seven days ago, using the row count and date from the ConfigurationDB base. Each data
 * method closes the handle it took before returning.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;
import com.garnelin.mypayzambia.models.ProductInput;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInputdefinitionDB extends ConfigurationDB {

    private static final String TABLE_NAME = "product_input_list";
    private static final String COLUMN_ID = "resource_key";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "input_type";
    private static final String COLUMN_REG_EX = "reg_ex";

    public ProductInputdefinitionDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    //returns true if need resync
    @Override
    public boolean NeedsResync() {
        // Same test as the map points table but with a seven-day window: at noon, data last
        // modified six days earlier is fresh, while data from eight days earlier returns true.
        long rowCount = getRowCount();
        if(rowCount == 0) return true;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -7);
        long refDate = cal.getTimeInMillis();//the date to test not too old
        if(GetLastModifiedDate() >= refDate){
            return false;
        }
        return true;
    }


    /**
     * The delete and the inserts run in one transaction. If a JSONException stops the loop
     * partway, the transaction is rolled back and the older rows stay as they were.
     */
    public void SyncFromJSON(JSONArray ja){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        //clear the table before re-importing
        db.delete(TABLE_NAME, null, null);

        try {
            // An empty array leaves the table empty once committed, so the next NeedsResync call
            // returns true.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                //create insert content values
                ContentValues recordContent = new ContentValues();
                // The server's ID goes into resource_key and RawName into name, and both columns
                // are UNIQUE.
                recordContent.put(ProductInputdefinitionDB.COLUMN_ID, jo.getLong("ID"));
                recordContent.put(ProductInputdefinitionDB.COLUMN_NAME, jo.getString("RawName"));
                recordContent.put(ProductInputdefinitionDB.COLUMN_TYPE, jo.getString("InputType"));
                recordContent.put(ProductInputdefinitionDB.COLUMN_REG_EX, jo.getString("RegEx"));
                recordContent.put("created", System.currentTimeMillis());
                recordContent.put("modified", System.currentTimeMillis());


                //insert, or update the existing row on conflict
                long rowID  = db.insertWithOnConflict(ProductInputdefinitionDB.TABLE_NAME, null, recordContent, SQLiteDatabase.CONFLICT_IGNORE);
                // The table was emptied at the start, so a conflict can only come from an earlier
                // element of this same array with the same ID or name. The update then rewrites
                // the row whose resource_key equals this element's ID.
                if(rowID == -1) {
                    // With ID, name and created removed, the update changes only input_type,
                    // reg_ex and modified.
                    recordContent.remove(ProductInputdefinitionDB.COLUMN_ID);
                    recordContent.remove(ProductInputdefinitionDB.COLUMN_NAME);
                    recordContent.remove("created");
                    db.update(ProductInputdefinitionDB.TABLE_NAME, recordContent, "resource_key=" + jo.getLong("ID"), null);
                    continue;
                }
                Log.d(ProductInputdefinitionDB.TABLE_NAME, "INSERT ID: " + rowID);
            }
            // Only reached when every element parsed; otherwise endTransaction rolls back the
            // delete as well as the inserts.
            db.setTransactionSuccessful();
        }catch (JSONException ex){
            // The error is printed and not rethrown, so the caller can't tell a failed sync from a
            // successful one.
            ex.printStackTrace();
        }
        db.endTransaction();
        db.close();
    }


    /**
     * The name is bound as a query argument. String.valueOf turns a null name into the text
     * "null", so that literal is what gets searched for. A blank ProductInput comes back when no
     * row matches.
     */
    public ProductInput getItemByName(String name){
        ProductInput item = new ProductInput();
        SQLiteDatabase db = getReadableDatabase();
        String query = String.format("SELECT    *   " +
                "FROM %1$s " +
                "WHERE 1 " +
                "   AND %2$s = ? " +
                "LIMIT 1;", TABLE_NAME, COLUMN_NAME);
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(name)});
        if (c != null ) {
            if  (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex("_id"));
                if(id!=null) {
                    item._recordID = c.getLong(c.getColumnIndex("_id"));
                    item.ID = c.getLong(c.getColumnIndex(COLUMN_ID));
                    item.RawName = c.getString(c.getColumnIndex(COLUMN_NAME));
                    item.InputType = c.getString(c.getColumnIndex(COLUMN_TYPE));
                    item.RegEx = c.getString(c.getColumnIndex(COLUMN_REG_EX));
                }
            }
            c.close();
        }
        db.close();
        return item;
    }


    /**
     * The ID is formatted straight into the SQL. A null ID produces "resource_key = null", which
     * SQL never treats as true, so the caller gets a blank ProductInput.
     */
    public ProductInput getItemByID(Long ID){
        ProductInput item = new ProductInput();
        SQLiteDatabase db = getReadableDatabase();
        String query = String.format("SELECT    *   " +
                "FROM %1$s " +
                "WHERE 1 " +
                "   AND %2$s = %3$s " +
                "LIMIT 1;", TABLE_NAME, COLUMN_ID, ID);
        Log.i("DB", query);
        Cursor c = db.rawQuery(query, null);
        if (c != null ) {
            if  (c.moveToFirst()) {
                String resultID = c.getString(c.getColumnIndex("_id"));
                if(resultID!=null) {
                    item._recordID = c.getLong(c.getColumnIndex("_id"));
                    item.ID = c.getLong(c.getColumnIndex(COLUMN_ID));
                    item.RawName = c.getString(c.getColumnIndex(COLUMN_NAME));
                    item.InputType = c.getString(c.getColumnIndex(COLUMN_TYPE));
                    item.RegEx = c.getString(c.getColumnIndex(COLUMN_REG_EX));
                }
            }
            c.close();
        }
        db.close();
        return item;
    }



    /**
     * Every row is returned in no guaranteed order; an empty table gives an empty list.
     */
    public ArrayList<ProductInput> getAllItems(){
        ArrayList<ProductInput> items = new ArrayList<ProductInput>();

        SQLiteDatabase db = getReadableDatabase();
        String query =  "SELECT * FROM product_input_list " +
                        "WHERE 1 ";
        Cursor c = db.rawQuery(query, null);
        if (c != null ) {
            if  (c.moveToFirst()) {
                while (c.isAfterLast() == false) {//loop through them here...
                    String id = c.getString(c.getColumnIndex("_id"));
                    if(id!=null){
                        ProductInput item = new ProductInput();
                        item._recordID = c.getLong(c.getColumnIndex("_id"));
                        item.ID = c.getLong(c.getColumnIndex(COLUMN_ID));
                        item.RawName = c.getString(c.getColumnIndex(COLUMN_NAME));
                        item.InputType = c.getString(c.getColumnIndex(COLUMN_TYPE));
                        item.RegEx = c.getString(c.getColumnIndex(COLUMN_REG_EX));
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
     * _id is the rowid alias copied into _recordID. resource_key and name are both UNIQUE, so
     * either one can trigger the conflict branch in SyncFromJSON.
     */
    public static String GetCreateQuery(){
        return  "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COLUMN_ID + " INTEGER UNIQUE, " +
                " " + COLUMN_NAME + " TEXT UNIQUE, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_REG_EX + " TEXT, "+
                "created INTEGER, " +
                "modified INTEGER " +
                ");";
    }

    /**
     * Returns null: no extra index statement for this table.
     */
    public static String GetCreateIndexes(){
        return null;
    }

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static String GetDropQuery(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }
}
