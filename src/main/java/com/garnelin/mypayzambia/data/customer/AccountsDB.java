/*
 * Caches a customer's accounts in the local SQLite table "accounts" so screens can read them
 * without a network call. BuildFromJSON writes rows from a JSON array as an upsert: it tries an
 * insert first and falls back to an update when a UNIQUE column clashes. getAccount,
 * getAccountList and getAccountListExceptFor map rows back into Account objects. NeedsResync
 * decides from the row count and last-modified time whether a refresh is due. Every method that
 * touches the database opens its own handle and closes it before returning, so no connection is
 * shared between calls.
 */
package com.garnelin.mypayzambia.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.BaseUserDB;
import com.garnelin.mypayzambia.models.Account;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database to Store Accounts Info
 */
public class AccountsDB extends BaseUserDB {

    /**
     * These column names are used both by GetCreateQuery and by every query and write here, so
     * renaming one changes the schema and all the SQL together; a table that already exists keeps
     * its old column names until it is dropped and recreated.
     */
    private static final String TABLE_NAME = "accounts";
    private static final String COLUMN_ACTIVE = "is_active";
    private static final String COLUMN_CURRENCY = "currency";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DESCRIPTION = "acc_description";
    private static final String COLUMN_PRIMARY_CLI = "primary_cli";

    /**
     * Balances arrive as JSON longs and are stored as whole numbers, with no scaling or conversion
     * in this class.
     */
    private static final String COLUMN_MATH_BALANCE = "acc_balance";
    private static final String COLUMN_PENDING_BALANCE = "acc_pending";

    /**
     * The iwan column holds the JSON "AccountRef" and account_ref holds "AccountRefShort"; both
     * are UNIQUE in the schema, which is what BuildFromJSON's conflict path depends on.
     */
    public static final String COLUMN_ACCOUNT_REF = "account_ref";
    public static final String COLUMN_ACCOUNT_IWAN ="iwan";


    public AccountsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    /**
     * Returns true when the customer has no rows, otherwise true when the table's last-modified
     * time is older than a cutoff of now minus 20 seconds in epoch milliseconds; for example, data
     * written 25,000 ms ago falls before a cutoff 20,000 ms ago and triggers a resync, while data
     * written 5,000 ms ago does not.
     */
    @Override
    public boolean NeedsResync(Long CustomerID) {
        if(getRowCount(CustomerID)==0){
            //no rows yet
            return true;
        }
        //If more than 20 seconds old, sync
        Long TwentySecondsAgo;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND,-20);
        TwentySecondsAgo = cal.getTimeInMillis();
        return (GetLastModifiedDate() < TwentySecondsAgo);
    }

    /**
     * For each element it builds a full row and inserts it; when a UNIQUE clash makes the insert
     * fail, it updates the existing row matched by account_id instead. A JSONException from a
     * missing or mistyped key ends the loop at that element, and the elements already written stay
     * written because no transaction wraps the loop.
     */
    public void BuildFromJSON(JSONArray accounts_json_array) {

        SQLiteDatabase db = getWritableDatabase();
        //Loop through and insert each record
        try {
            for (int i = 0; i < accounts_json_array.length(); i++) {
                JSONObject account_json = accounts_json_array.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("account_id", account_json.getLong("ID"));
                values.put("customer_id", account_json.getLong("CustomerID"));
                values.put(COLUMN_ACCOUNT_IWAN, account_json.getString("AccountRef"));
                values.put(COLUMN_ACCOUNT_REF, account_json.getString("AccountRefShort"));
                values.put(COLUMN_CURRENCY, account_json.getString("Currency"));
                values.put(COLUMN_TYPE, account_json.getString("Type"));
                values.put(COLUMN_DESCRIPTION, account_json.getString("Description"));
                values.put(COLUMN_PRIMARY_CLI, account_json.getString("PrimaryCLI"));

                // ContentValues stores the boolean as the integer 1 or 0, which is why the readers
                // test is_active == 1.
                values.put(COLUMN_ACTIVE, account_json.getBoolean("Active"));
                values.put(COLUMN_MATH_BALANCE, account_json.getLong("MathBalance"));
                values.put(COLUMN_PENDING_BALANCE, account_json.getLong("PendingBalance"));

                // Both timestamps are set to now, but created is removed again on the update path,
                // so an existing row keeps its first creation time while modified is refreshed.
                values.put("created", System.currentTimeMillis());
                values.put("modified", System.currentTimeMillis());

                // CONFLICT_IGNORE makes the insert return -1 rather than throw when account_id,
                // iwan or account_ref is already present, and that return value selects the update
                // branch below.
                long res = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (res == -1) {
                    //the row exists, simply update
                    values.remove("account_id");
                    values.remove(COLUMN_ACCOUNT_IWAN);
                    values.remove(COLUMN_ACCOUNT_REF);
                    values.remove("created");
                    // After this call res holds the number of rows updated, not a row id, so the
                    // UPDATE log shows a count such as 1.
                    res = db.update(TABLE_NAME, values, "account_id" + "=" +  account_json.getLong("ID") , null);
                    Log.i("DB", "UPDATE " + TABLE_NAME + " ID: " + res);
                } else {
                    Log.i("DB", "INSERT " + TABLE_NAME + " ID: " + res);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is also reached after a JSONException, because the catch only prints the trace and
        // does not rethrow.
        db.close();

    }

    /**
     * Returns a new Account in every case; when no row matches, the object is left unfilled, so
     * callers cannot detect a miss by checking for null. is_active is not filtered here, so
     * inactive accounts can still be fetched by id.
     */
    public Account getAccount(Long customerID, Long account_id){

        Account modelobj = new Account();
        SQLiteDatabase db = getReadableDatabase();

        // The ids are formatted straight into the SQL text; for example, customerID 7 and
        // account_id 42 give "SELECT * FROM accounts WHERE 1 AND customer_id = 7 AND account_id =
        // 42 ORDER BY type ASC LIMIT 1;". A null id formats as "null", and "= null" matches no row
        // in SQL. The leading "WHERE 1" lets each condition start with AND.
        String selectQuery = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = %5$s ORDER BY %6$s ASC LIMIT 1;",
                TABLE_NAME,"customer_id",customerID,"account_id",account_id,COLUMN_TYPE);
        Log.i("DB",selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex("_id")) != null) {
                modelobj._recordID = cursor.getLong(cursor.getColumnIndex("_id"));
                modelobj.AccountID = cursor.getLong(cursor.getColumnIndex("account_id"));
                modelobj.CustomerID = cursor.getLong(cursor.getColumnIndex("customer_id"));
                modelobj.IWAN = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_IWAN));
                modelobj.AccountReference = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_REF));
                modelobj.Currency = cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY));
                modelobj.Type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                modelobj.Description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                modelobj.PrimaryCLI = cursor.getString(cursor.getColumnIndex(COLUMN_PRIMARY_CLI));

                // is_active was stored as 1 or 0, so any other value reads as inactive.
                modelobj.Active = (cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVE)) == 1);
                modelobj.Balance = cursor.getLong(cursor.getColumnIndex(COLUMN_MATH_BALANCE));
                modelobj.PendingBalance = cursor.getLong(cursor.getColumnIndex(COLUMN_PENDING_BALANCE));
            }
        }
        if (cursor != null) cursor.close();

        db.close();
        return modelobj;

    }

    /**
     * Lists only the customer's active accounts, sorted by the short reference as text in
     * ascending order. It returns an empty list, never null, when nothing matches.
     */
    public ArrayList<Account> getAccountList(Long CustomerID) {

        ArrayList<Account> modelList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = 1 ORDER BY %5$s ASC;",TABLE_NAME,"customer_id",CustomerID,COLUMN_ACTIVE,COLUMN_ACCOUNT_REF);
        Log.i("DB",selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            // The do/while runs only after moveToFirst succeeds, so an empty result adds nothing
            // to the list.
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(cursor.getColumnIndex("_id")) != null) {
                        Account modelobj = new Account();
                        modelobj._recordID = cursor.getLong(cursor.getColumnIndex("_id"));
                        modelobj.AccountID = cursor.getLong(cursor.getColumnIndex("account_id"));
                        modelobj.CustomerID = cursor.getLong(cursor.getColumnIndex("customer_id"));
                        modelobj.IWAN = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_IWAN));
                        modelobj.AccountReference = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_REF));
                        modelobj.Currency = cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY));
                        modelobj.Type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                        modelobj.Description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                        modelobj.PrimaryCLI = cursor.getString(cursor.getColumnIndex(COLUMN_PRIMARY_CLI));

                        modelobj.Active = (cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVE)) == 1);
                        modelobj.Balance = cursor.getLong(cursor.getColumnIndex(COLUMN_MATH_BALANCE));
                        modelobj.PendingBalance = cursor.getLong(cursor.getColumnIndex(COLUMN_PENDING_BALANCE));

                        modelList.add(modelobj);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        db.close();
        return modelList;
    }

    /**
     * Works the same way as getAccountList but also drops one account; for example, customer 7
     * with account_id 42 returns 7's other active accounts, which suits choosing a counterpart
     * account distinct from the current one.
     */
    public ArrayList<Account> getAccountListExceptFor(Long CustomerID, Long account_id) {

        ArrayList<Account> modelList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s != %5$s AND %6$s = 1 ORDER BY %7$s ASC;",
                TABLE_NAME,"customer_id",CustomerID,"account_id",account_id,COLUMN_ACTIVE,COLUMN_ACCOUNT_REF);
        Log.i("DB",selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("_id")) != null) {
                    Account modelobj = new Account();
                    modelobj._recordID = cursor.getLong(cursor.getColumnIndex("_id"));
                    modelobj.AccountID = cursor.getLong(cursor.getColumnIndex("account_id"));
                    modelobj.CustomerID = cursor.getLong(cursor.getColumnIndex("customer_id"));
                    modelobj.IWAN = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_IWAN));
                    modelobj.AccountReference = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_REF));
                    modelobj.Currency = cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY));
                    modelobj.Type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    modelobj.Description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
                    modelobj.PrimaryCLI = cursor.getString(cursor.getColumnIndex(COLUMN_PRIMARY_CLI));

                    modelobj.Active = (cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVE)) == 1);
                    modelobj.Balance = cursor.getLong(cursor.getColumnIndex(COLUMN_MATH_BALANCE));
                    modelobj.PendingBalance = cursor.getLong(cursor.getColumnIndex(COLUMN_PENDING_BALANCE));
                    modelList.add(modelobj);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        db.close();
        return modelList;
    }

    /**
     * SQLite gives UNSIGNED BIG INT and TINYINT integer affinity, so these columns hold ordinary
     * signed integers. The UNIQUE constraints on account_id, iwan and account_ref are what make
     * BuildFromJSON's insert fall back to an update.
     */
    public static String GetCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "account_id UNSIGNED BIG INT UNIQUE, " +
                "customer_id UNSIGNED BIG INT, " +
                COLUMN_ACCOUNT_IWAN + " TEXT UNIQUE,  " +
                COLUMN_ACCOUNT_REF + " TEXT UNIQUE, " +
                COLUMN_CURRENCY + " TEXT, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_DESCRIPTION + " TEXT, " +
                COLUMN_PRIMARY_CLI + " TEXT, " +
                COLUMN_ACTIVE + " TINYINT, " +
                COLUMN_MATH_BALANCE + " UNSIGNED BIG INT, " +
                COLUMN_PENDING_BALANCE + " UNSIGNED BIG INT, " +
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
