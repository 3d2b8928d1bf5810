/*
 * Caches translated strings keyed by resource key and language in a translations table.
 * SyncFromJSON upserts each element of a server array inside one transaction without deleting, so
 * entries absent from the array are kept. getTranslation looks up one pair and falls back to the
 * key. NeedsResync treats an empty table, or a GetLastModifiedDate more than seven days old, as
 * stale.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationsDB extends ConfigurationDB {

    private static final String TABLE_NAME = "translations";

    private static final String COLUMN_KEY = "resource_key";
    private static final String COLUMN_LANG = "lang";
    private static final String COLUMN_VALUE = "value";


    public TranslationsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetTableName(){
        return TABLE_NAME;
    }

    @Override
    public boolean NeedsResync(){
        long rowCount = getRowCount();

        if (rowCount==0){
            return true;
        }

        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DATE,-7);

        long t = cutoff.getTimeInMillis();

        if (GetLastModifiedDate()<t){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Every element needs ResourceKey, Language and Value, and getString throws JSONException for
     * any that is missing.
     */
    public void SyncFromJSON(JSONArray jsonArray){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (int i=0;i<jsonArray.length();i++){
                JSONObject o=jsonArray.getJSONObject(i);
                ContentValues values=new ContentValues();

                values.put(COLUMN_KEY,o.getString("ResourceKey"));
                values.put(COLUMN_LANG,o.getString("Language"));
                values.put(COLUMN_VALUE,o.getString("Value"));
                values.put("created",System.currentTimeMillis());
                values.put("modified",System.currentTimeMillis());

                // The unique index on key and language from GetCreateIndexes makes an existing
                // pair clash here and return -1. Without that index the table would just gain
                // duplicate rows.
                long id =  db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id==-1){

                    // Key, language and created are removed so that the update changes only value
                    // and modified on the matched row.
                    values.remove(COLUMN_KEY);
                    values.remove(COLUMN_LANG);
                    values.remove("created");

                    db.update(TABLE_NAME,values,COLUMN_KEY+"=? AND "+ COLUMN_LANG +"=?",new String[]{o.getString("ResourceKey"), o.getString("Language")});
                }

            }
            db.setTransactionSuccessful();



        }catch (JSONException e) {
            // A bad element stops the loop. Rows written before it are rolled back.
            e.printStackTrace();
        }
        db.endTransaction();
        db.close();

    }

    public static String GetCreateQuery() {
        return  "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COLUMN_KEY + " TEXT, " +
                COLUMN_LANG + " TEXT, " +
                COLUMN_VALUE + " TEXT, " +
                "created INTEGER, " +
                "modified INTEGER );";

    }
    public static String GetDropQuery(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME ;
    }

    public static String GetCreateIndexes(){
        // The upsert in SyncFromJSON relies on this index, since GetCreateQuery declares no UNIQUE
        // column.
        return "CREATE UNIQUE INDEX _ui_resource_keys ON "+ TABLE_NAME +"(" + COLUMN_KEY + "," + COLUMN_LANG +");";
    }

    // returns the key itself when no translation is stored
    public String getTranslation(String key,String language){

        // The key is overwritten with the stored value only when a row matches, so a miss returns
        // the argument unchanged. A matching row whose value is null returns null.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT    *   FROM %1$s WHERE 1    AND %2$s = ?    AND %3$s= ? LIMIT 1;",
                TABLE_NAME,
                COLUMN_KEY,
                COLUMN_LANG);

        Cursor recordSet = db.rawQuery(query, new String[]{String.valueOf(key), String.valueOf(language)});
        if (recordSet != null && recordSet.moveToFirst()) {
            String id = recordSet.getString(recordSet.getColumnIndex("_id"));
            if (id != null) {
                key = recordSet.getString(recordSet.getColumnIndex(COLUMN_VALUE));
            }
        }
        if (recordSet != null) recordSet.close();

        db.close();

        return key;
    }
}
