/*
 * Mirrors the server's transaction history into the local SQLite table "transactions" and reads it
 * back as TransactionHistory objects. BuildFromJSON is the write path. Each JSON object becomes
 * one row, inserted when its server ID is new and updated in place when that ID is already stored,
 * with its two time strings parsed into epoch milliseconds on the way. The readers fetch one row
 * by local row id, all rows of a customer ordered by transaction time, or one account's rows
 * within a number of days, newest first. The NeedsResync overloads check the row count and the
 * newest modified stamp against a four day window to tell callers when to fetch again. Every
 * method opens its own database handle and closes it before returning.
 */
package com.garnelin.mypayzambia.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.BaseUserDB;
import com.garnelin.mypayzambia.models.TransactionHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row carries two keys: the local _ID that getTransaction looks up, and the server ID kept in
 * COLUMN_ID, which is UNIQUE and drives the insert-or-update in BuildFromJSON.
 */
public class TransactionsDB extends BaseUserDB {

    private static final String TABLE_NAME = "transactions";

    private static final String COLUMN_ID = "ID";

    private static final String COLUMN_ACCOUNT_ID = "account_id";

    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DIRECTION = "direction";

    private static final String COLUMN_TX_REF = "tx_reference";
    private static final String COLUMN_PARENT_REF = "parent_reference";
    private static final String COLUMN_EXT_REF = "ext_reference";

    private static final String COLUMN_STATUS = "status";

    private static final String COLUMN_FROM_CURRENCY = "from_currency";
    private static final String COLUMN_FROM_BALANCE = "from_amount";
    private static final String COLUMN_TO_CURRENCY = "to_currency";
    private static final String COLUMN_TO_BALANCE = "to_balance";
    private static final String COLUMN_EXCHANGE_RATE = "exchange_rate";
    private static final String COLUMN_HAS_EXCHANGE = "has_exchange";

    private static final String COLUMN_PRODUCT_IDENTIFIER = "product_id";
    private static final String COLUMN_PRODUCT_DESCRIPTION= "product_description";
    private static final String COLUMN_TRANSACTION_TIME = "tx_time";
    private static final String COLUMN_TRANSACTION_CREATED = "tx_created";

    /**
     * Both formats are built once in the constructor and reused for every parse in BuildFromJSON.
     */
    private SimpleDateFormat txTimeFormat, crTimeFormat;

    public TransactionsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
        // The 'T' and 'Z' are matched as literal characters. The trailing Z marks UTC, so the
        // time is parsed in UTC, as APIManager does for the login expiry.
        txTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.getDefault());
        txTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // No time zone is set on this format, so Created strings are read in the device's default
        // zone, unlike tx_time, which is read as UTC.
        crTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    }

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    @Override
    public boolean NeedsResync(Long customerID) {
        // The base class counts this customer's rows; zero rows forces a resync before any date
        // check.
        long count = getRowCount(customerID);

        if(count == 0){
            return true;
        }

        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus four calendar days: at noon it is noon four days earlier, and a
        // newest modified stamp from before then returns true.
        cal.add(Calendar.DATE, -4); // Resync after X Days
        Long cutoff = cal.getTimeInMillis();

        long last_updated  = GetLastModifiedDate();

        return !(last_updated >= cutoff);
    }

    /**
     * The row count covers the whole customer, but the freshness date covers only this account. If
     * the customer has rows on account 1 and none on account 2, asking for account 2 passes the
     * count check, GetLastModifiedDate then returns 0, which is below any cutoff, and the result
     * is true.
     */
    public boolean NeedsResync(Long customerID, Long accountID) {
        long count = getRowCount(customerID);

        if(count == 0){
            return true;
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -4); // Resync after X Days
        Long cutoff = cal.getTimeInMillis();

        long last_updated  = GetLastModifiedDate(customerID, accountID);

        return !(last_updated >= cutoff);
    }

    /**
     * Returns the newest modified stamp among one customer's rows for one account. MAX over no
     * matching rows still yields one row holding NULL, which the SQLite cursor reads as 0, so an
     * account with no rows reports 0.
     */
    public Long GetLastModifiedDate (Long customerID, Long accountID) {
        Long modified = 0L;

        SQLiteDatabase db = getReadableDatabase();
        // Both ids are written into the SQL text; a null id gives "= null", which matches no row
        // and also leads to 0.
        String query_string = "SELECT MAX(" + "modified" + ") as MaxTime FROM "+ GetTableName() + " WHERE 1 AND " + "customer_id" + " = " + customerID + " AND " + COLUMN_ACCOUNT_ID + " = " + accountID;
        Log.d("DB", "get: " + query_string);
        Cursor cursor = db.rawQuery(query_string, null);

        if (cursor != null && cursor.moveToFirst()) {
            modified = cursor.getLong(cursor.getColumnIndex("MaxTime"));

            cursor.close();
        }

        db.close();
        return modified;
    }

    /**
     * Returns null, so no index statement is supplied; SQLite still builds its own index for the
     * UNIQUE ID column.
     */
    public static String GetCreateIndexes (){
        return null;
    }

    /**
     * Amount columns hold whole numbers taken with getLong, and has_exchange stores the boolean as
     * 1 or 0. tx_time, tx_created, created and modified hold epoch milliseconds. The UNIQUE on ID
     * is what makes a repeated server ID fail the insert in BuildFromJSON.
     */
    public static String GetCreateQuery (){
        return "CREATE TABLE " + TABLE_NAME + "(" +
                  BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+
                "," + COLUMN_ID + " UNSIGNED BIG INT UNIQUE"+
                ", " + "customer_id" + " UNSIGNED BIG INT" +
                ", " + COLUMN_ACCOUNT_ID + " UNSIGNED BIG INT" +

                ", " + COLUMN_TYPE + " TEXT" +
                ", " + COLUMN_DIRECTION + " TEXT" +

                ", " + COLUMN_TX_REF + " TEXT" +
                ", " + COLUMN_PARENT_REF + " TEXT" +
                ", " + COLUMN_EXT_REF + " TEXT" +

                ", " + COLUMN_STATUS + " TEXT" +

                ", " + COLUMN_FROM_CURRENCY + " TEXT" +
                ", " + COLUMN_FROM_BALANCE + " UNSIGNED BIG INT" +

                ", " + COLUMN_TO_CURRENCY + " TEXT" +
                ", " + COLUMN_TO_BALANCE + " UNSIGNED BIG INT" +

                ", " + COLUMN_HAS_EXCHANGE + " TINYINT" +
                ", " + COLUMN_EXCHANGE_RATE + " DECIMAL(10,5)" +

                ", " + COLUMN_PRODUCT_IDENTIFIER + " TEXT" +
                ", " + COLUMN_PRODUCT_DESCRIPTION + " TEXT" +
                ", " + COLUMN_TRANSACTION_TIME + " INTEGER" +
                ", " + COLUMN_TRANSACTION_CREATED + " INTEGER" +

                ", " + "created" + " INTEGER" +
                ", " + "modified" + " INTEGER" +
                " );";
    }

    public static String GetDropQuery (){
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Writes each transaction object into the table, keyed by its server ID, through one writable
     * handle with no wrapping transaction. The typed JSON getters throw JSONException for a
     * missing key or a wrong type, which ends the whole loop. Rows before the bad element stay
     * written, those after it are skipped, and the handle is still closed afterwards. A null array
     * throws NullPointerException at the first length() call.
     */
    public void BuildFromJSON (JSONArray transactions) {

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            JSONObject transaction_json;
            for (int i = 0; i < transactions.length(); i++) {
                transaction_json = transactions.getJSONObject(i);
                ContentValues values = new ContentValues();

                values.put(COLUMN_ID, transaction_json.getLong("ID"));
                values.put(COLUMN_ACCOUNT_ID, transaction_json.getLong("AccountID"));
                values.put("customer_id", transaction_json.getLong("CustomerID"));

                values.put(COLUMN_TYPE, transaction_json.getString("Type"));
                values.put(COLUMN_DIRECTION, transaction_json.getString("Direction"));

                values.put(COLUMN_TX_REF, transaction_json.getString("TransactionRef"));
                values.put(COLUMN_PARENT_REF, transaction_json.getString("ParentRef"));
                values.put(COLUMN_EXT_REF, transaction_json.getString("ExternalRef"));

                values.put(COLUMN_STATUS, transaction_json.getString("Status"));

                values.put(COLUMN_FROM_CURRENCY, transaction_json.getString("FromCurrency"));
                values.put(COLUMN_FROM_BALANCE, transaction_json.getLong("FromMathBalance"));

                values.put(COLUMN_TO_CURRENCY, transaction_json.getString("ToCurrency"));
                values.put(COLUMN_TO_BALANCE, transaction_json.getLong("ToMathBalance"));

                // ContentValues keeps the Boolean, and SQLite binds it as 1 for true and 0 for
                // false.
                values.put(COLUMN_HAS_EXCHANGE, transaction_json.getBoolean("HasExchange"));
                values.put(COLUMN_EXCHANGE_RATE, transaction_json.getDouble("ExchangeRate"));

                values.put(COLUMN_PRODUCT_IDENTIFIER, transaction_json.getString("Identifier"));
                values.put(COLUMN_PRODUCT_DESCRIPTION, transaction_json.getString("TxDescription"));

                String txTime  = transaction_json.getString("TransactionTime");
                // The sentinel string and any text the pattern cannot parse both leave tx_time out
                // of the values. On insert the column is then NULL. On the update path the stored
                // tx_time is kept, because update only touches the columns present.
                if(!txTime.contentEquals("0000-00-00T00:00:00")){
                    try {
                        // Pattern letter S reads the digits after the dot as a count of
                        // milliseconds, so ".5" adds 5 ms and ".123" adds 123 ms.
                        values.put(COLUMN_TRANSACTION_TIME, txTimeFormat.parse(txTime).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        //if the date is invalid it is just ignored
                    }
                }

                String txCreated = transaction_json.getString("Created");
                // This sentinel has a space between date and time, while crTimeFormat needs a
                // literal T there, so any other space-separated value fails to parse and is
                // dropped like an invalid one.
                if(!txCreated.contentEquals("0000-00-00 00:00:00")){
                    try {
                        values.put(COLUMN_TRANSACTION_CREATED, crTimeFormat.parse(txCreated).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        //if the date is invalid it is just ignored
                    }
                }

                // created and modified are local write times, not server times; modified is the
                // column the two-argument GetLastModifiedDate takes its MAX from.
                values.put("created", System.currentTimeMillis());
                values.put("modified", System.currentTimeMillis());

                // CONFLICT_IGNORE turns a duplicate server ID into a skipped insert that returns
                // -1. Other insert errors also return -1 and go down the update path too.
                long insert =  db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                if(insert == -1){
                    // ID is the match key, so it is left out of the SET list. Dropping created
                    // keeps the first insert time, while modified and every other field take the
                    // new values, including the customer and account ids.
                    values.remove(COLUMN_ID);
                    values.remove("created");
                    // update returns the number of rows changed, 1 when the server ID was found,
                    // and that count is what the log line prints.
                    int updated = db.update(TABLE_NAME, values, COLUMN_ID + "="+transaction_json.getLong("ID"), null);
                    Log.i("DB", "UPDATE transactions ID: " + updated);
                }else{
                    Log.i("DB", "INSERT transactions ID: " +insert);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
    }

    /**
     * Looks up one row by the local _ID, not the server ID. When nothing matches, including for a
     * null transactionID, the freshly built TransactionHistory comes back with its default values
     * instead of null.
     */
    public TransactionHistory getTransaction (Long transactionID) {
        TransactionHistory rawout = new TransactionHistory();
        SQLiteDatabase db = getReadableDatabase();
        String query_string = "SELECT * FROM "+ TABLE_NAME + " WHERE 1 AND " + BaseColumns._ID + "=" + transactionID + " LIMIT 1 ;";
        Log.i("DB", "get: " + query_string);
        Cursor cursor = db.rawQuery(query_string, null);

        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) != null) {

                rawout.setRecordID(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

                rawout.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                rawout.setAccountID(cursor.getLong(cursor.getColumnIndex(COLUMN_ACCOUNT_ID)));
                rawout.setCustomerID(cursor.getLong(cursor.getColumnIndex("customer_id")));
                rawout.setName(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_IDENTIFIER)));

                rawout.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
                rawout.setDirection(cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTION)));

                rawout.setTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_TX_REF)));
                rawout.setParentTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_PARENT_REF)));
                rawout.setExternalTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_EXT_REF)));

                rawout.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));

                rawout.setToCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_TO_CURRENCY)));
                rawout.setFromCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_FROM_CURRENCY)));
                rawout.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_DESCRIPTION)));

                rawout.setToAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_TO_BALANCE)));
                rawout.setFromAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_FROM_BALANCE)));

                rawout.setExchangeRate(cursor.getDouble(cursor.getColumnIndex(COLUMN_EXCHANGE_RATE)));

                // A NULL tx_time or tx_created reads back as 0 here, so the Date is the epoch
                // start rather than null.
                rawout.setTransactionDate(
                        new Date(
                            cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_TIME))
                        )
                );
                rawout.setCreatedDate(
                        new Date(
                                cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_CREATED))
                        )
                );
            }
        }
        if (cursor != null) cursor.close();
        db.close();

        return rawout;
    }

    /**
     * Returns all of one customer's rows across accounts, sorted by tx_time ascending. SQLite
     * sorts NULL first, so transactions whose time was not parsed lead the list.
     */
    public ArrayList<TransactionHistory> getTransactionsList(Long customerID) {
        ArrayList<TransactionHistory> rawlist = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String query_string = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s ORDER BY %4$s ASC;";
        String query = String.format(query_string,
                                        TABLE_NAME,
                                        "customer_id",
                                        customerID,
                                        COLUMN_TRANSACTION_TIME
                                    );
        Log.i("DB", query);
        Cursor cursor =
                db.rawQuery(
                            query,
                            null
                            );

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) != null) {
                    TransactionHistory rawout = new TransactionHistory();

                    rawout.setRecordID(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

                    rawout.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                    rawout.setAccountID(cursor.getLong(cursor.getColumnIndex(COLUMN_ACCOUNT_ID)));
                    rawout.setCustomerID(cursor.getLong(cursor.getColumnIndex("customer_id")));
                    rawout.setName(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_IDENTIFIER)));

                    rawout.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
                    rawout.setDirection(cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTION)));

                    rawout.setTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_TX_REF)));
                    rawout.setParentTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_PARENT_REF)));
                    rawout.setExternalTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_EXT_REF)));

                    rawout.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));

                    rawout.setToCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_TO_CURRENCY)));
                    rawout.setFromCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_FROM_CURRENCY)));
                    rawout.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_DESCRIPTION)));

                    rawout.setToAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_TO_BALANCE)));
                    rawout.setFromAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_FROM_BALANCE)));

                    rawout.setExchangeRate(cursor.getDouble(cursor.getColumnIndex(COLUMN_EXCHANGE_RATE)));

                    rawout.setTransactionDate(
                            new Date(
                                    cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_TIME))
                            )
                    );
                    rawout.setCreatedDate(
                            new Date(
                                    cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_CREATED))
                            )
                    );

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
     * Returns one account's rows whose tx_time is at or after the cutoff, newest first; the sixth
     * argument names tx_time both in the filter and in ORDER BY.
     */
    public ArrayList<TransactionHistory> getTransactionsListByAccount(Long customerID, Long accountID, int days ) {
        ArrayList<TransactionHistory> rawlist = new ArrayList<>();

        // Calendar.getInstance uses the device's zone, so the day step follows local calendar
        // days. With days 0 the cutoff is the current moment, and a negative value moves it into
        // the future.
        Calendar cutoff = Calendar.getInstance();
        // A days value of 30 sets the cutoff to now minus 30 days, and rows with
        // a NULL tx_time never pass the >= test.
        cutoff.add(Calendar.DATE, -1 * days); // limit query to the last x days
        Log.w("After", "time " + cutoff.getTimeInMillis());

        SQLiteDatabase db = getReadableDatabase();
            // Long values format with %s through toString, so the ids and the cutoff enter the SQL
            // as plain decimal numbers.
            String query_string = "SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = %5$s AND %6$s >= %7$s ORDER BY %6$s DESC";
            String query = String.format(query_string,
                                            TABLE_NAME,
                                            "customer_id",
                                            customerID,
                                            COLUMN_ACCOUNT_ID,
                                            accountID,
                                            COLUMN_TRANSACTION_TIME,
                                            cutoff.getTimeInMillis()
                                        );
            Log.i("DB", query);
                Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) != null) {
                    TransactionHistory rawout = new TransactionHistory();

                    rawout.setRecordID(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

                    rawout.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                    rawout.setAccountID(cursor.getLong(cursor.getColumnIndex(COLUMN_ACCOUNT_ID)));
                    rawout.setCustomerID(cursor.getLong(cursor.getColumnIndex("customer_id")));
                    rawout.setName(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_IDENTIFIER)));

                    rawout.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
                    rawout.setDirection(cursor.getString(cursor.getColumnIndex(COLUMN_DIRECTION)));

                    rawout.setTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_TX_REF)));
                    rawout.setParentTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_PARENT_REF)));
                    rawout.setExternalTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_EXT_REF)));

                    rawout.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));

                    rawout.setToCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_TO_CURRENCY)));
                    rawout.setToAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_TO_BALANCE)));

                    rawout.setFromCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_FROM_CURRENCY)));
                    rawout.setFromAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_FROM_BALANCE)));
                    rawout.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_DESCRIPTION)));

                    rawout.setExchangeRate(cursor.getDouble(cursor.getColumnIndex(COLUMN_EXCHANGE_RATE)));

                    rawout.setTransactionDate(
                            new Date(
                                    cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_TIME))
                            )
                    );
                    rawout.setCreatedDate(
                            new Date(
                                    cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_CREATED))
                            )
                    );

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
