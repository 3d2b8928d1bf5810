/*
 * Keeps received push messages in the local SQLite table "messages". addMessage appends each one
 * as unread, markRead and deleteMessage act on a row through its local _id, getUnreadCount counts
 * a customer's unread rows, and getMessageList returns one account's messages oldest first. Rows
 * come only from addMessage, not from a server sync, and NeedsResync always returns true. Each
 * call opens and closes its own database handle.
 */
package com.garnelin.mypayzambia.data.customer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.BaseUserDB;
import com.garnelin.mypayzambia.models.Message;

import java.util.ArrayList;

/**
 * Stores Push Messages
 */
public class PushMessageDB extends BaseUserDB {

    private static final String TABLE_NAME = "messages";
    private static final String COLUMN_MSG_ID = "msg_id";
    private static final String COLUMN_MSG_BODY = "body";
    private static final String COLUMN_MSG_TITLE = "title";
    private static final String COLUMN_MSG_TIME = "msg_time";
    private static final String COLUMN_MSG_READ = "msg_read";

    public PushMessageDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    /**
     * This always returns true, whatever the row count or age of the data.
     */
    @Override
    public boolean NeedsResync(Long CustomerID) {
        return true;
    }

    /**
     * Does a plain insert with the read flag set to 0. msg_id has no UNIQUE constraint, so adding
     * the same message twice stores two rows; a failed insert returns -1, which only appears in
     * the log.
     */
    public void addMessage(Message message){

        Log.i("DB", "INSERT MESSAGE " + TABLE_NAME);

        ContentValues values = new ContentValues();
        values.put(COLUMN_MSG_ID, message.MsgID);
        values.put("customer_id", message.CustomerID);
        values.put("account_id", message.AccountID);
        values.put(COLUMN_MSG_TITLE, message.Title);
        values.put(COLUMN_MSG_BODY, message.Body);
        values.put(COLUMN_MSG_TIME, message.MsgTime);
        values.put(COLUMN_MSG_READ, false);

        values.put("created", System.currentTimeMillis());
        values.put("modified", System.currentTimeMillis());

        SQLiteDatabase db = getWritableDatabase();

        long newRowId = db.insert(TABLE_NAME, null, values);
        Log.i("DB", "INSERT " + TABLE_NAME + " ID: " + newRowId);

        db.close();
    }

    /**
     * RowID is the local _id, which getMessageList exposes as _recordID, not the message's msg_id.
     * The modified column is left unchanged by this update.
     */
    public void markRead(Long RowID, boolean read){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_MSG_READ, read);
        db.update(TABLE_NAME, values,
                "_id" + "=" +  RowID, null);
        db.close();
    }

    /**
     * The row id is passed as a bound argument rather than placed in the SQL text.
     */
    public void deleteMessage(Long RowID){
        SQLiteDatabase db = getWritableDatabase();
        // Delete the message
        db.delete(TABLE_NAME, "_id" + "= ?", new String[]{String.valueOf(RowID)});
        db.close();
    }

    /**
     * Counts unread rows across all of the customer's accounts, not just one; for example, two
     * unread messages on account 1 and one on account 2 give 3. It returns 0 when the cursor is
     * null or empty.
     */
    public long getUnreadCount(Long CustomerID){
        //Count all unread messages
        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = "SELECT COUNT(*) as Count FROM " + GetTableName() + " WHERE 1 AND " + "customer_id" + "=" + CustomerID + " AND " + COLUMN_MSG_READ + "= 0";
        Log.d("DB","get: " + selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        long Count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            Count = cursor.getLong(cursor.getColumnIndex("Count"));
            cursor.close();
        }
        db.close();
        return Count;
    }

    /**
     * Returns both read and unread messages for one customer and account pair, sorted by msg_time
     * ascending so the oldest comes first. It returns an empty list when there are none.
     */
    public ArrayList<Message> getMessageList(Long CustomerID, Long AccountID){
        //Select all the messages for this account
        ArrayList<Message> modelList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = %3$s AND %4$s = %5$s ORDER BY %6$s ASC;",
                TABLE_NAME,"customer_id",CustomerID,"account_id",AccountID,COLUMN_MSG_TIME);
        Log.i("DB",selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(cursor.getColumnIndex("_id")) != null) {
                    Message modelobj = new Message();
                    modelobj._recordID = cursor.getLong(cursor.getColumnIndex("_id"));
                    modelobj.CustomerID = cursor.getLong(cursor.getColumnIndex("customer_id"));
                    modelobj.AccountID = cursor.getLong(cursor.getColumnIndex("account_id"));
                    modelobj.Title = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_TITLE));
                    modelobj.Body = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_BODY));
                    modelobj.MsgID = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_ID));
                    modelobj.MsgTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MSG_TIME));
                    modelobj.MsgRead = (cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_READ)) == 1);
                    modelList.add(modelobj);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        db.close();
        return modelList;
    }

    /**
     * Apart from the autoincrement _id, there are no UNIQUE columns, so duplicate messages are
     * kept. msg_read holds 0 or 1, which getUnreadCount and the MsgRead mapping both depend on.
     */
    public static String GetCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "customer_id UNSIGNED BIG INT, " +
                "account_id UNSIGNED BIG INT, " +
                COLUMN_MSG_TITLE + " TEXT, " +
                COLUMN_MSG_ID + " TEXT, " +
                COLUMN_MSG_BODY + " TEXT, " +
                COLUMN_MSG_TIME + " INTEGER, " +
                COLUMN_MSG_READ + " UNSIGNED INTEGER, " +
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
