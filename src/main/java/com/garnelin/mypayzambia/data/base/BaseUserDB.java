/*
 * Shared SQLite helper base for the per-customer store. Subclasses supply a table name and a
 * resync rule, and inherit a per-customer row count, the latest modified value, deletion by
 * customer and a log dump of row IDs. Schema work is centralised here: on first open it runs each
 * table's create statement and any index statement, and on any version change in either direction
 * it drops every table and recreates it, so stored rows do not survive a version change. Each
 * query method opens the database, does its work and closes it before returning.
 */
package com.garnelin.mypayzambia.data.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garnelin.mypayzambia.data.customer.AccountsDB;
import com.garnelin.mypayzambia.data.customer.CustomerInfoDB;
import com.garnelin.mypayzambia.data.customer.PushMessageDB;
import com.garnelin.mypayzambia.data.customer.SavedInfoDB;
import com.garnelin.mypayzambia.data.customer.TransactionsDB;

/**
 * Every subclass opens the same "user.db" file, so each one creates and versions all five customer
 * tables, not only the table named by GetTableName.
 */
public abstract class BaseUserDB extends SQLiteOpenHelper
{
    //Custom columns
    protected static final String COLUMN_CUSTOMER_ID = "customer_id";

    //Common default columns for all tables
    protected static final String COLUMN_PRIMARY_ID = "_id";
    protected static final String COLUMN_CREATED = "created";
    protected static final String COLUMN_MODIFIED = "modified";
    protected static final String COLUMN_ACCOUNT_ID = "account_id";

    /**
     * All subclasses pass this same file name, so they share one database and one version number.
     */
    private static final String DATABASE_NAME = "user.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which wipes all five
     * tables; lowering it calls onDowngrade, which does the same.
     */
    private static final int DATABASE_VERSION = 1;

    public BaseUserDB(Context context, SQLiteDatabase.CursorFactory factory)
    {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.w("CREATE CALLED", "HERE");
        // Index statements are optional per table, and a null from GetCreateIndexes means none;
        // each string goes to a single execSQL call, so it must hold exactly one statement.
        db.execSQL(AccountsDB.GetCreateQuery());
        if (AccountsDB.GetCreateIndexes() != null)
        {
            db.execSQL(AccountsDB.GetCreateIndexes());
        }
        db.execSQL(CustomerInfoDB.GetCreateQuery());
        if (CustomerInfoDB.GetCreateIndexes() != null)
        {
            db.execSQL(CustomerInfoDB.GetCreateIndexes());
        }
        db.execSQL(PushMessageDB.GetCreateQuery());
        if (PushMessageDB.GetCreateIndexes() != null)
        {
            db.execSQL(PushMessageDB.GetCreateIndexes());
        }
        db.execSQL(TransactionsDB.GetCreateQuery());
        if (TransactionsDB.GetCreateIndexes() != null)
        {
            db.execSQL(TransactionsDB.GetCreateIndexes());
        }
        // For SavedInfoDB only the create statement is run; no index step follows.
        db.execSQL(SavedInfoDB.GetCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w("DB", "UPGRADE DATABASE: " + oldVersion + " >> " + newVersion);
        // Drop-then-recreate discards all local rows rather than migrating them; oldVersion and
        // newVersion are only logged and never choose steps.
        db.execSQL(AccountsDB.GetDropQuery());
        db.execSQL(CustomerInfoDB.GetDropQuery());
        db.execSQL(PushMessageDB.GetDropQuery());
        db.execSQL(TransactionsDB.GetDropQuery());
        db.execSQL(SavedInfoDB.GetDropQuery());
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade, so an
        // older build rebuilds the file instead of failing to open it.
        Log.w("DB", "DOWNGRADE DATABASE: " + oldVersion + " >> " + newVersion);
        db.execSQL(AccountsDB.GetDropQuery());
        db.execSQL(CustomerInfoDB.GetDropQuery());
        db.execSQL(PushMessageDB.GetDropQuery());
        db.execSQL(TransactionsDB.GetDropQuery());
        db.execSQL(SavedInfoDB.GetDropQuery());
        onCreate(db);
    }

    public abstract boolean NeedsResync(Long customer_id);
    /**
     * Every query below puts this name straight into SQL text, so it must be a bare table
     * identifier.
     */
    public abstract String GetTableName();

    //GET NUMBER OF ROWS
    public long getRowCount(Long customer_id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is concatenated into the SQL, and WHERE 1 is always true: customer_id 42 gives
        // "... WHERE 1 AND customer_id=42". A null id gives customer_id=null, which matches no
        // rows, so the count is 0.
        String query = "SELECT COUNT(*) as Count FROM " + GetTableName() + " WHERE 1 AND customer_id=" + customer_id;
        Log.d("DB", "get: " + query);

        Cursor cursor = db.rawQuery(query, null);

        long count = 0;

        if (cursor != null && cursor.moveToFirst())
        {
            count = cursor.getLong(cursor.getColumnIndex("Count"));
            cursor.close();
        }
        db.close();

        return count;
    }

    public Long GetLastModifiedDate()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Not filtered by customer: this is the newest modified value across the whole table, for
        // example 250 for rows modified at 100 and 250.
        String query = "SELECT MAX(modified) as MaxTime FROM " + GetTableName();
        Log.d("DB", "get: " + query);

        Cursor cursor = db.rawQuery(query, null);

        // Stays 0 if the cursor is null or has no row.
        long maxtime = 0;

        if (cursor != null && cursor.moveToFirst())
        {
            maxtime = cursor.getLong(cursor.getColumnIndex("MaxTime"));
            cursor.close();
        }
        db.close();

        return maxtime;
    }

    public int deleteFromCustomerID(Long id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as an argument rather than concatenated; the return is the number of
        // rows removed, 0 when the customer has none.
        int deleted = db.delete(GetTableName(), COLUMN_CUSTOMER_ID + "= ?", new String[]{String.valueOf(id)});
        db.close();
        return deleted;
    }

    public void PrintTableIDs()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + GetTableName();
        Log.d("DB", "get: " + query);


        Cursor cursor = db.rawQuery(query, null);

        // Walks every row and logs its _id, skipping rows whose _id reads as null; output goes
        // only to the log.
        if (cursor != null && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // getColumnIndex returns -1 when the table has no _id column, so any table read
                // here needs one.
                if (cursor.getString(cursor.getColumnIndex(COLUMN_PRIMARY_ID)) != null)
                {
                    Log.d("DB", GetTableName() + ": ID " + cursor.getString(cursor.getColumnIndex(COLUMN_PRIMARY_ID)));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        db.close();
    }
}
