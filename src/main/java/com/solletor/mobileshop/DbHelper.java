/*
 * Keeps a mobile shop's data in one SQLite file: stock entries, sold items, a parallel pair of
 * sales tables, customers, invoices, enquiries, shop settings, header details, headset names,
 * purchase records and install dates. A single shared helper creates all twelve tables the first
 * time the file is opened. Every other method takes an already opened SQLiteDatabase from the
 * caller and runs one insert, update, delete or query against it. Returned cursors belong to the
 * caller, who must close them. The two sales tables are read together through union queries for
 * the sales history.
 */
package com.solletor.mobileshop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;

/**
 * Extending SQLiteOpenHelper lets the framework call onCreate only when the database file does not
 * exist yet.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built helper to
     * other threads.
     */
    private static volatile DbHelper instance = null;

    /**
     * Passed to the superclass, which compares it with the version stored in the file to decide
     * whether onUpgrade is called.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String  CREATE_TABLE_STORE_INSTALLATION_DATE = "create table installation_date_table(id integer primary key autoincrement, installation_date text, expiry_date text);";

    /**
     * Every value column is text, so amounts and dates are stored and compared as strings.
     */
    private static final String CREATE_TABLE_PURCHASED = "create table purchased_table(id integer primary key autoincrement,purchased text,tx_id text,date text, amount text,purchased_date text);";

    private static final String CREATE_TABLE_NAV_HEADER = "create table nav_table(id integer primary key autoincrement,user_name text, user_email text,user_number text,shop_name text,city text);";

    /**
     * Has no id column, so rows differ only by SQLite's hidden rowid, and deleteContacts can only
     * clear the table as a whole.
     */
    private static final String CREATE_TABLE_CONTACT = "create table headset_table(headset text,name text);";

    /**
     * product_list, shopaddress_list and tax_list each hold a whole list packed into one text
     * value by the caller.
     */
    private static final String CREATE_TABLE_CUSTOMER = "create table customer_table(id integer primary key autoincrement,cust_name text, cust_mobile text,cust_email text,discount  text,cust_address text,date text,date_only text,product_list text,shopaddress_list text,tax_list text);";

    /**
     * collate nocase on headset_name makes =, group by and order by on that column ignore case, so
     * "Nokia" and "nokia" fall into one group.
     */
    private static final String CREATE_TABLE_ADD_SALES = "create table add_table_sales(id integer primary key autoincrement,headset_name text collate nocase, imei text,date text,price text,date_only text,status text,timestamp text);";

    /**
     * Holds the same columns as add_table_sales in a different order; the history queries name
     * each column in their union, so the order does not matter there.
     */
    private static final String CREATE_TABLE_SOLD_SALES = "create table sold_table_sales(id integer primary key autoincrement,headset_name text collate nocase, imei text,date text,date_only text,price text,status text,timestamp text);";

    private static final String CREATE_TABLE_SOLD = "create table sold_table(id integer primary key autoincrement,headset_name text collate nocase, imei text,date text,date_only text,price text,status text,timestamp text);";

    /**
     * The main stock table; a row whose imei is here counts as in stock for existsInStock and
     * isExistsAdd.
     */
    private static final String CREATE_TABLE_ADD = "create table add_table(id integer primary key autoincrement,headset_name text collate nocase, imei text,date text,price text,date_only text,status text,timestamp text);";

    private static final String CREATE_TABLE = "create table user_table(id integer primary key autoincrement,shop_name text, address text,email text,mobile text,gstin text,status text);";

    /**
     * invoice_number is an integer column, but customer_id is text and is matched as text by
     * getInvoiceNumber.
     */
    private String CREATE_TABLE_INVOICE = "create table invoice_table(id integer primary key autoincrement, invoice_number integer, customer_id text,date text);";

    private String CREATE_TABLE_ENQUIRY = "create table enquiry_table(id integer primary key autoincrement, name text, mobile text,email text,description text,date text);";




    static final String DATABASE_NAME = "mobileshop.db";



    /**
     * A null cursor factory makes SQLite use its default cursors.
     */
    public DbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Double-checked locking: only the first call pays for the lock and builds the helper. The
     * context from that call is the one kept, and contexts passed later are ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null)
                    instance = new DbHelper(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // All twelve tables are created in this one call. A table added later would only appear in
        // newly created database files.
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE_ADD);
        db.execSQL(CREATE_TABLE_ADD_SALES);
        db.execSQL(CREATE_TABLE_SOLD);
        db.execSQL(CREATE_TABLE_SOLD_SALES);
        db.execSQL(CREATE_TABLE_CUSTOMER);
        db.execSQL(CREATE_TABLE_NAV_HEADER);
        db.execSQL(CREATE_TABLE_CONTACT);
        db.execSQL(CREATE_TABLE_PURCHASED);
        db.execSQL(CREATE_TABLE_STORE_INSTALLATION_DATE);
        db.execSQL(CREATE_TABLE_INVOICE);
        db.execSQL(CREATE_TABLE_ENQUIRY);

    }




    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //insert the shop address

    /*
      This method is for adding  a single row of information to the table user_table
    */
    void addInformation(String shop_name, String email_name, String address,String mobile,String gstin,SQLiteDatabase db,String status) {
        // status is set by the caller; only rows stored with exactly "active" are returned by
        // getSettingsStatus.
        ContentValues contentValues = new ContentValues();
        contentValues.put("shop_name", shop_name);
        contentValues.put("address",address);
        contentValues.put("email", email_name);
        contentValues.put("mobile", mobile);
        contentValues.put("status", status);
        contentValues.put("gstin", gstin);

        db.insert("user_table", null, contentValues);
    }

    /**
     * Can return several rows if more than one row is marked active.
     */
    Cursor getSettingsStatus( SQLiteDatabase db)
    {
        return  db.rawQuery("select * from user_table where status = ?",new String[]{"active"});

    }

    /**
     * Marks every active row inactive and returns how many were changed. Calling it before
     * updateSettingsDb leaves just the chosen row active.
     */
    int setSettingsAddrsStatus(SQLiteDatabase db){

        ContentValues contentValues = new ContentValues();
        contentValues.put("status","inactive");
        return db.update("user_table", contentValues, "status=?", new String[]{"active"});
    }


    /**
     * id is passed as a string, but SQLite's affinity rules turn it into a number when comparing
     * it with the integer id column, so "5" matches row 5.
     */
    void updateSettingsDb(SQLiteDatabase db,String id){

        ContentValues contentValues = new ContentValues();
        contentValues.put("status","active");
        db.update("user_table", contentValues, "id=?", new String[]{id});
    }

    //Updating the settings table with the modified details.
    int updateEditSettingsDb(String shop_name,String email, String address,String mobile,SQLiteDatabase db,String id,String gstin) {

        // status is not touched, so an edited row stays active or inactive. Returns 0 if no row
        // has that id.
        ContentValues contentValues = new ContentValues();
        contentValues.put("shop_name", shop_name);
        contentValues.put("address", address);
        contentValues.put("email", email);
        contentValues.put("mobile", mobile);
        contentValues.put("gstin", gstin);
        return db.update("user_table", contentValues, "id=?", new String[]{id});

    }


    /**
     * Returns the number of rows removed, either 0 or 1 because id is the primary key.
     */
    int deleteEditSettings(SQLiteDatabase db,String id){
        return db.delete("user_table","id=?",new String[]{id});
    }


    /**
     * The name is used as the LIKE pattern exactly as given, with no % added, so it matches whole
     * names without regard to ASCII case unless the caller includes wildcards.
     */
    public Cursor getStocksByHeadset(String headsetName,SQLiteDatabase db) {
        return db.rawQuery("select * from add_table where headset_name like ?", new String[]{headsetName});
    }

    Cursor getStocksAllByHeadsetDate(String starting_date,String ending_date,String headsetName,SQLiteDatabase db){
        // Date() parses the stored and given values, so date_only must be in a form such as
        // 2023-04-01. A value it cannot parse gives NULL, and that row drops out. Both end dates
        // are included in the range.
        return db.rawQuery("select * from add_table where headset_name =? and (Date(date_only) >= Date(?) and Date(date_only) <= Date(?))",new String[]{headsetName,starting_date,ending_date});
    }




    void deleteFirstRow(SQLiteDatabase db,String rowid) {
        // Removes the row whose id is given, whatever its position in the table.
        db.delete("user_table", "id=?", new String[]{rowid});
    }

    public boolean existsInStock(String imeinumber,SQLiteDatabase db) {

        // Existence is decided by whether moveToFirst finds a row. The cursor is closed here
        // before the result is returned.
        String Query = "select * from " + "add_table" + " where " + "imei" + "=?";
        Cursor cursor = db.rawQuery(Query, new String[]{imeinumber});
        boolean checkifexists = cursor.moveToFirst();
        cursor.close();

        return checkifexists;
    }


    // This method is for fetching all rows of information from the table user_table
    Cursor getInformation( SQLiteDatabase db) {
        // Returns every settings row, whatever its status.
        Cursor cursor = db.rawQuery("select * from user_table", null);
        return cursor;

    }

    //This method is for inserting single row of information to the add_table
    void insertAdd(String add_head_name, String add_head_imei, String date,String price,String date_only,String timestamp, SQLiteDatabase db) {
        // status is always stored as "added". date keeps the full date and time while date_only
        // feeds the Date() range filters; timestamp orders the history queries.
        ContentValues add_table = new ContentValues();
        add_table.put("headset_name", add_head_name);
        add_table.put("imei", add_head_imei);
        add_table.put("date", date);
        add_table.put("date_only", date_only);
        add_table.put("price", price);
        add_table.put("timestamp", timestamp);
        add_table.put("status","added");

        db.insert("add_table", null, add_table);
    }

    void insertAddSales(String add_head_name, String add_head_imei, String date,String price,String date_only,String timestamp, SQLiteDatabase db) {
        // Same row shape as insertAdd, stored in the sales pair of tables that getSalesHistory
        // reads.
        ContentValues add_table_sales = new ContentValues();
        add_table_sales.put("headset_name", add_head_name);
        add_table_sales.put("imei", add_head_imei);
        add_table_sales.put("date", date);
        add_table_sales.put("date_only", date_only);
        add_table_sales.put("price", price);
        add_table_sales.put("timestamp", timestamp);
        add_table_sales.put("status","added");

        db.insert("add_table_sales", null, add_table_sales);
    }


    //Retrieving all the info from the  table(add_table)
    Cursor getAddAll(SQLiteDatabase db)
    {
        // Newest entries come first because ids grow with each insert.
        Cursor cursor = db.rawQuery("select * from add_table order by id desc",null);
        return cursor;

    }
    Cursor getAddAllFilter(String constraint,SQLiteDatabase db) {

        // The same term is wrapped as %term% for all four columns. For example, "12" matches any
        // row whose name, imei, date or price text contains "12".
        return db.rawQuery("select * from add_table where headset_name like ? or imei like ? or date like ? or price like ? order by id desc",new String[]{"%"+constraint+"%","%"+constraint+"%","%"+constraint+"%","%"+constraint+"%"});
    }

    Cursor getSingleDataAdd(String imei_No,SQLiteDatabase db){
        return db.rawQuery("select * from add_table where imei=?",new String[]{imei_No});
    }

    //check whether the given imei exists in add_table
    boolean isExistsAdd(String imei,SQLiteDatabase db) {
        // Has the same result as existsInStock; the cursor is closed before returning.
        Cursor cursor = db.rawQuery("select * from add_table where imei=?",new String []{imei});
        boolean existence = cursor.moveToFirst();
        cursor.close();
        return existence;
    }

    //The below function updates the particular row
    int updateAdd(String unique_id,String head_name,String price,SQLiteDatabase db) {

        // Only name and price change; imei, dates and status stay as they were. Returns the count
        // of updated rows.
        ContentValues updated_values = new ContentValues();
        updated_values.put("headset_name", head_name);
        updated_values.put("price", price);
        return db.update("add_table",updated_values,"id=?",new String[]{unique_id});

    }

    void updateAddAllItems(String head_name,String price,String idd,SQLiteDatabase db) {

        // idd is a comma-separated list of ids. For "3, 7,9" the statement becomes "in (?,?,?)"
        // with arguments [head_name, price, "3", "7", "9"]. The two set values must come first
        // because their placeholders come first in the SQL.
        String[] ids = splitIdList(idd);
        db.execSQL("update add_table set headset_name = ?,price = ? where [id] in (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ");", withLeadingArgs(ids, head_name, price));
    }

    private static String[] splitIdList(String idList) {
        // String.split drops trailing empty strings, so "3,7," gives ["3","7"]. Trimming turns "
        // 7" into "7" so it matches the integer id.
        String[] ids = idList.split(",");
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
        }
        return ids;
    }

    private static Object[] withLeadingArgs(String[] ids, Object first, Object second) {
        // The first two slots hold the set values, and the ids fill slots 2 through n+1. For three
        // ids the array has five entries.
        Object[] args = new Object[ids.length + 2];
        args[0] = first;
        args[1] = second;
        System.arraycopy(ids, 0, args, 2, ids.length);
        return args;
    }

    //The below function updates the particular row(ADD SALES)
    int updateAddSales(String sales_unique_id,String sales_head_name,String sales_price,SQLiteDatabase db) {

        // The sales-table counterpart of updateAdd; it returns the count of updated rows.
        ContentValues updated_values_sales = new ContentValues();
        updated_values_sales.put("headset_name", sales_head_name);
        updated_values_sales.put("price", sales_price);
        return db.update("add_table_sales",updated_values_sales,"id=?",new String[]{sales_unique_id});

    }

    void updateAddAllSales(String head_name,String price,String idd,SQLiteDatabase db) {

        Log.d("idssssssss"," "+idd);
        String[] ids = splitIdList(idd);
        // Builds the same placeholder list as updateAddAllItems, but for add_table_sales.
        db.execSQL("update add_table_sales set headset_name = ?,price = ? where [id] in (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ");", withLeadingArgs(ids, head_name, price));
    }

    int deleteRowAdd(String unique,SQLiteDatabase db){

        // Deletes by id and returns 0 or 1.
        return db.delete("add_table","id=?", new String[]{unique});
    }

    int deleteRowAddSales(String salesUnique,SQLiteDatabase db){

        return db.delete("add_table_sales", "id=?", new String[]{salesUnique});
    }

    int deleteMultipleRowsAdd(String[] imeiList,SQLiteDatabase db) {
        // One placeholder is made per imei, so ["111","222"] becomes "imei in (?,?)". The return
        // value counts every matching row, including repeated imeis.
        return db.delete("add_table", String.format("imei in (%s)",
                TextUtils.join(",", Collections.nCopies(imeiList.length, "?"))), imeiList);
    }


    // This method is for inserting single row of information to the sold table
    void insertSold(String headName, String ItemID, String date, String price,String date_only,String timestamp,SQLiteDatabase db) {
        // status is always "sold", which tells these rows apart from "added" ones when the two
        // kinds are shown side by side.
        ContentValues sold_table_values = new ContentValues();
        sold_table_values.put("headset_name", headName);
        sold_table_values.put("imei", ItemID);
        sold_table_values.put("date", date);
        sold_table_values.put("price",price);
        sold_table_values.put("timestamp",timestamp);
        sold_table_values.put("date_only",date_only);
        sold_table_values.put("status","sold");


        db.insert("sold_table", null, sold_table_values);


    }

    void insertSoldSales(String headName, String ItemID, String date, String price,String date_only,String timestamp,SQLiteDatabase db) {
        // Same row shape as insertSold, stored in the table that the sales history unions with
        // add_table_sales.
        ContentValues sold_table_values_sales = new ContentValues();
        sold_table_values_sales.put("headset_name", headName);
        sold_table_values_sales.put("imei", ItemID);
        sold_table_values_sales.put("date", date);
        sold_table_values_sales.put("price",price);
        sold_table_values_sales.put("timestamp",timestamp);
        sold_table_values_sales.put("date_only",date_only);
        sold_table_values_sales.put("status","sold");
        db.insert("sold_table_sales", null, sold_table_values_sales);


    }

    //This method is for fetching the dateonly column to find out the starting date of the sold table
    Cursor getSolStartDAteOnly(SQLiteDatabase db)
    {
        // The first row belongs to the lowest id, the earliest insert; it is the earliest date
        // only if rows were entered in date order.
        Cursor cursor = db.rawQuery("select date_only from sold_table order by id asc",null);
        return cursor;

    }
    Cursor getSolSalesStartDAteOnly(SQLiteDatabase db)
    {
        // Same first-row rule as getSolStartDAteOnly, applied to the sold sales table.
        Cursor cursor = db.rawQuery("select date_only from sold_table_sales order by id asc",null);
        return cursor;

    }



    void deleteSoldSalesRow(String sold_sales_item_id,SQLiteDatabase db) {
        // Deletes a single sold sales row by id.
        db.delete("sold_table_sales", "id = ?", new String[]{sold_sales_item_id});
    }

    void deleteAddSalesRow(String add_sales_item_id,SQLiteDatabase db) {
        // Deletes a single added sales row by id.
        db.delete("add_table_sales", "id = ?", new String[]{add_sales_item_id});
    }


    //Retrieving the sold information of a particular headset between two dates
    Cursor getSoldAllByHeadsetDate(String starting_date,String ending_date,String headsetName,SQLiteDatabase db){
        // Matches the name with = under nocase, so case is ignored but the whole name must match;
        // both range ends are included.
        return db.rawQuery("select * from sold_table where headset_name =? and (Date(date_only) >= Date(?) and Date(date_only) <= Date(?))",new String[]{headsetName,starting_date,ending_date});
    }

    //Retrieving the sold information between two dates
    Cursor getSoldBWDateDesc(String starting_date,String ending_date,String headsetName,String count,SQLiteDatabase db)
    {
        // Groups sold rows in the range by name; sum(price) turns the text prices into numbers.
        // The having clause keeps a group when its name contains the name term or its count
        // contains the count term as text, so count "2" matches 2, 12 and 20. Larger groups come
        // first.
        return db.rawQuery("select headset_name,sum(price),count(headset_name) as count from sold_table where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) group by headset_name having headset_name like ? or count like ? order by count desc", new String[]{starting_date, ending_date,"%"+headsetName+"%","%"+count+"%"});
    }

    Cursor getSoldBWDateAsc(String starting_date,String ending_date,String headsetName,String count,SQLiteDatabase db)
    {
        // Same grouping and filter as getSoldBWDateDesc, with smaller groups first.
        return db.rawQuery("select headset_name,sum(price),count(headset_name) as count from sold_table where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) group by headset_name having headset_name like ? or count like ? order by count asc", new String[]{starting_date, ending_date,"%"+headsetName+"%","%"+count+"%"});
    }

    Cursor getSoldDesc(SQLiteDatabase db)
    {
        // Covers all dates; count(*) is named numb so it can be sorted on.
        return db.rawQuery("select headset_name,sum(price),count(*) as numb from sold_table group by headset_name order by numb desc", null);
    }

    Cursor getSoldAsc(SQLiteDatabase db)
    {
        // Returns only name and count columns, with the smallest groups first.
        return db.rawQuery("select headset_name,count(headset_name) as numb from sold_table group by headset_name order by numb asc", null);
    }


    Cursor getSoldInfoFilter(String starting_date,String ending_date,String headsetName,String count,SQLiteDatabase db) {

        // Same query as getSoldBWDateDesc.
        return db.rawQuery("select headset_name,sum(price), count(headset_name) as count from sold_table where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) group by headset_name having headset_name like ? or count like ? order by count desc", new String[]{starting_date, ending_date,"%"+headsetName+"%","%"+count+"%"});
    }

    int deleteRowSold(SQLiteDatabase db,String imei){
       // Removes every sold_table row with that imei and returns how many there were.
       return db.delete("sold_table", "imei=?", new String[]{imei});
    }


    Cursor getStocksStartDateOnly(SQLiteDatabase db)
    {
        // The first row is the earliest inserted stock entry.
        Cursor cursor = db.rawQuery("select date_only from add_table order by id asc",null);
        return cursor;

    }


    Cursor getStocksSalesStartDateOnly(SQLiteDatabase db)
    {
        // Same first-row rule for add_table_sales.
        Cursor cursor = db.rawQuery("select date_only from add_table_sales order by id asc",null);
        return cursor;

    }



    Cursor getStocksInfo(SQLiteDatabase db)
    {
        // Has no order by, so groups come back in whatever order SQLite produces. Columns keep
        // their expression names, such as sum(price).
        return db.rawQuery("select headset_name,sum(price),count(*) from add_table group by headset_name", null);
    }



    Cursor getStocksInfoFilter(String starting_date,String ending_date,String headsetName,String count,SQLiteDatabase db) {

        // Same shape as getStocksBWDateDesc over add_table.
        return db.rawQuery("select headset_name,sum(price), count(headset_name) as count from add_table where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) group by headset_name having headset_name like ? or count like ? order by count desc", new String[]{starting_date, ending_date,"%"+headsetName+"%","%"+count+"%"});
    }


    Cursor getSalesHistory(String starting_date,String end_date,String offset,SQLiteDatabase db)
    {
        // Both sales tables are merged with union all and then filtered by date. Each page has 20
        // rows; offset "40" gives the third page. ids can repeat across the two tables, so status
        // tells them apart. timestamp is text, so it sorts by time only when every value has one
        // fixed-width format.
        return db.rawQuery("select id,headset_name,imei,price,status, date_only,date,timestamp from " +
                "(select id,headset_name,imei,price,status,date_only,date,timestamp from add_table_sales union all " +
                "select id,headset_name,imei,price,status,date_only,date,timestamp from sold_table_sales) " +
                "where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) " +
                " order by timestamp desc limit 20 offset ?",new String[]{starting_date,end_date,offset});
    }


    Cursor getSalesHistorySearch(String starting_date,String end_date,String search,String offset,SQLiteDatabase db){
        // Search version of getSalesHistory: the term is matched in four columns, and pages hold
        // 30 rows. offset must be the text of an integer.
        return  db.rawQuery("select id,headset_name,imei,price,status, date_only,date,timestamp from " +
                "(select id,headset_name,imei,price,status,date_only,date,timestamp from add_table_sales union all " +
                "select id,headset_name,imei,price,status,date_only,date,timestamp from sold_table_sales) " +
                "where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) and (headset_name like ? or imei like ? or price like ? or date_only like ?) " +
                "order by timestamp desc limit 30 offset ?",
                new String[]{starting_date,end_date,
                        "%"+search+"%","%"+search+"%","%"+search+"%","%"+search+"%",offset});

    }


    Cursor getSalesHistoryAdded(String starting_date,String end_date,SQLiteDatabase db)
    {
        // Returns the whole date range with no paging.
        return db.rawQuery("select * from add_table_sales where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) order by timestamp desc",new String[]{starting_date,end_date});
    }

    Cursor getSalesHistoryAddedSearch(String starting_date,String end_date,String search,String offset,SQLiteDatabase db){
        // Pages of 30 rows, matched on the same four columns as the combined search.
        return  db.rawQuery("select * from add_table_sales where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) and (headset_name like ? or imei like ? or price like ? or date_only like ?) " +
                "order by timestamp desc limit 30 offset ?",
                new String[]{starting_date,end_date,
                        "%"+search+"%","%"+search+"%","%"+search+"%","%"+search+"%",offset});
    }

    Cursor getSalesHistoryAddedSearchAmount(String starting_date,String end_date,String search,SQLiteDatabase db) {
        // Uses the same filter as getSalesHistoryAddedSearch but without paging, so the total
        // covers every match and not just one page. sum returns NULL when nothing matches.
        return db.rawQuery("select sum(price) from add_table_sales where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) and (headset_name like ? or imei like ? or price like ? or date_only like ?)",
                new String[]{starting_date, end_date,
                        "%" + search + "%", "%" + search + "%", "%" + search + "%", "%" + search + "%"});
    }
    Cursor getSalesHistorySold(String starting_date,String end_date,SQLiteDatabase db)
    {
        // Sold-side counterpart of getSalesHistoryAdded.
        return db.rawQuery("select * from sold_table_sales where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) order by timestamp desc",new String[]{starting_date,end_date});
    }
    Cursor getSalesHistorySoldSearch(String starting_date,String end_date,String search,String offset,SQLiteDatabase db){
        // Sold-side counterpart of getSalesHistoryAddedSearch.
        return  db.rawQuery("select * from sold_table_sales where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) and (headset_name like ? or imei like ? or price like ? or date_only like ?) " +
                "order by timestamp desc limit 30 offset ?",
                new String[]{starting_date,end_date,
                        "%"+search+"%","%"+search+"%","%"+search+"%","%"+search+"%",offset});
    }
    Cursor getSalesHistorySoldSearchAmount(String starting_date,String end_date,String search,SQLiteDatabase db) {
        // A single-row total across every matching sold sales row; it is NULL when none match.
        return db.rawQuery("select sum(price) from sold_table_sales where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) and (headset_name like ? or imei like ? or price like ? or date_only like ?)",
                new String[]{starting_date, end_date,
                        "%" + search + "%", "%" + search + "%", "%" + search + "%", "%" + search + "%"});
    }

    //Retrieving the stock information between two dates
    Cursor getStocksBWDateDesc(String starting_date,String ending_date,String headsetName,String count,SQLiteDatabase db)
    {
        // Same grouping and having rules as getSoldBWDateDesc, applied to stock.
        return db.rawQuery("select headset_name,sum(price), count(headset_name) as count from add_table where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) group by headset_name having headset_name like ? or count like ? order by count desc", new String[]{starting_date, ending_date,"%"+headsetName+"%","%"+count+"%"});
    }

    Cursor getStocksBWDateAsc(String starting_date,String ending_date,String headsetName,String count,SQLiteDatabase db)
    {
        // Ascending version of getStocksBWDateDesc.
        return db.rawQuery("select headset_name,sum(price),count(headset_name) as count from add_table where (Date(date_only) >= Date(?) and Date(date_only) <= Date(?)) group by headset_name having headset_name like ? or count like ? order by count asc", new String[]{starting_date, ending_date,"%"+headsetName+"%","%"+count+"%"});
    }


    //DELETE ALL ROWS OF THE STOCK TABLE
    public void deleteTable_Stocks(SQLiteDatabase db){
        // Clears all rows, but the autoincrement counter keeps going unless resetTableId is called
        // for add_table.
        db.delete("add_table",null,null);
    }


    //INSERT NEW CUSTOMERS
    long insertCustomer(String cust_name, String cust_mobile, String cust_mail,String date,String cust_address,String product_list,String shop_address_list,String tax_list,String discount,String date_only,SQLiteDatabase db){

        // Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
        ContentValues customer_table = new ContentValues();
        customer_table.put("cust_name", cust_name);
        customer_table.put("cust_mobile", cust_mobile);
        customer_table.put("cust_mobile", cust_mobile);
        customer_table.put("cust_email", cust_mail);
        customer_table.put("cust_address",cust_address);
        customer_table.put("date",date);
        customer_table.put("date_only",date_only);
        customer_table.put("discount",discount);
        customer_table.put("product_list",product_list);
        customer_table.put("shopaddress_list",shop_address_list);
        customer_table.put("tax_list",tax_list);

        long inserted = db.insert("customer_table", null, customer_table);
        return  inserted;
    }

    //RETRIEVE LATEST CUSTOMER
    Cursor getCustomers(SQLiteDatabase db)
    {

        // The highest id is the most recent insert, so this yields at most one row.
        Cursor cursor = db.rawQuery("select * from customer_table order by id desc limit 1",null);
        return cursor;

    }


    Cursor getCustomerId(SQLiteDatabase db)
    {

        // Yields only the id of the newest customer; the cursor is empty if the table has no rows.
        Cursor cursor = db.rawQuery("select id from customer_table order by id desc limit 1",null);
        return cursor;

    }


    //RETRIEVE CUSTOMERS OF FILTERED DATES
    public Cursor getCustomersFilter(String starting_date,String ending_date,SQLiteDatabase db){
        // Compares date_only as plain text without Date(), so the inclusive range is correct only
        // for zero-padded year-month-day strings.
        return db.rawQuery("select * from customer_table where date_only >= ? and date_only <= ?;",new String[]{starting_date, ending_date});
    }

    //RETRIEVE CUSTOMERS
    Cursor getCustomersFilter(String name,String mobile,String mail,String address,String date,SQLiteDatabase db)
    {

        // Each field gets its own %term%, and a row matches if any one of the five matches.
        return  db.rawQuery("select * from customer_table where cust_name like ? or cust_mobile like ? or cust_email like ? or cust_address like ? or date like ? order by id desc",new String[]{"%"+name+"%","%"+mobile+"%","%"+mail+"%","%"+address+"%","%"+date+"%"});

    }

    //RETRIEVE CUSTOMERS PAGINATION
    Cursor getCustomersPagination(String name,String mobile,String mail,String address,String date,String offset,SQLiteDatabase db)
    {

        // Same match as the five-term filter, in pages of 20, newest first.
        return  db.rawQuery("select * from customer_table where cust_name like ? or cust_mobile like ? or cust_email like ? or cust_address like ? or date like ? order by id desc limit 20 offset ?",new String[]{"%"+name+"%","%"+mobile+"%","%"+mail+"%","%"+address+"%","%"+date+"%",offset});

    }

    int deletRowCustomer(SQLiteDatabase db,String id){

        // Returns 0 or 1.
        return db.delete("customer_table","id=?",new String[]{id});

    }

    //INSERTING NAV HEADER DATA
    long  inserNav(String user_name,String user_email,String shop_name,String user_number,String city,SQLiteDatabase db){

        // Returns the new row id, or -1 on failure.
        ContentValues nav_table = new ContentValues();
        nav_table.put("user_name",user_name);
        nav_table.put("user_email",user_email);
        nav_table.put("shop_name",shop_name);
        nav_table.put("user_number",user_number);
        nav_table.put("city",city);

        long nav = db.insert("nav_table",null,nav_table);
        return nav;
    }


    //GETTING NAV HEADER DATA
    Cursor getNav(SQLiteDatabase db)
    {

        // Returns every header row; which one the caller shows is up to the caller.
        Cursor results = db.rawQuery("select * from nav_table",null);
        return results;

    }


    int updateNav(String username,String useremail,String shopname,String usernumber,SQLiteDatabase db,String idd){

        // city is not in the update, so it keeps its stored value.
        ContentValues navTableUpdate = new ContentValues();
        navTableUpdate.put("user_name",username);
        navTableUpdate.put("user_email",useremail);
        navTableUpdate.put("shop_name",shopname);
        navTableUpdate.put("user_number",usernumber);

       return db.update("nav_table",navTableUpdate,"id=?",new String[]{idd});
    }

    void insertContacts(String headset,String name,SQLiteDatabase db){
        // Nothing stops the same headset and name from being inserted twice.
        ContentValues contentValues =  new ContentValues();
        contentValues.put("headset",headset);
        contentValues.put("name",name);
        db.insert("headset_table",null,contentValues);
    }

    Cursor contactCounts(SQLiteDatabase db){
        // The cursor holds one row with one column, the row count.
        return db.rawQuery("select count(*) from headset_table",null);
    }


    Cursor getContacts(SQLiteDatabase db){

        // Returns all headset rows in SQLite's own order.
        return db.rawQuery("select * from headset_table" ,null);
    }


    //REtrieve filtered headset names
    Cursor getFilteredContacts(String headset,String name,String offset,SQLiteDatabase db){

        // Has no order by, so the order across pages of 20 is whatever SQLite returns.
        return db.rawQuery("select * from headset_table where headset like ? or name like ? limit 20 offset ?" ,new String[]{"%"+headset+"%","%"+name+"%",offset});

    }


    void deleteContacts(SQLiteDatabase db){
        // Removes every row; the table has no counter to reset.
        db.delete("headset_table",null,null);

    }


    //TO SET THE PURCHASED INFO
    void setPurchasedInfo(String status,String amount,String txId,String date,SQLiteDatabase db){
        // Each call adds a new row, so several purchase records can build up.
        ContentValues contentValues = new ContentValues();
        contentValues.put("purchased",status);
        contentValues.put("amount",amount);
        contentValues.put("tx_id",txId);
        contentValues.put("purchased_date",date);
        db.insert("purchased_table",null,contentValues);
    }

    Cursor getPurchasedData(SQLiteDatabase db){

        // Returns every purchase row.
        return  db.rawQuery("select * from purchased_table",null);
    }


    void storeInstallation_date(String date_installed,String expiryDate,SQLiteDatabase db){

        // Each call adds a row; getInstallationDate returns all of them.
        ContentValues contentValues = new ContentValues();
        contentValues.put("installation_date",date_installed);
        contentValues.put("expiry_date",expiryDate);
        db.insert("installation_date_table",null,contentValues);
    }


    Cursor getInstallationDate(SQLiteDatabase db){


        // Returns every install-date row.
        return db.rawQuery("select * from installation_date_table",null);
    }


    //Resets the autoincrement counter of the given table
    public void resetTableId(SQLiteDatabase db,String tableName){

        // sqlite_sequence keeps the last id handed out for each autoincrement table. With the
        // table empty, the next insert gets id 1. If rows with higher ids remain, numbering
        // continues past the highest of them. A table that has never had an insert has no row
        // here, so nothing is updated.
        ContentValues contentValues = new ContentValues();
        contentValues.put("seq","0");
        db.update("sqlite_sequence",contentValues,"name=?",new String[]{tableName});
    }
    void insertInvoiceDetails(int invoice_number,String customerId,String date,SQLiteDatabase db) {
        // invoice_number is bound as an integer; customerId stays text, so "12" and "012" are
        // different customers to getInvoiceNumber.
        ContentValues invoice_table = new ContentValues();
        invoice_table.put("invoice_number",invoice_number);
        invoice_table.put("customer_id",customerId);
        invoice_table.put("date",date);

        db.insert("invoice_table",null,invoice_table);
    }

    Cursor getInvoiceNumber(String customerId,SQLiteDatabase db) {

        // Exact text match on customer_id, which may give several invoices.
        return  db.rawQuery("select * from invoice_table where customer_id = ?",new String[]{customerId});
    }


    Cursor getInvoiceDetails(SQLiteDatabase db) {

        // The newest invoice row comes first.
        return  db.rawQuery("select * from invoice_table order by id desc",null);
    }

    void insertEnquiryCustomers(String name,String number,String email,String description,String date,SQLiteDatabase db){

        // date is stored as the caller's string.
        ContentValues enquiry_table = new ContentValues();
        enquiry_table.put("name",name);
        enquiry_table.put("mobile",number);
        enquiry_table.put("email",email);
        enquiry_table.put("description",description);
        enquiry_table.put("date",date);
        db.insert("enquiry_table",null,enquiry_table);
    }

    Cursor getEnquiryCustomers(SQLiteDatabase db){
        // The newest enquiries come first.
        return  db.rawQuery("select * from enquiry_table order by id desc",null);

    }

    //RETRIEVE Enquiry PAGINATION
    Cursor getFilteredEnquiry(String search,String offset,SQLiteDatabase db){

        // One term is searched across five columns, in pages of 20, newest first.
        return  db.rawQuery("select * from enquiry_table where name like ? or mobile like ? or email like ? or description like ? or date like ? order by id desc limit 20 offset ?",new String[]{"%"+search+"%","%"+search+"%","%"+search+"%","%"+search+"%","%"+search+"%",offset});
    }

    void deleteEnquiryCustomers(String customerid,SQLiteDatabase db ){
        // Deletes the single enquiry with this id.
        db.delete("enquiry_table","id = ?",new String[]{customerid});
    }
}
