/*
 * Keeps a local SQLite copy of the product catalogue and turns its rows into Product objects.
 * SyncFromJSON empties the products table and refills it from a server JSON array inside one
 * transaction, stamping created and modified with the current time. NeedsResync decides from
 * getRowCount and GetLastModifiedDate of the ConfigurationDB base whether that sync is due.
 * getAllItems, getAllItemsByType and getProductCountByType see only rows whose active column is 1,
 * while getProduct looks up by identifier regardless of active. Each public method opens its own
 * database handle and closes it before returning, so no connection or cursor is shared between
 * calls.
 */
package com.garnelin.mypayzambia.data.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnelin.mypayzambia.data.base.ConfigurationDB;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductFilter;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsDB extends ConfigurationDB {

    private static final String TABLE_NAME = "products";

    /**
     * Server-side product number. It is UNIQUE in GetCreateQuery, and SyncFromJSON uses it as the
     * key to update a row when an insert clashes.
     */
    private static final String COLUMN_PRODUCT_ID = "product_id";
    private static final String COLUMN_TYPE = "product_type";
    private static final String COLUMN_TARGET = "target_type";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_RATE_TYPE = "rate_type";
    /**
     * Also UNIQUE. It is the lookup key of getProduct and the sort column of getAllItemsByType.
     */
    private static final String COLUMN_IDENTIFIER = "identifier";
    private static final String COLUMN_COST = "cost";
    private static final String COLUMN_COST_PRICE = "cost_price";
    private static final String COLUMN_CURRENCY = "currency_iso";
    /**
     * Input parameters and valid amounts are kept as JSON array text, and every reader parses them
     * back into lists of strings.
     */
    private static final String COLUMN_INPUTPARAMS = "input_params";
    private static final String COLUMN_VALIDAMOUNTS = "valid_amounts";
    private static final String COLUMN_ACTIVE = "active";

    public ProductsDB(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
    }

    @Override
    public String GetTableName(){
        return TABLE_NAME;
    }


    @Override
    public boolean NeedsResync(){
        // An empty table always needs a sync, whatever the stored modified time.
        long rowCount = getRowCount();

        if (rowCount==0){
            return true;
        }


        Calendar cutoff = Calendar.getInstance();
        // Moves back two hours. At 14:00 the threshold is 12:00, so data
        // modified at 11:59 triggers a resync.
        cutoff.add(Calendar.HOUR,-2);

        long t = cutoff.getTimeInMillis();



        // True when GetLastModifiedDate is earlier than the cutoff. A value exactly at the cutoff
        // counts as fresh.
        if (GetLastModifiedDate()<t){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Replaces the whole table with the given array. The delete is part of the transaction, so
     * setTransactionSuccessful commits it together with the new rows.
     */
    public void SyncFromJSON(JSONArray jsonArray){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Removing every row first means products absent from the new array disappear instead of
        // lingering from an earlier sync.
        db.delete(TABLE_NAME,null,null);


        try {
            for (int i=0;i<jsonArray.length();i++){
                JSONObject o=jsonArray.getJSONObject(i);
                ContentValues values=new ContentValues();

                // getLong and getString throw JSONException on a missing key, so every field
                // listed here is required. Only Active is optional.
                values.put(COLUMN_PRODUCT_ID,o.getLong("ProductID"));
                values.put(COLUMN_TYPE,o.getString("ProductType"));
                values.put(COLUMN_TARGET,o.getString("TargetType"));
                values.put(COLUMN_DESCRIPTION,o.getString("Description"));
                values.put(COLUMN_RATE_TYPE,o.getString("RateType"));
                values.put(COLUMN_IDENTIFIER,o.getString("ProductIdentifier"));
                values.put(COLUMN_COST,o.getLong("Cost"));
                values.put(COLUMN_COST_PRICE,o.getString("CostPrice"));
                values.put(COLUMN_CURRENCY,o.getString("Currency"));
                values.put(COLUMN_INPUTPARAMS,o.getString("InputParameters"));
                values.put(COLUMN_VALIDAMOUNTS,o.getString("ValidAmounts"));

                // Without Active the column stays null, and the row is then invisible to every
                // query that filters on active=1.
                if (o.has("Active"))
                    values.put(COLUMN_ACTIVE,o.getBoolean("Active"));

                // Both columns get the current time. The update branch below keeps only modified.
                values.put("created",System.currentTimeMillis());
                values.put("modified",System.currentTimeMillis());


                // CONFLICT_IGNORE returns -1 instead of throwing when a UNIQUE column clashes. The
                // table was emptied above, so a clash can only come from an earlier element of
                // this same array.
                long id =  db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id==-1){

                    // Dropping the key columns and created turns the values into an update that
                    // refreshes the other fields and modified on the existing row. For example,
                    // with two elements that both have ProductID 5, the first inserts and the
                    // second overwrites its fields. If the clash was only on identifier, no row
                    // has this ProductID, so nothing is written for the element.
                    values.remove(COLUMN_PRODUCT_ID);
                    values.remove(COLUMN_IDENTIFIER);
                    values.remove("created");

                    db.update(TABLE_NAME,values,COLUMN_PRODUCT_ID+"=" + o.getLong("ProductID"),null);
                }else{
                    Log.d(TABLE_NAME, "INSERT ID: " + id);
                }

            }
            // Reached only when the loop finishes, so endTransaction commits instead of rolling
            // back.
            db.setTransactionSuccessful();



        }catch (JSONException e) {
            // A bad element ends the loop. The delete and the inserts are then rolled back, so
            // the table keeps its earlier rows.
            e.printStackTrace();
        }
        // Runs on both paths. It commits or rolls back depending on whether
        // setTransactionSuccessful was called.
        db.endTransaction();
        db.close();

    }



    /**
     * Schema for the products table: _id is the local row key, product_id and identifier are each
     * UNIQUE, and created and modified hold millisecond timestamps from System.currentTimeMillis.
     */
    public static String GetCreateQuery() {
        return  "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                COLUMN_PRODUCT_ID + " INTEGER UNIQUE, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_TARGET + " TEXT, " +
                COLUMN_DESCRIPTION + " TEXT, " +
                COLUMN_RATE_TYPE + " TEXT, " +
                COLUMN_IDENTIFIER + " TEXT UNIQUE, " +
                COLUMN_COST + " UNSIGNED BIG INT, " +
                COLUMN_COST_PRICE + " TEXT, " +
                COLUMN_CURRENCY + " TEXT, " +
                COLUMN_INPUTPARAMS + " TEXT, " +
                COLUMN_VALIDAMOUNTS + " TEXT, " +
                COLUMN_ACTIVE + " TINYINT, " +
                "created INTEGER, " +
                "modified INTEGER );";

    }
    public static String GetDropQuery(){
        return "DROP TABLE IF EXISTS " + TABLE_NAME ;
    }

    /**
     * Returns no separate index statement. Uniqueness for this table comes from the column
     * constraints in GetCreateQuery.
     */
    public static String GetCreateIndexes(){
        return null;
    }

    /**
     * Returns every active product in whatever order SQLite yields, or an empty list when none are
     * active.
     */
    public ArrayList<Product> getAllItems(){

        ArrayList<Product> list =  new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The leading WHERE 1 lets each condition be appended with AND. active is compared to the
        // literal 1.
        String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s=1;", TABLE_NAME,COLUMN_ACTIVE);

        Cursor recordSet = db.rawQuery(query, null);
        if (recordSet != null && recordSet.moveToFirst()) {
            while (recordSet.isAfterLast() == false) {
                // _id is the INTEGER PRIMARY KEY, so this null check passes for every row the
                // query returns.
                String id = recordSet.getString(recordSet.getColumnIndex("_id"));
                if (id != null) {
                    Product p = new Product();
                    p._recordID = recordSet.getLong(recordSet.getColumnIndex("_id"));
                    p.ID = recordSet.getLong(recordSet.getColumnIndex(COLUMN_PRODUCT_ID));
                    p.ProductType = recordSet.getString(recordSet.getColumnIndex(COLUMN_TYPE));
                    p.TargetType = recordSet.getString(recordSet.getColumnIndex(COLUMN_TARGET));
                    p.Description = recordSet.getString(recordSet.getColumnIndex(COLUMN_DESCRIPTION));
                    p.RateType = recordSet.getString(recordSet.getColumnIndex(COLUMN_RATE_TYPE));
                    p.ProductIdentifier = recordSet.getString(recordSet.getColumnIndex(COLUMN_IDENTIFIER));
                    p.Cost = recordSet.getLong(recordSet.getColumnIndex(COLUMN_COST));
                    p.CostPrice = recordSet.getString(recordSet.getColumnIndex(COLUMN_COST_PRICE));
                    p.Currency = recordSet.getString(recordSet.getColumnIndex(COLUMN_CURRENCY));

                    // The text is parsed as a JSON array of strings. The list is cleared only
                    // after the array parses, so malformed text leaves InputParameters as the
                    // Product constructor made it, and a failure on one element keeps the elements
                    // added before it.
                    String jsonText = recordSet.getString(recordSet.getColumnIndex(COLUMN_INPUTPARAMS));	// get the value based on the column index
                    if (jsonText != null && jsonText.isEmpty()==false) {
                        try {
                            JSONArray arr = new JSONArray(jsonText);

                            p.InputParameters.clear();
                            for (int i=0;i<arr.length();i++){
                                p.InputParameters.add(arr.getString(i));
                            }

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Valid amounts are parsed the same way as input parameters, with the same
                    // handling of malformed text.
                    jsonText = recordSet.getString(recordSet.getColumnIndex(COLUMN_VALIDAMOUNTS));	// get the value based on the column index
                    if (jsonText != null && jsonText.isEmpty()==false) {
                        try {
                            JSONArray arr = new JSONArray(jsonText);

                            p.ValidAmounts.clear();
                            for (int i=0;i<arr.length();i++){
                                p.ValidAmounts.add(arr.getString(i));
                            }

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    list.add(p);
                }
                recordSet.moveToNext();

            }
        }
        if (recordSet != null) recordSet.close();

        db.close();
        return list;
    }

    /**
     * Fetches the single row whose identifier equals the argument. A miss returns the freshly
     * constructed Product with no field set from the database, not null. Unlike the list queries,
     * active is not checked here.
     */
    public Product getProduct(String identifier){

        Product p = new Product();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s=? LIMIT 1 ;", TABLE_NAME,COLUMN_IDENTIFIER);


        // With a String argument, String.valueOf resolves to the Object overload, so a null
        // identifier binds the text "null".
        Cursor recordSet = db.rawQuery(query, new String[]{String.valueOf(identifier)});
        if (recordSet != null && recordSet.moveToFirst()) {
            String id = recordSet.getString(recordSet.getColumnIndex("_id"));
            if (id != null) {
                p._recordID = recordSet.getLong(recordSet.getColumnIndex("_id"));
                p.ID = recordSet.getLong(recordSet.getColumnIndex(COLUMN_PRODUCT_ID));
                p.ProductType = recordSet.getString(recordSet.getColumnIndex(COLUMN_TYPE));
                p.TargetType = recordSet.getString(recordSet.getColumnIndex(COLUMN_TARGET));
                p.Description = recordSet.getString(recordSet.getColumnIndex(COLUMN_DESCRIPTION));
                p.RateType = recordSet.getString(recordSet.getColumnIndex(COLUMN_RATE_TYPE));
                p.ProductIdentifier = recordSet.getString(recordSet.getColumnIndex(COLUMN_IDENTIFIER));
                p.Cost = recordSet.getLong(recordSet.getColumnIndex(COLUMN_COST));
                p.CostPrice = recordSet.getString(recordSet.getColumnIndex(COLUMN_COST_PRICE));
                p.Currency = recordSet.getString(recordSet.getColumnIndex(COLUMN_CURRENCY));

                String jsonText = recordSet.getString(recordSet.getColumnIndex(COLUMN_INPUTPARAMS));	// get the value based on the column index
                if (jsonText != null && jsonText.isEmpty()==false) {
                    try {
                        JSONArray arr = new JSONArray(jsonText);

                        p.InputParameters.clear();
                        for (int i=0;i<arr.length();i++){
                            p.InputParameters.add(arr.getString(i));
                        }

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                jsonText = recordSet.getString(recordSet.getColumnIndex(COLUMN_VALIDAMOUNTS));	// get the value based on the column index
                if (jsonText != null && jsonText.isEmpty()==false) {
                    try {
                        JSONArray arr = new JSONArray(jsonText);

                        p.ValidAmounts.clear();
                        for (int i=0;i<arr.length();i++){
                            p.ValidAmounts.add(arr.getString(i));
                        }

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        if (recordSet != null) recordSet.close();

        db.close();
        return p;
    }

    /**
     * Lists active products of one type and target, optionally narrowed by description through the
     * filter, sorted by identifier in ascending order.
     */
    public ArrayList<Product> getAllItemsByType(String type,String target,ProductFilter filter){

        ArrayList<Product> list =  new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // bound values in the order their placeholders appear in the query
        ArrayList<String> args = new ArrayList<>();
        // Type and target fill the first two placeholders, so they must be added before any filter
        // values.
        args.add(String.valueOf(type));
        args.add(String.valueOf(target));

        String filterTxt="";
        // Each include adds one ? and one argument. For example, includes A and B give
        // placeholders "?,?,", which the substring trims to "?,?", producing " AND description IN
        // (?,?)".
        if (filter.getIncludes().isEmpty()==false){
            String placeholders="";
            for (String s : filter.getIncludes()) {
            	placeholders += "?,";
            	args.add(String.valueOf(s));
            }
            if (placeholders.length() > 0){

                filterTxt = String.format(" AND %s IN (%s)", COLUMN_DESCRIPTION,placeholders.substring(0, placeholders.length() - 1));
            }
        }

        // Excludes are appended after the includes, matching the order of their placeholders in
        // the final query. With includes A and B and exclude C, the arguments are type, target, A,
        // B, C.
        if (filter.getExcludes().isEmpty()==false){
            String placeholders="";
            for (String s : filter.getExcludes()) {
                placeholders += "?,";
                args.add(String.valueOf(s));
            }
            if (placeholders.length() > 0){

                filterTxt += String.format(" AND %s NOT IN (%s)", COLUMN_DESCRIPTION,placeholders.substring(0, placeholders.length() - 1));
            }

        }

        // An empty filterTxt leaves only the type, target and active conditions, so an empty
        // include set means no description restriction rather than no rows.
        String query = String.format("SELECT * FROM %1$s WHERE 1 AND %2$s = ? AND %3$s=?%4$s AND %5$s=1 ORDER BY %6$s ASC", TABLE_NAME,COLUMN_TYPE,COLUMN_TARGET,filterTxt,COLUMN_ACTIVE,COLUMN_IDENTIFIER);


        Cursor recordSet = db.rawQuery(query, args.toArray(new String[0]));
        if (recordSet != null && recordSet.moveToFirst()) {
            while (recordSet.isAfterLast() == false) {
                String id = recordSet.getString(recordSet.getColumnIndex("_id"));
                if (id != null) {
                    Product p = new Product();
                    p._recordID = recordSet.getLong(recordSet.getColumnIndex("_id"));
                    p.ID = recordSet.getLong(recordSet.getColumnIndex(COLUMN_PRODUCT_ID));
                    p.ProductType = recordSet.getString(recordSet.getColumnIndex(COLUMN_TYPE));
                    p.TargetType = recordSet.getString(recordSet.getColumnIndex(COLUMN_TARGET));
                    p.Description = recordSet.getString(recordSet.getColumnIndex(COLUMN_DESCRIPTION));
                    p.RateType = recordSet.getString(recordSet.getColumnIndex(COLUMN_RATE_TYPE));
                    p.ProductIdentifier = recordSet.getString(recordSet.getColumnIndex(COLUMN_IDENTIFIER));
                    p.Cost = recordSet.getLong(recordSet.getColumnIndex(COLUMN_COST));
                    p.CostPrice = recordSet.getString(recordSet.getColumnIndex(COLUMN_COST_PRICE));
                    p.Currency = recordSet.getString(recordSet.getColumnIndex(COLUMN_CURRENCY));

                    String jsonText = recordSet.getString(recordSet.getColumnIndex(COLUMN_INPUTPARAMS));	// get the value based on the column index
                    if (jsonText != null && jsonText.isEmpty()==false) {
                        try {
                            JSONArray arr = new JSONArray(jsonText);

                            p.InputParameters.clear();
                            for (int i=0;i<arr.length();i++){
                                p.InputParameters.add(arr.getString(i));
                            }

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    jsonText = recordSet.getString(recordSet.getColumnIndex(COLUMN_VALIDAMOUNTS));	// get the value based on the column index
                    if (jsonText != null && jsonText.isEmpty()==false) {
                        try {
                            JSONArray arr = new JSONArray(jsonText);

                            p.ValidAmounts.clear();
                            for (int i=0;i<arr.length();i++){
                                p.ValidAmounts.add(arr.getString(i));
                            }

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    list.add(p);
                }
                recordSet.moveToNext();

            }
        }
        if (recordSet != null) recordSet.close();

        db.close();
        return list;

    }

    /**
     * COUNT(*) always yields one row, so count is the number of active products of this type and
     * target, or 0 when there are none.
     */
    public long getProductCountByType(String type,String target){

        SQLiteDatabase db = this.getReadableDatabase();
        String query = String.format("SELECT COUNT(*) as Count FROM %1$s WHERE 1 AND %2$s = ? AND %3$s=? AND %4$s=1", TABLE_NAME,COLUMN_TYPE,COLUMN_TARGET,COLUMN_ACTIVE);


        Cursor recordSet = db.rawQuery(query, new String[]{String.valueOf(type), String.valueOf(target)});
        long count=0;
        if (recordSet != null && recordSet.moveToFirst()) {
            // Read through the Count alias given in the query.
            count = recordSet.getLong(recordSet.getColumnIndex("Count"));
            recordSet.close();
        }

        db.close();
        return count;

    }
}
