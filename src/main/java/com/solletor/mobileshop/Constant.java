/*
 * Holds the names used in SQL: user_table with id, shop name, two mobile, email and address
 * columns, and table_stocks with id, date, IMEI, price and headset name columns.
 */
package com.solletor.mobileshop;

/**
 * SQL table and column names.
 */
public class Constant {

    public static final String TABLE_NAME = "user_table";
    public static final String ID = "id";
    public static final String SHOP_NAME = "shop_name";
    public static final String MOBILE1 = "mobile1";
    public static final String MOBILE2 = "mobile2";
    public static final String EMAIL = "email";
    public static final String ADDRESS = "address";

    //StocksTable
    public static final String TABLE_STOCKS = "table_stocks";
    public static final String ID_STOCKS = "id_stocks";
    public static final String DATE = "date";
    public static final String IMEI = "imei";
    public static final String PRICE = "price";
    public static final String HEADSET_NAME = "headset_name";

}
