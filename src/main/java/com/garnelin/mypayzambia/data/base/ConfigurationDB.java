/*
 * SQLite helper base for the configuration store in settings.db. The nine configuration tables are
 * created together on first open, and any version change in either direction drops all nine and
 * recreates them, so cached configuration is discarded rather than migrated. Subclasses name their
 * table and their resync rule, and inherit a total row count, the latest modified value and a log
 * listing of row IDs. Nothing here is keyed by customer. Every inherited query opens the database,
 * runs, and closes it before returning.
 */
package com.garnelin.mypayzambia.data.base;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garnelin.mypayzambia.data.configuration.AddressTypesDB;
import com.garnelin.mypayzambia.data.configuration.CurrenciesDB;
import com.garnelin.mypayzambia.data.configuration.GenderDB;
import com.garnelin.mypayzambia.data.configuration.KYCdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.MapPointsDB;
import com.garnelin.mypayzambia.data.configuration.ProductInputdefinitionDB;
import com.garnelin.mypayzambia.data.configuration.ProductsDB;
import com.garnelin.mypayzambia.data.configuration.SettingsDB;
import com.garnelin.mypayzambia.data.configuration.TranslationsDB;

/**
 * Every subclass shares settings.db, so opening any one of them can trigger creation or rebuilding
 * of all nine tables.
 */
public abstract class ConfigurationDB extends SQLiteOpenHelper
{
    //Common default columns for all tables
    protected static final String COLUMN_PRIMARY_ID = "_id";
    protected static final String COLUMN_CREATED = "created";
    protected static final String COLUMN_MODIFIED = "modified";

    private static final String DATABASE_NAME = "settings.db";
    /**
     * At version 2, a file last opened at version 1 goes through onUpgrade and is rebuilt empty on
     * its next open.
     */
    private static final int DATABASE_VERSION = 2;

    public ConfigurationDB(Context context, SQLiteDatabase.CursorFactory factory)
    {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.w("CREATE CALLED", "HERE");
        // Each table's index statement runs right after its own create statement, because an index
        // needs its table to exist; a null from GetCreateIndexes means that table has no index
        // step.
        db.execSQL(SettingsDB.GetCreateQuery());
        if (SettingsDB.GetCreateIndexes() != null)
        {
            db.execSQL(SettingsDB.GetCreateIndexes());
        }
        db.execSQL(CurrenciesDB.GetCreateQuery());
        if (CurrenciesDB.GetCreateIndexes() != null)
        {
            db.execSQL(CurrenciesDB.GetCreateIndexes());
        }
        db.execSQL(TranslationsDB.GetCreateQuery());
        if (TranslationsDB.GetCreateIndexes() != null)
        {
            db.execSQL(TranslationsDB.GetCreateIndexes());
        }
        db.execSQL(ProductsDB.GetCreateQuery());
        if (ProductsDB.GetCreateIndexes() != null)
        {
            db.execSQL(ProductsDB.GetCreateIndexes());
        }
        db.execSQL(KYCdefinitionDB.GetCreateQuery());
        if (KYCdefinitionDB.GetCreateIndexes() != null)
        {
            db.execSQL(KYCdefinitionDB.GetCreateIndexes());
        }
        db.execSQL(ProductInputdefinitionDB.GetCreateQuery());
        if (ProductInputdefinitionDB.GetCreateIndexes() != null)
        {
            db.execSQL(ProductInputdefinitionDB.GetCreateIndexes());
        }
        db.execSQL(MapPointsDB.GetCreateQuery());
        if (MapPointsDB.GetCreateIndexes() != null)
        {
            db.execSQL(MapPointsDB.GetCreateIndexes());
        }
        db.execSQL(AddressTypesDB.GetCreateQuery());
        if (AddressTypesDB.GetCreateIndexes() != null)
        {
            db.execSQL(AddressTypesDB.GetCreateIndexes());
        }
        db.execSQL(GenderDB.GetCreateQuery());
        if (GenderDB.GetCreateIndexes() != null)
        {
            db.execSQL(GenderDB.GetCreateIndexes());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w("DB", "UPGRADE DATABASE: " + oldVersion + " >> " + newVersion);
        // Every table is dropped before onCreate runs, so creation starts from an empty file; the
        // version numbers are only logged.
        db.execSQL(SettingsDB.GetDropQuery());
        db.execSQL(CurrenciesDB.GetDropQuery());
        db.execSQL(TranslationsDB.GetDropQuery());
        db.execSQL(ProductsDB.GetDropQuery());
        db.execSQL(KYCdefinitionDB.GetDropQuery());
        db.execSQL(ProductInputdefinitionDB.GetDropQuery());
        db.execSQL(MapPointsDB.GetDropQuery());
        db.execSQL(AddressTypesDB.GetDropQuery());
        db.execSQL(GenderDB.GetDropQuery());
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Overriding the default, which throws on a downgrade, lets an older build rebuild
        // settings.db instead of failing to open it.
        Log.w("DB", "DOWNGRADE DATABASE: " + oldVersion + " >> " + newVersion);
        db.execSQL(SettingsDB.GetDropQuery());
        db.execSQL(CurrenciesDB.GetDropQuery());
        db.execSQL(TranslationsDB.GetDropQuery());
        db.execSQL(ProductsDB.GetDropQuery());
        db.execSQL(KYCdefinitionDB.GetDropQuery());
        db.execSQL(ProductInputdefinitionDB.GetDropQuery());
        db.execSQL(MapPointsDB.GetDropQuery());
        db.execSQL(AddressTypesDB.GetDropQuery());
        db.execSQL(GenderDB.GetDropQuery());
        onCreate(db);
    }

    /**
     * Takes no customer argument, unlike the user store, so each subclass decides for its table as
     * a whole; the base class never calls it.
     */
    public abstract boolean NeedsResync();
    /**
     * Interpolated directly into SQL text below, so it must be a bare table identifier.
     */
    public abstract String GetTableName();

    //GET NUMBER OF ROWS
    public long getRowCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries counts every row of the table with no filter; an empty table gives 0.
        long count = DatabaseUtils.queryNumEntries(db, GetTableName());
        db.close();
        return count;
    }

    public Long GetLastModifiedDate()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // MAX(modified) covers the whole table: for rows modified at 100 and 250 the result is
        // 250.
        String query = "SELECT MAX(modified) as MaxTime FROM " + GetTableName();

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

    public void PrintTableIDs()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + GetTableName();
        Log.d("DB", "get: " + query);


        Cursor cursor = db.rawQuery(query, null);

        // Logs the _id of every row and skips rows whose _id reads as null; nothing is returned.
        if (cursor != null && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // getColumnIndex gives -1 when the table lacks an _id column, so each table listed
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
