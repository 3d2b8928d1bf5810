/*
 * Keeps a local SQLite copy of a customer's vouchers and reads them back joined with the accounts
 * table. The static schema strings let the surrounding helper create or drop the table.
 * BuildFromJSON writes server records into it, inserting new rows and updating existing ones by
 * header id. NeedsResync uses the inherited row count and last-modified time to decide whether a
 * full reload is due. The three read methods share the same join and column-to-field mapping into
 * ExternalVoucher, and each opens and closes the database on its own.
 */
package com.garnelin.mypayzambia.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.BaseUserDB;
import com.garnelin.mypayzambia.models.ExternalVoucher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table helper for vouchers; column names are kept as constants so the create query, writes and
 * reads all use the same spelling.
 */
public class VouchersDB extends BaseUserDB {
    private static final String TABLE_NAME = "vouchers";

    private static final String COLUMN_HEADER_ID = "ext_header_id";
    private static final String COLUMN_TX_REF = "tx_reference";
    private static final String COLUMN_EXT_REF = "ext_reference";
    private static final String COLUMN_TRANSACTION_TIME = "tx_time";
    private static final String COLUMN_CURRENCY = "currency";
    private static final String COLUMN_AMOUNT = "amount";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_LAST_STATUS_DATE = "last_status_date";
    private static final String COLUMN_PRODUCT_CODE = "product_code";
    private static final String COLUMN_VOUCHER_CODE = "voucher_code";

    /**
     * Parses server timestamps with no zone field; since no time zone is set, they are read in the
     * device's default zone before being stored as epoch milliseconds.
     */
    private SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    /**
     * Returns null rather than a statement, so this table supplies no extra index SQL.
     */
    public static String GetCreateIndexes() {
        return null;
    }

    /**
     * The UNIQUE constraint on the header id is what makes BuildFromJSON's ignore-on-conflict
     * insert return -1 for a record already stored, which switches it to an update. Both time
     * columns and created/modified hold epoch milliseconds as INTEGER.
     */
    public static String GetCreateQuery() {
        return "CREATE TABLE "+ TABLE_NAME +"(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "" + COLUMN_HEADER_ID + " UNSIGNED BIG INT UNIQUE, " +
                "account_id UNSIGNED BIG INT, " +
                "customer_id UNSIGNED BIG INT, " +
                "" + COLUMN_PRODUCT_CODE + " TEXT, " +
                "" + COLUMN_TX_REF + " TEXT, " +
                "" + COLUMN_EXT_REF + " TEXT, " +
                "" + COLUMN_TRANSACTION_TIME + " INTEGER, " +
                "" + COLUMN_CURRENCY + " TEXT, " +
                "" + COLUMN_AMOUNT + " UNSIGNED BIG INT, " +
                "" + COLUMN_STATUS + " TEXT, " +
                "" + COLUMN_LAST_STATUS_DATE + " INTEGER, " +
                "" + COLUMN_VOUCHER_CODE + " TEXT, " +
                "created INTEGER, " +
                "modified INTEGER " +
                ");";
    }

    /**
     * IF EXISTS lets this run safely on a database where the table was never created.
     */
    public static String GetDropQuery() {
        return "DROP TABLE IF EXISTS "+ TABLE_NAME;
    }

    /**********************************************************************************************/

    public VouchersDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    /**********************************************************************************************/

    @Override
    public String GetTableName() {
        return TABLE_NAME;
    }

    /**********************************************************************************************/

    // this function is called to check whether it is necessary to fetch a complete resync data from server or not
    @Override
    public boolean NeedsResync(Long customerID) {
        // An empty table for this customer always forces a full resync, whatever the last-modified
        // time says.
        long rowCount = this.getRowCount(customerID);
        if(rowCount == 0) {
            return true;
        }

        // Cutoff is the current moment minus five calendar days; for example, if now is noon on
        // day 10, the cutoff is noon on day 5, and a last modification at noon on day 6 means no
        // resync.
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DATE, -5); // 5 days back
        long fiveDaysBefore = since.getTimeInMillis();

        // The inherited value is compared directly with a millisecond cutoff, so it must be in
        // epoch milliseconds; a value exactly at the cutoff still counts as recent.
        long lastModified = GetLastModifiedDate();
        if(lastModified >= fiveDaysBefore) {
            return false;
        }

        return true;
    }

    /**
     * Each array element is written on its own, with no surrounding transaction. A JSONException
     * from any required field skips that whole element, and the loop moves on. The method closes
     * the database when the loop ends.
     */
    public void BuildFromJSON(JSONArray jsonArray) {
        // get writable database instance
        SQLiteDatabase db = this.getWritableDatabase();

        // Holds the row id from the last insert attempt; -1 means the insert was ignored.
        long insertID = -1;
        for(int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                
                ContentValues contentValues = new ContentValues();
                // getLong throws if HeaderID is missing or not numeric, which sends this element
                // to the catch below before anything is written.
                contentValues.put(COLUMN_HEADER_ID, jsonObject.getLong("HeaderID"));
                contentValues.put("account_id", jsonObject.getLong("AccountID"));
                contentValues.put("customer_id", jsonObject.getLong("CustomerID"));
                contentValues.put(COLUMN_TX_REF, jsonObject.getString("TransactionRef"));
                contentValues.put(COLUMN_EXT_REF, jsonObject.getString("ExternalRef"));
                contentValues.put(COLUMN_PRODUCT_CODE, jsonObject.getString("ProductCode"));
                String stringTXTime = jsonObject.getString("TransactionTime");
                // The all-zero timestamp is skipped, so tx_time stays out of the values. On insert
                // the column is then null, and on update the stored time is left as it was.
                if(!stringTXTime.contentEquals("0000-00-00T00:00:00")) {
                    try {
                        contentValues.put(COLUMN_TRANSACTION_TIME, serverTimeFormat.parse(stringTXTime).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                contentValues.put(COLUMN_CURRENCY, jsonObject.getString("Currency"));
                contentValues.put(COLUMN_AMOUNT, jsonObject.getLong("Amount"));
                contentValues.put(COLUMN_STATUS, jsonObject.getString("Status"));

                String statusDate = jsonObject.getString("LastStatusDate");
                // A zero status date in the 'T' form is skipped like the transaction time. Any
                // other value that does not fit the pattern raises ParseException, which is only
                // printed, and last_status_date is not set.
                if(!statusDate.contentEquals("0000-00-00T00:00:00")) {
                    try {
                        contentValues.put(COLUMN_LAST_STATUS_DATE, serverTimeFormat.parse(statusDate).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                contentValues.put(COLUMN_VOUCHER_CODE, jsonObject.getString("VoucherCode"));

                // created and modified get the same current time for a new row; only modified
                // survives into the update path.
                contentValues.put("created", System.currentTimeMillis());
                contentValues.put("modified", System.currentTimeMillis());

                // CONFLICT_IGNORE makes the insert return -1 instead of throwing when the header
                // id already exists, and that -1 is what chooses the update path.
                insertID = db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                if(insertID == -1) {
                    // created is removed so that an update keeps the row's original creation time
                    // while refreshing every other supplied column.
                    contentValues.remove("created");
                    // Matches on the numeric header id concatenated into the clause; update
                    // returns the number of rows changed, and that count is what gets logged.
                    long update = db.update(TABLE_NAME, contentValues, COLUMN_HEADER_ID + "=" + jsonObject.getLong("HeaderID"), null);
                    Log.i("DB", "UPDATE " + TABLE_NAME + " ID: " + update);
                } else {
                    Log.i("DB", "INSERT " + TABLE_NAME + " ID: " + insertID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Closing here means a later call on this helper must obtain the database again.
        db.close();
    }

    /**********************************************************************************************/

    public ExternalVoucher getVoucher(Long recordID) {
        // Created up front, so a missing row yields an empty ExternalVoucher rather than null.
        ExternalVoucher voucherNote = new ExternalVoucher();

        SQLiteDatabase db = this.getReadableDatabase();

        // The inner JOIN drops any voucher whose account_id has no row in accounts, so such a
        // record cannot be fetched here even if its _id exists. A null recordID turns into
        // "_id=null", which matches nothing.
        String query = "SELECT T.*, A.account_ref, A.iwan" +
            " FROM " + TABLE_NAME + " T " +
            " JOIN accounts A ON T.account_id = A.account_id" +
            " WHERE 1" +
            " AND T._id=" + recordID +
            " LIMIT 1" +
            " ;";
        Log.i("DB", "get: " + query);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                // Reading _id as a string first only confirms the row has an id before the fields
                // are copied.
                String recordid = cursor.getString(cursor.getColumnIndex("_id"));
                if (recordid != null) {
                    voucherNote.setRecordID(cursor.getLong(cursor.getColumnIndex("_id")));
                    voucherNote.setHeaderID(cursor.getLong(cursor.getColumnIndex(COLUMN_HEADER_ID)));
                    voucherNote.setAccountID(cursor.getLong(cursor.getColumnIndex("account_id")));
                    voucherNote.setCustomerID(cursor.getLong(cursor.getColumnIndex("customer_id")));
                    voucherNote.setTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_TX_REF)));
                    voucherNote.setExternalTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_EXT_REF)));
                    // A null tx_time comes back from getLong as 0, so an unset transaction time
                    // becomes the epoch Date rather than null.
                    voucherNote.setTransactionDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_TIME))));
                    voucherNote.setCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY)));
                    voucherNote.setAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_AMOUNT)));
                    voucherNote.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
                    // A last_status_date left unset by BuildFromJSON becomes the epoch Date in the
                    // same way.
                    voucherNote.setLastStatusTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_STATUS_DATE))));
                    voucherNote.setProductCode(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_CODE)));
                    voucherNote.setVoucherCode(cursor.getString(cursor.getColumnIndex(COLUMN_VOUCHER_CODE)));

                    // iwan and account_ref come from the joined accounts row, not from the voucher
                    // table.
                    voucherNote.setLocalIWAN(cursor.getString(cursor.getColumnIndex("iwan")));
                    voucherNote.setLocalShortReference(cursor.getString(cursor.getColumnIndex("account_ref")));
                }
            }
            cursor.close();
        }

        // The database is closed after the cursor, because the cursor reads from it.
        db.close();

        return voucherNote;
    }

    public ArrayList<ExternalVoucher> getVoucherList(Long customerID) {
        ArrayList<ExternalVoucher> voucherList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Uses the same inner join as getVoucher, filtered by customer and sorted by transaction
        // time ascending, so rows with a null tx_time sort first in SQLite. A null customerID
        // formats as "= null" and returns an empty list.
        String query = String.format(
            "SELECT T.*, A.account_ref, A.iwan" +
            " FROM %1$s T" +
            " JOIN accounts A ON T.account_id = A.account_id" +
            " WHERE 1" +
            " AND T.%2$s = %3$s" +
            " ORDER BY T.%4$s ASC" +
            ";",
            TABLE_NAME, "customer_id", customerID, COLUMN_TRANSACTION_TIME
        );

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                // Walks every row from the first until the cursor passes the last.
                while(!cursor.isAfterLast()) {
                    String recordid = cursor.getString(cursor.getColumnIndex("_id"));
                    if (recordid != null) {
                        ExternalVoucher voucherNote = new ExternalVoucher();
                        voucherNote.setRecordID(cursor.getLong(cursor.getColumnIndex("_id")));
                        voucherNote.setHeaderID(cursor.getLong(cursor.getColumnIndex(COLUMN_HEADER_ID)));
                        voucherNote.setAccountID(cursor.getLong(cursor.getColumnIndex("account_id")));
                        voucherNote.setCustomerID(cursor.getLong(cursor.getColumnIndex("customer_id")));
                        voucherNote.setTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_TX_REF)));
                        voucherNote.setExternalTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_EXT_REF)));
                        voucherNote.setTransactionDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_TIME))));
                        voucherNote.setCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY)));
                        voucherNote.setAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_AMOUNT)));
                        voucherNote.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
                        voucherNote.setLastStatusTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_STATUS_DATE))));
                        voucherNote.setProductCode(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_CODE)));
                        voucherNote.setVoucherCode(cursor.getString(cursor.getColumnIndex(COLUMN_VOUCHER_CODE)));

                        voucherNote.setLocalIWAN(cursor.getString(cursor.getColumnIndex("iwan")));
                        voucherNote.setLocalShortReference(cursor.getString(cursor.getColumnIndex("account_ref")));

                        voucherList.add(voucherNote);
                    }
                    // Advancing sits outside the id check, so a row without an id is skipped
                    // instead of stalling the loop.
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        db.close();

        return voucherList;
    }

    /**
     * Same join, filter and order as getVoucherList, narrowed to rows where any one of six text
     * columns contains the search text.
     */
    public ArrayList<ExternalVoucher> searchVoucherList(Long customerID, String searchText) {
        ArrayList<ExternalVoucher> notesList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // search text is bound as a parameter, once per LIKE clause
        String likeArg = "%" + searchText + "%";
        String searchFormat = "";
        searchFormat += String.format("%1$s LIKE ?", COLUMN_TX_REF);
        searchFormat += String.format(" OR %1$s LIKE ?", COLUMN_EXT_REF);
        searchFormat += String.format(" OR %1$s LIKE ?", COLUMN_PRODUCT_CODE);
        searchFormat += String.format(" OR %1$s LIKE ?", COLUMN_VOUCHER_CODE);
        // account_ref and iwan are qualified with A because they live in the joined accounts
        // table.
        searchFormat += String.format(" OR %1$s LIKE ?", "A.account_ref");
        searchFormat += String.format(" OR %1$s LIKE ?", "A.iwan");

        String query = String.format(
                "SELECT T.*, A.account_ref, A.iwan" +
                " FROM %1$s T" +
                " JOIN accounts A ON T.account_id = A.account_id" +
                " WHERE 1" +
                " AND T.%2$s = %3$s" +
                " AND ( %4$s )" +
                " ORDER BY T.%5$s ASC" +
                ";",
                TABLE_NAME, "customer_id", customerID, searchFormat, COLUMN_TRANSACTION_TIME
        );

        // The argument array must hold one likeArg for each of the six placeholders; adding a LIKE
        // clause above needs one more entry here, or the binding will not match.
        Cursor cursor = db.rawQuery(query, new String[]{likeArg, likeArg, likeArg, likeArg, likeArg, likeArg});
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String recordid = cursor.getString(cursor.getColumnIndex("_id"));
                    if (recordid != null) {
                        ExternalVoucher voucherNote = new ExternalVoucher();
                        voucherNote.setRecordID(cursor.getLong(cursor.getColumnIndex("_id")));
                        voucherNote.setHeaderID(cursor.getLong(cursor.getColumnIndex(COLUMN_HEADER_ID)));
                        voucherNote.setAccountID(cursor.getLong(cursor.getColumnIndex("account_id")));
                        voucherNote.setCustomerID(cursor.getLong(cursor.getColumnIndex("customer_id")));
                        voucherNote.setTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_TX_REF)));
                        voucherNote.setExternalTransactionReference(cursor.getString(cursor.getColumnIndex(COLUMN_EXT_REF)));
                        voucherNote.setTransactionDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_TRANSACTION_TIME))));
                        voucherNote.setCurrency(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY)));
                        voucherNote.setAmount(cursor.getLong(cursor.getColumnIndex(COLUMN_AMOUNT)));
                        voucherNote.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
                        voucherNote.setLastStatusTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_STATUS_DATE))));
                        voucherNote.setProductCode(cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_CODE)));
                        voucherNote.setVoucherCode(cursor.getString(cursor.getColumnIndex(COLUMN_VOUCHER_CODE)));

                        voucherNote.setLocalIWAN(cursor.getString(cursor.getColumnIndex("iwan")));
                        voucherNote.setLocalShortReference(cursor.getString(cursor.getColumnIndex("account_ref")));

                        notesList.add(voucherNote);
                    }
                    cursor.moveToNext();
                }
            }
            // Closed before the database, as in the other readers.
            cursor.close();
        }

        db.close();

        return notesList;
    }

}
