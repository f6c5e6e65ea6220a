/*
 * Exercises DbHelper's stock, sales and history queries directly on the test database. add writes
 * each phone through both insertAdd and insertAddSales, and sell writes through insertSold and
 * insertSoldSales, so the stock queries and the history queries see the same rows. The order
 * counter gives every insert a larger timestamp, which makes newest-first orders predictable. The
 * cursor helpers reduce results to a count, the first value, "model|sum|count" strings or IMEI
 * lists, and each helper closes its cursor.
 */
package com.solletor.mobileshop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbQueriesTest {
    /**
     * Most queries use January 2025, and the first test shows both ends are included.
     */
    private static final String FROM = "2025-01-01", TO = "2025-01-31";
    private DbHelper db;
    private SQLiteDatabase sql;
    /**
     * JUnit creates a new instance for every test, so the counter starts at 0 each time and rises
     * by one per add or sell.
     */
    private int order;

    @Before
    public void setUp() {
        TestSupport.reset();
        db = TestSupport.db();
        sql = TestSupport.write();
    }

    @Test
    public void dateRangesIncludeBothEndsAndExcludeOutsideDates() {
        // The days are the day before FROM, FROM, mid-month, TO and the day after TO, so three
        // fall inside the range. The IMEI suffix drops the first three digits of the date, so
        // "20250115" gives "50115" and every day gets a distinct IMEI.
        for (String day : asList("2024-12-31", "2025-01-01", "2025-01-15", "2025-01-31", "2025-02-01")) {
            add("Redmi Note 7", "3569380356" + day.replace("-", "").substring(3), "9999", day);
            sell("Galaxy S9", "3520990017" + day.replace("-", "").substring(3), "45000", day);
        }
        // Lower-case "redmi note 7" still matches rows saved as "Redmi Note 7".
        assertEquals(3, count(db.getStocksAllByHeadsetDate(FROM, TO, "redmi note 7", sql)));
        assertEquals(3, count(db.getSoldAllByHeadsetDate(FROM, TO, "Galaxy S9", sql)));
        assertEquals(1, count(db.getStocksAllByHeadsetDate("2025-01-15", "2025-01-15", "Redmi Note 7", sql)));
        // The history combines both tables: 3 adds + 3 sells = 6 rows from offset 0.
        assertEquals(6, count(db.getSalesHistory(FROM, TO, "0", sql)));
        assertEquals(3, count(db.getSalesHistoryAdded(FROM, TO, sql)));
        assertEquals(3, count(db.getSalesHistorySold(FROM, TO, sql)));
        // Three in-range Redmi adds at 9999 each sum to 29997.0. Below, three Galaxy sales at
        // 45000 sum to 135000.0.
        assertEquals(asList("redmi note 7|29997.0|3"), groups(db.getStocksInfoFilter(FROM, TO, "", "", sql)));
        assertEquals(asList("galaxy s9|135000.0|3"), groups(db.getSoldBWDateAsc(FROM, TO, "", "", sql)));
    }

    @Test
    public void groupsByModelIgnoringCaseWithCountsSumsAndOrder() {
        add("Redmi Note 7", "356938035643809", "9999", "2025-01-02");
        add("redmi note 7", "356938035643817", "10499", "2025-01-04");
        add("Redmi Note 7", "356938035643825", "9999", "2025-01-06");
        add("Galaxy S9", "352099001761481", "45000", "2025-01-03");
        add("Moto G6", "359881030314350", "12500", "2025-01-05");
        add("Moto G6", "359881030314368", "12000", "2025-01-07");
        // Groups merge names that differ only in case: Redmi gives 9999 + 10499 + 9999 = 30497
        // over 3 phones, and Moto gives 12500 + 12000 = 24500 over 2. Desc and Asc return the same
        // groups in opposite order.
        assertEquals(asList("redmi note 7|30497.0|3", "moto g6|24500.0|2", "galaxy s9|45000.0|1"), groups(db.getStocksBWDateDesc(FROM, TO, "", "", sql)));
        assertEquals(asList("galaxy s9|45000.0|1", "moto g6|24500.0|2", "redmi note 7|30497.0|3"), groups(db.getStocksBWDateAsc(FROM, TO, "", "", sql)));
        assertEquals(asList("moto g6|24500.0|2"), groups(db.getStocksInfoFilter(FROM, TO, "moto", "moto", sql)));
        assertEquals(asList("redmi note 7|30497.0|3"), groups(db.getStocksInfoFilter(FROM, TO, "3", "3", sql)));
        sell("Galaxy S9", "352099001761481", "45000", "2025-01-08");
        sell("Redmi Note 7", "356938035643809", "10999", "2025-01-09");
        sell("REDMI NOTE 7", "356938035643817", "11499", "2025-01-10");
        // "Redmi Note 7" and "REDMI NOTE 7" sales merge into one group: 10999 + 11499 = 22498 over
        // 2 phones.
        assertEquals(asList("redmi note 7|22498.0|2", "galaxy s9|45000.0|1"), groups(db.getSoldDesc(sql)));
        assertEquals(asList("redmi note 7|22498.0|2", "galaxy s9|45000.0|1"), groups(db.getSoldBWDateDesc(FROM, TO, "", "", sql)));
    }

    @Test
    public void pagesFollowOffsetAndLimitAcrossBothSalesTables() {
        // "%05d" pads the index, so every IMEI is 15 digits and unique: 25 adds on 10 January and
        // 20 sales on 12 January.
        for (int i = 0; i < 25; i++) add("Redmi Note 7", String.format("3569380356%05d", i), "9999", "2025-01-10");
        for (int i = 0; i < 20; i++) sell("Galaxy S9", String.format("3520990017%05d", i), "45000", "2025-01-12");
        List<String> all = new ArrayList<>();
        // getSalesHistory pages by 20, so offsets 0, 20 and 40 return 20, 20 and 5 rows. Getting
        // 45 distinct IMEIs shows the pages neither overlap nor skip rows.
        for (int offset = 0; offset < 60; offset += 20) {
            List<String> page = imeis(db.getSalesHistory(FROM, TO, String.valueOf(offset), sql));
            assertEquals(offset < 40 ? 20 : 5, page.size());
            all.addAll(page);
        }
        assertEquals(45, all.stream().distinct().count());
        // The last sale (index 19) comes first and the first add (index 0) comes last, so both
        // tables are merged newest first.
        assertEquals("352099001700019", all.get(0));
        assertEquals("356938035600000", all.get(44));
        // The search variant pages by 30 instead of 20, and its offset-30 page must equal rows 30
        // to 44 of the unfiltered history.
        assertEquals(30, count(db.getSalesHistorySearch(FROM, TO, "", "0", sql)));
        assertEquals(all.subList(30, 45), imeis(db.getSalesHistorySearch(FROM, TO, "", "30", sql)));
        assertEquals(25, count(db.getSalesHistoryAddedSearch(FROM, TO, "", "0", sql)));
        // Only 20 sales exist, so the sold search from offset 30 is empty.
        assertEquals(0, count(db.getSalesHistorySoldSearch(FROM, TO, "", "30", sql)));
    }

    @Test
    public void searchMatchesNameImeiAndPriceWithinTheDateRange() {
        add("Redmi Note 7", "356938035643809", "9999", "2025-01-02");
        add("Galaxy S9", "352099001761481", "45000", "2025-01-03");
        add("Galaxy S9", "352099001761499", "43999", "2025-02-02");
        sell("Redmi Note 7", "356938035643809", "10999", "2025-01-09");
        // getAddAllFilter takes no dates, so the February Galaxy is included and comes first.
        // "803564" matches part of an IMEI, and "43999" matches a price.
        assertEquals(asList("352099001761499", "352099001761481"), imeis(db.getAddAllFilter("galaxy", sql)));
        assertEquals(asList("356938035643809"), imeis(db.getAddAllFilter("803564", sql)));
        assertEquals(asList("352099001761499"), imeis(db.getAddAllFilter("43999", sql)));
        // The Redmi phone appears twice because its add row and its sell row share the IMEI.
        assertEquals(asList("356938035643809", "356938035643809"), imeis(db.getSalesHistorySearch(FROM, TO, "redmi", "0", sql)));
        assertEquals(asList("352099001761481"), imeis(db.getSalesHistorySearch(FROM, TO, "0017614", "0", sql)));
        assertEquals("45000", first(db.getSalesHistoryAddedSearchAmount(FROM, TO, "galaxy", sql)));
        // The February add is outside the range, so the amounts are 45000 for "galaxy" and 9999 +
        // 45000 = 54999 for an empty term.
        assertEquals("54999", first(db.getSalesHistoryAddedSearchAmount(FROM, TO, "", sql)));
        assertEquals("10999", first(db.getSalesHistorySoldSearchAmount(FROM, TO, "4380", sql)));
    }

    private void add(String name, String imei, String price, String day) {
        // Both tables get the same name, IMEI, time, price, day and timestamp for one phone.
        String ts = String.valueOf(1736000000 + order++);
        db.insertAdd(name, imei, day + " 10:15:00", price, day, ts, sql);
        db.insertAddSales(name, imei, day + " 10:15:00", price, day, ts, sql);
    }

    private void sell(String name, String imei, String price, String day) {
        String ts = String.valueOf(1736000000 + order++);
        db.insertSold(name, imei, day + " 18:40:00", price, day, ts, sql);
        db.insertSoldSales(name, imei, day + " 18:40:00", price, day, ts, sql);
    }

    private static int count(Cursor c) {
        try (Cursor cursor = c) {
            return cursor.getCount();
        }
    }

    private static String first(Cursor c) {
        try (Cursor cursor = c) {
            // Column 0 of the first row, or null when the cursor is empty.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static List<String> groups(Cursor c) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = c) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0).toLowerCase() + "|" + cursor.getDouble(1) + "|" + cursor.getInt(2));
        }
        return rows;
    }

    private static List<String> imeis(Cursor c) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = c) {
            while (cursor.moveToNext()) rows.add(cursor.getString(cursor.getColumnIndex("imei")));
        }
        return rows;
    }
}
