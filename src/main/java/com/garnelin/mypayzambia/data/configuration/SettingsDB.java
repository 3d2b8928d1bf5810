/*
 * Stores server configuration as name/value text pairs in a settings table and derives
 * phone-number rules from them. SyncFromJSON upserts each recognised key of the Configuration
 * object through addItem. getSetting reads one value back, getValidNumberSettings assembles
 * several into a ValidNumberSettings, and getPhoneLikeQuery turns those into a SQL fragment of
 * LIKE conditions on a column the caller names. NeedsResync reports the table as stale when it is
 * empty or when GetLastModifiedDate is more than seven days before now.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;
import com.garnelin.mypayzambia.models.ValidNumberSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDB extends ConfigurationDB {

    private static final String TABLE_NAME = "settings";

    /**
     * UNIQUE in GetCreateQuery, which makes the insert in addItem clash when the name already
     * exists.
     */
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";


    public SettingsDB(Context context, SQLiteDatabase.CursorFactory factory) {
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
     * Inserts or updates one setting. A new name is inserted with both timestamps. An existing
     * name makes the insert return -1, and the update then rewrites value and modified while
     * keeping created. Each call opens and closes its own database handle.
     */
    private void addItem(String key,String val){
        ContentValues values=new ContentValues();

        values.put(COLUMN_NAME,key);
        values.put(COLUMN_VALUE,val);

        values.put("created",System.currentTimeMillis());
        values.put("modified",System.currentTimeMillis());

        SQLiteDatabase db = this.getWritableDatabase();

        long id =  db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id==-1){

            values.remove(COLUMN_NAME);
            values.remove("created");

            db.update(TABLE_NAME,values,COLUMN_NAME+"=?",new String[]{key});
        }else{
            Log.d(TABLE_NAME, "INSERT ID: " + id);
        }

        db.close();
    }

    /**
     * Only keys present in the Configuration object are written, and keys it lacks keep their
     * stored values. There is no transaction, so values written before a JSONException stay.
     */
    public void SyncFromJSON(JSONObject configurationObject){


        try {
            // Without a Configuration member nothing is written.
            if(configurationObject.has("Configuration")){
                configurationObject = configurationObject.getJSONObject("Configuration");

                if(configurationObject.has("CountryCode")){
                    addItem("CountryCode",configurationObject.getString("CountryCode"));
                }
                if(configurationObject.has("SortCode")){
                    addItem("SortCode",configurationObject.getString("SortCode"));
                }
                if(configurationObject.has("IDD")){
                    addItem("IDD",configurationObject.getString("IDD"));
                }
                if(configurationObject.has("ValidCLILength")){
                    addItem("ValidCLILength",configurationObject.getString("ValidCLILength"));
                }
                if(configurationObject.has("TrunkPrefix")){
                    addItem("TrunkPrefix",configurationObject.getString("TrunkPrefix"));
                }
                if(configurationObject.has("RemittanceAllowed")){
                    addItem("RemittanceAllowed",configurationObject.getString("RemittanceAllowed"));
                }
                if(configurationObject.has("FixedLengthCLI")){
                    addItem("FixedLengthCLI",configurationObject.getString("FixedLengthCLI"));
                }
                if(configurationObject.has("DefaultTimezone")){
                    addItem("DefaultTimezone",configurationObject.getString("DefaultTimezone"));
                }
                if(configurationObject.has("SystemID")){
                    addItem("SystemID",configurationObject.getString("SystemID"));
                }
                if(configurationObject.has("ValidMobilePrefixes")){
                    addItem("ValidMobilePrefixes",configurationObject.getString("ValidMobilePrefixes"));
                }
                if(configurationObject.has("SkinSMSNumber")){
                    addItem("SkinSMSNumber",configurationObject.getString("SkinSMSNumber"));
                }
                if(configurationObject.has("SkinSMSNumber")){
                    addItem("SkinSMSNumber",configurationObject.getString("SkinSMSNumber"));
                }
                if(configurationObject.has("CustomerServiceNumber")){
                    addItem("CustomerServiceNumber",configurationObject.getString("CustomerServiceNumber"));
                }
                if(configurationObject.has("DefaultCurrency")){
                    addItem("DefaultCurrency",configurationObject.getString("DefaultCurrency"));
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }




    /**
     * Returns "" when the name is absent. A stored value is returned as it is, including null.
     */
    public String getSetting(String skey){

        String ret = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s=? LIMIT 1 ;", TABLE_NAME,COLUMN_NAME);

        Log.i("DB","get: " + query);

        Cursor recordSet = db.rawQuery(query, new String[]{String.valueOf(skey)});
        if (recordSet != null && recordSet.moveToFirst()) {
            String id = recordSet.getString(recordSet.getColumnIndex("_id"));
            if (id != null) {
                ret = recordSet.getString(recordSet.getColumnIndex(COLUMN_VALUE));
            }
        }
        if (recordSet != null) recordSet.close();

        db.close();

        return ret;
    }

    public ValidNumberSettings getValidNumberSettings(){
        ValidNumberSettings v = new ValidNumberSettings();
        v.CountryCode = getSetting("CountryCode");
        v.DialingPrefix = getSetting("IDD");
        v.TrunkPrefix = getSetting("TrunkPrefix");
        // Integer.parseInt throws NumberFormatException when ValidCLILength is missing (getSetting
        // then returns "") or is not numeric.
        v.ValidLength = Integer.parseInt(getSetting("ValidCLILength"));
        // Only the exact text "1" counts as fixed length, so "true" or "0" give false.
        v.FixedLength = getSetting("FixedLengthCLI").contentEquals("1");

        String prefixes = getSetting("ValidMobilePrefixes");


        // "7|8|9" gives three prefixes. Empty prefixes are dropped, so an empty setting gives an
        // empty list.
        String[] arrPrefixes = prefixes.split("\\|");
        Log.w("VNS",""+arrPrefixes.length);
        v.ValidPrefixes = new ArrayList<String>(Arrays.asList(arrPrefixes));
        v.ValidPrefixes.removeAll(Arrays.asList(""));

        return v;
    }

    /**
     * Builds "AND (...)" for appending to a WHERE clause. With include true the terms are joined
     * by OR and match values starting with any listed prefix. With include false they are joined
     * by AND with NOT LIKE, so a value must start with none of them.
     */
    public String getPhoneLikeQuery(boolean include,String fieldname){

        String query="";

        String likeFilter = " OR  %1$s LIKE %2$s";
        if (!include){
            likeFilter = " AND %1$s NOT LIKE %2$s";
        }



        ValidNumberSettings v = getValidNumberSettings();

        // substring(4) strips the connector from the first term, " OR " from the include pattern
        // and " AND" from the exclude one, leaving a space before the field.
        query = String.format(likeFilter.substring(4), fieldname, likePrefix(v.CountryCode));

        // Example with CountryCode 12, IDD 00, TrunkPrefix 0, prefixes 7|8, include true and field
        // num: num LIKE '12%' OR num LIKE '+12%' OR num LIKE '0012%' OR num LIKE '07%' OR num LIKE
        // '08%', wrapped as AND (...).
        query += String.format(likeFilter, fieldname, likePrefix("+" + v.CountryCode));

        query += String.format(likeFilter, fieldname, likePrefix(v.DialingPrefix + v.CountryCode));


        if (v.ValidPrefixes.isEmpty()==false){
            for (String prefix : v.ValidPrefixes){
                query += String.format(likeFilter, fieldname, likePrefix(v.TrunkPrefix + prefix));
            }

        }


        query = "AND (" + query + ")";


        return query;
    }

    /**
     * sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it, so
     * settings text is embedded as a SQL string literal. A % or _ in a setting still acts as a
     * LIKE wildcard.
     */
    private static String likePrefix(String prefix){
        return DatabaseUtils.sqlEscapeString(prefix + "%");
    }

    public static String GetCreateQuery() {
        return  "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COLUMN_NAME + " TEXT UNIQUE, " +
                COLUMN_VALUE + " TEXT, " +
                "created INTEGER, " +
                "modified INTEGER );";

    }
    public static String GetDropQuery(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME ;
    }

    public static String GetCreateIndexes(){
        return null;
    }

}
