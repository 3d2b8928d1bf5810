/*
 * Keeps each customer's saved inputs in the SQLite table "saved", one row per customer and name,
 * on top of the database helper from BaseUserDB. addItem tries an insert and, when that customer
 * and name pair is already stored, updates the existing row instead. The two readers return the
 * customer's rows sorted by name, one of them narrowed to a single type. NeedsResync tells callers
 * whether the local copy is empty or older than a 20 second window. Every method opens the
 * database itself and closes it before returning.
 */
package com.garnelin.mypayzambia.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.BaseUserDB;
import com.garnelin.mypayzambia.models.SavedInput;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Local store of a customer's saved inputs. Rows are written only through addItem, which inserts
 * or else updates the customer's row with the same name.
 */
public class SavedInfoDB extends BaseUserDB {

    /**
     * Table name shared by the create, drop and query strings, and returned by GetTableName for
     * the base class.
     */
    private static final String TABLE_NAME = "saved";

    // SavedInput Table Columns names
    private static final String COLUMN_IDENTITY = "name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DESCRIPTION = "acc_description";
    private static final String COLUMN_VALUE = "primary_cli";

    public SavedInfoDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    @Override
    public boolean NeedsResync(Long customerID) {
        // Zero rows for this customer means a resync, whatever the last change time is.
        long count = getRowCount(customerID);

        if(count == 0){
            return true;
        }

        Calendar cal = Calendar.getInstance();
        // The window is 20 seconds, so cutoff holds now minus 20 seconds. At
        // 12:00:30 the cutoff is 12:00:10, and a last change at 12:00:05 means a resync.
        cal.add(Calendar.SECOND, -20); // Resync after X Time
        Long cutoff = cal.getTimeInMillis();

        long last_updated  = GetLastModifiedDate();

        // True only when the last change is older than the cutoff; a change exactly at the cutoff
        // still counts as fresh.
        return !(last_updated >= cutoff);
    }

    /**
     * Returns null, so no index statement is supplied; SQLite still builds its own index for the
     * UNIQUE pair.
     */
    public static String GetCreateIndexes (){
        return null;
    }

    public static String GetCreateQuery (){
        // customer_id and name are UNIQUE together: one row per name for each customer.
        return "CREATE TABLE " + TABLE_NAME + "(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+
                "," + "customer_id" + " UNSIGNED BIG INT"+
                ", " + COLUMN_IDENTITY + " TEXT"+
                ",  " + COLUMN_TYPE + " TEXT" +
                ", " + COLUMN_DESCRIPTION + " TEXT" +
                ", " + COLUMN_VALUE + " TEXT" +
                ", " + "created" + " INTEGER" +
                ", " + "modified" + " INTEGER" +
                ", UNIQUE(customer_id, " + COLUMN_IDENTITY + ")" +
                " );";
    }

    public static String GetDropQuery (){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Upserts one saved input keyed by customer and name. A null Identity never collides, because
     * SQLite treats NULLs as distinct in a UNIQUE constraint, so each such call adds a new row.
     */
    public void addItem (SavedInput newItem) {

        ContentValues values = new ContentValues();

        values.put("customer_id",  newItem.CustomerID);
        values.put(COLUMN_IDENTITY, newItem.Identity);
        values.put(COLUMN_TYPE, newItem.Type);

        values.put(COLUMN_DESCRIPTION, newItem.Description);
        values.put(COLUMN_VALUE, newItem.Value);

        values.put("created", System.currentTimeMillis());
        values.put("modified", System.currentTimeMillis());

        SQLiteDatabase db = this.getWritableDatabase();
        // With CONFLICT_IGNORE, -1 comes back when the customer and name pair already exists, and
        // also on other insert errors, which then go down the update path too.
        long insert =  db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
// need to use update if insert created a conflict
        if(insert == -1){
            // The customer and the name are the match key for the update, so the name is not
            // rewritten. Dropping created keeps the first insert time, while modified is refreshed.
            values.remove(COLUMN_IDENTITY);
            values.remove("created");
            // Rows are matched on the same pair the UNIQUE constraint uses, so at most one row
            // changes.
            db.update(TABLE_NAME, values, "customer_id=? AND " + COLUMN_IDENTITY+"=?", new String[]{String.valueOf(newItem.CustomerID), String.valueOf(newItem.Identity)});
        }else{
            Log.d(TABLE_NAME, "INSERT ID: " +insert);
        }
        db.close();
    }

    /**
     * Returns every row of the customer sorted by name ascending, or an empty list. customerID is
     * written into the SQL text, so a null value gives "customer_id = null", which SQL never
     * treats as true, and the list comes back empty.
     */
    public ArrayList<SavedInput> getAllCustomerItems (Long customerID) {
        ArrayList<SavedInput> rawlist = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // "WHERE 1" is always true, so each real condition can be joined with AND.
        String query_string = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s ORDER BY %4$s ASC;";
        Cursor cursor =
                db.rawQuery(String.format(query_string,
                        TABLE_NAME,
                        "customer_id",
                        customerID,
                        COLUMN_IDENTITY), null);



        // moveToFirst is false on an empty result, which skips the loop and leaves the list empty.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) != null) {
                    SavedInput rawout = new SavedInput();

                    rawout.setRecordID(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                    rawout.CustomerID  = cursor.getLong(cursor.getColumnIndex("customer_id"));
                    rawout.Identity  = cursor.getString(cursor.getColumnIndex(COLUMN_IDENTITY));
                    rawout.Type  = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    rawout.Description  = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                    rawout.Value  = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));

                    rawlist.add(rawout);
                }
                cursor.moveToNext();

            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return rawlist;
    }

    /**
     * Same read as getAllCustomerItems, with the type passed as a bound parameter rather than
     * written into the SQL text. Android rejects a null bind value, so a null type throws instead
     * of returning an empty list.
     */
    public ArrayList<SavedInput> getAllCustomerItemsByType (Long customerID, String type) {
        ArrayList<SavedInput> rawlist = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String query_string = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = ? ORDER BY %5$s ASC;";
        Cursor cursor =
                db.rawQuery(String.format(query_string,
                        TABLE_NAME,
                        "customer_id",
                        customerID,
                        COLUMN_TYPE,
                        COLUMN_IDENTITY), new String[]{type});

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) != null) {
                    SavedInput rawout = new SavedInput();

                    rawout.setRecordID(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                    rawout.CustomerID  = cursor.getLong(cursor.getColumnIndex("customer_id"));
                    rawout.Identity  = cursor.getString(cursor.getColumnIndex(COLUMN_IDENTITY));
                    rawout.Type  = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    rawout.Description  = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                    rawout.Value  = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));

                    rawlist.add(rawout);
                }
                cursor.moveToNext();

            }
        }
        if (cursor != null) cursor.close();
        db.close();
        return rawlist;
    }

}
