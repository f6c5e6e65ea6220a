/*
 * Robolectric tests for the stock and sold screens: StocksActivity's per-model summary with its
 * date range, total, search and sort, StockDetailsActivity's per-phone edit and delete dialogs,
 * and SoldActivity's list with long-press delete. Rows are seeded straight into the database by
 * stock and sold, each writing a phone to a main table and its sales table. The screen mode is
 * stored as sold_or_stocks in SharedPrefManager before the summary opens. Helpers idle the main
 * looper for 100 ms after each action, lay lists out through TestSupport.laidOut so view holders
 * exist, and flatten rows into pipe-joined text for comparison with the database reads from
 * stored.
 */
package com.solletor.mobileshop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StocksTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void stockSummaryGroupsByModelWithDatesSearchAndSort() {
        // Seeds six phones over days 1 to 6: two of the first model, one of the second and three
        // of the third.
        stock("Redmi Note 7", "356938035643809", "9999", 1);
        stock("Galaxy S9", "352099001761481", "45000", 3);
        stock("Redmi Note 7", "356938035643817", "10499", 5);
        for (int i = 0; i < 3; i++) stock("Moto G6", "35988103031435" + i, "12500", 6);
        StocksActivity a = summary("stocks");
        // The start date is the earliest stocked day and the end date is today; the total is 9999
        // + 45000 + 10499 + 3 × 12500 = 102998.0.
        assertEquals("01-01-2025", text(a, R.id.text_start_date));
        assertEquals(Utils.convertDateToString(new Date()), text(a, R.id.text_end_date));
        assertEquals("102998.0", text(a, R.id.text_total_amount));
        // Summary rows are model|count and are compared as sets, because this test does not fix
        // the default order.
        assertEquals(new HashSet<>(asList("Galaxy S9|1", "Moto G6|3", "Redmi Note 7|2")), new HashSet<>(summaryRows(a)));
        // Search filters on model text, and an empty query brings every row back.
        search(a, "S9");
        assertEquals(asList("Galaxy S9|1"), summaryRows(a));
        search(a, "");
        // Sorting is by count, not amount: high gives 3, 2, 1 even though the single phone is the
        // most expensive, and low gives the reverse.
        sort(a, R.id.sort_high);
        assertEquals(asList("Moto G6|3", "Redmi Note 7|2", "Galaxy S9|1"), summaryRows(a));
        sort(a, R.id.sort_low);
        assertEquals(asList("Galaxy S9|1", "Redmi Note 7|2", "Moto G6|3"), summaryRows(a));
        // The date picker month is zero-based, so 0 is January. Moving the start to day 5 drops
        // the day-1 and day-3 phones, leaving 3 × 12500 + 10499 = 47999.0.
        a.findViewById(R.id.layout_start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 0, 5);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("05-01-2025", text(a, R.id.text_start_date));
        assertEquals(asList("Moto G6|3", "Redmi Note 7|1"), summaryRows(a));
        assertEquals("47999.0", text(a, R.id.text_total_amount));
    }

    @Test
    public void detailsEditAndDeleteOneRowAndRefreshTheSummary() {
        stock("Redmi Note 7", "356938035643809", "9999", 1);
        stock("Redmi Note 7", "356938035643817", "10499", 5);
        StocksActivity a = summary("stocks");
        StockDetailsActivity d = details(a, 0);
        // Details for the first summary row list both phones of that model, and a blank price is
        // refused with an error on the price field.
        View dialog = openRow(d, 0);
        type(dialog, R.id.edt_price, " ");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Price can't be empty!", ((TextView) dialog.findViewById(R.id.edt_price)).getError().toString());
        type(dialog, R.id.edt_price, "9499");
        dialog.findViewById(R.id.btn_save).performClick();
        // After a valid price, save asks whether to change every phone of the model. The negative
        // answer updates only this row, in both add_table and add_table_sales, and the summary
        // total becomes 9499 + 10499 = 19998.0.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Redmi Note 7|9499", "Redmi Note 7|10499"), stored("add_table"));
        assertEquals(asList("Redmi Note 7|9499", "Redmi Note 7|10499"), stored("add_table_sales"));
        assertEquals("19998.0", text(a, R.id.text_total_amount));
        // Confirming delete on row 1 removes it from both tables and from the details list, and
        // the still-open summary drops to a count of 1.
        openRow(d, 1).findViewById(R.id.btn_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Redmi Note 7|9499"), stored("add_table"));
        assertEquals(asList("Redmi Note 7|9499"), stored("add_table_sales"));
        assertEquals(asList("Redmi Note 7|356938035643809"), rows(d, R.id.rv_stocks_datails, R.id.text_mobile, R.id.text_imei));
        assertEquals(asList("Redmi Note 7|1"), summaryRows(a));
    }

    @Test
    public void detailsChangeAllKeepsEachRowsOwnImeiAndId() {
        // Seeds three phones of one model whose IMEIs differ only in the last digit, 0, 1 and 2.
        for (int i = 0; i < 3; i++) stock("Moto G6", "35988103031435" + i, "12500", 6);
        StocksActivity a = summary("stocks");
        StockDetailsActivity d = details(a, 0);
        View dialog = openRow(d, 0);
        type(dialog, R.id.edt_mobile, "Moto G6 Plus");
        type(dialog, R.id.edt_price, "13999");
        type(dialog, R.id.edt_date, "10-01-2025 11:00:00");
        dialog.findViewById(R.id.btn_save).performClick();
        // The positive answer applies the model, price and date to all three rows, while each row
        // keeps its own IMEI and the list stays in id order.
        answer(DialogInterface.BUTTON_POSITIVE);
        List<String> plus = asList("Moto G6 Plus|13999", "Moto G6 Plus|13999", "Moto G6 Plus|13999");
        assertEquals(plus, stored("add_table"));
        assertEquals(plus, stored("add_table_sales"));
        assertEquals(asList("Moto G6 Plus|359881030314350|13999|10-01-2025 11:00:00", "Moto G6 Plus|359881030314351|13999|10-01-2025 11:00:00",
                "Moto G6 Plus|359881030314352|13999|10-01-2025 11:00:00"), rows(d, R.id.rv_stocks_datails, R.id.text_mobile, R.id.text_imei, R.id.text_price, R.id.text_date));
        // Row 2 reopens with its own IMEI after the change-all. A negative answer then changes
        // only its price, and the summary still groups all three under the new model name.
        dialog = openRow(d, 2);
        assertEquals("359881030314352", ((TextView) dialog.findViewById(R.id.edt_imei)).getText().toString());
        type(dialog, R.id.edt_price, "12999");
        dialog.findViewById(R.id.btn_save).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("Moto G6 Plus|13999", "Moto G6 Plus|13999", "Moto G6 Plus|12999"), stored("add_table"));
        assertEquals(asList("Moto G6 Plus|3"), summaryRows(a));
    }

    @Test
    public void soldSummaryAndSoldRowsShowTotalsAndLongPressDeletes() {
        // Seeds four sales over days 2 to 9; the start date is the earliest sale, and the total is
        // 45000 + 9999 + 43999 + 41000 = 139998.0.
        sold("Galaxy S9", "352099001761481", "45000", 2);
        sold("Redmi Note 7", "356938035643809", "9999", 4);
        sold("Galaxy S9", "352099001761499", "43999", 7);
        sold("Galaxy S9", "352099001761507", "41000", 9);
        StocksActivity a = summary("sold");
        assertEquals("02-01-2025", text(a, R.id.text_start_date));
        assertEquals("139998.0", text(a, R.id.text_total_amount));
        assertEquals(asList("Galaxy S9|3", "Redmi Note 7|1"), summaryRows(a));
        // Clicking the first model starts SoldActivity, which is built from that intent and totals
        // the model's three sales as 45000 + 43999 + 41000 = 129999.0.
        rowView(a, R.id.recycler_stock, 0).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SoldActivity.class.getName(), intent.getComponent().getClassName());
        SoldActivity s = Robolectric.buildActivity(SoldActivity.class, intent).setup().get();
        assertEquals("129999.0", text(s, R.id.text_total_amount));
        assertEquals(asList("352099001761481|45000", "352099001761499|43999", "352099001761507|41000"), rows(s, R.id.recyclerview, R.id.text_imei, R.id.text_price));
        // Long-press and confirm deletes the first sale; the summary, still open behind, refreshes
        // to two phones and 139998 − 45000 = 94998.0.
        rowView(s, R.id.recyclerview, 0).performLongClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("352099001761499|43999", "352099001761507|41000"), rows(s, R.id.recyclerview, R.id.text_imei, R.id.text_price));
        assertEquals(asList("Galaxy S9|2", "Redmi Note 7|1"), summaryRows(a));
        assertEquals("94998.0", text(a, R.id.text_total_amount));
    }

    /**
     * Writes one phone through both insertAdd and insertAddSales, dated the given January day at
     * 10:15 with a matching date-only form; the sixth argument is a fixed digit string with the
     * day appended.
     */
    private static void stock(String name, String imei, String price, int day) {
        String date = String.format("%02d-01-2025 10:15:00", day), dateOnly = String.format("2025-01-%02d", day);
        TestSupport.db().insertAdd(name, imei, date, price, dateOnly, "17360057" + day, TestSupport.write());
        TestSupport.db().insertAddSales(name, imei, date, price, dateOnly, "17360057" + day, TestSupport.write());
    }

    private static void sold(String name, String imei, String price, int day) {
        String date = String.format("%02d-01-2025 18:40:00", day), dateOnly = String.format("2025-01-%02d", day);
        TestSupport.db().insertSold(name, imei, date, price, dateOnly, "17360058" + day, TestSupport.write());
        TestSupport.db().insertSoldSales(name, imei, date, price, dateOnly, "17360058" + day, TestSupport.write());
    }

    /**
     * Reads headset_name and price in id order; the table name is concatenated into the SQL, so it
     * must be one of the fixed names used here.
     */
    private static List<String> stored(String table) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = TestSupport.write().rawQuery("select headset_name, price from " + table + " order by id", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1));
        }
        return rows;
    }

    /**
     * The mode is stored before the activity is built, so the new screen sees it.
     */
    private static StocksActivity summary(String mode) {
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setAddOrSell("sold_or_stocks", mode);
        StocksActivity a = Robolectric.buildActivity(StocksActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Clicking a summary row only records the start intent, so the details activity has to be
     * built from that intent here.
     */
    private static StockDetailsActivity details(StocksActivity a, int row) {
        rowView(a, R.id.recycler_stock, row).performClick();
        return Robolectric.buildActivity(StockDetailsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    private static void search(Activity a, String text) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        idle();
    }

    /**
     * The sort menu opens a popup in its own window. The newest root in WindowManagerGlobal's
     * mViews is taken as that popup and searched for its ListView, and the entry with the wanted
     * item id is clicked.
     */
    private static void sort(StocksActivity a, int itemId) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        idle();
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView popup = findList(roots.get(roots.size() - 1));
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == itemId) popup.performItemClick(null, i, 0);
        }
        idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Idling lets the dialog fragment commit so the ADD_UPDATE_DIALOG lookup succeeds.
     */
    private static View openRow(FragmentActivity a, int row) {
        rowView(a, R.id.rv_stocks_datails, row).performClick();
        idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG")).getView();
    }

    /**
     * The latest dialog may be either a framework or a support AlertDialog, so the button is
     * fetched through whichever class it is.
     */
    private static void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.support.v7.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    private static void type(View dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so pending list updates are applied, then lays the list out so its view holders
     * exist.
     */
    private static RecyclerView list(Activity a, int listId) {
        idle();
                return TestSupport.laidOut(a.findViewById(listId), 1600);
    }

    private static View rowView(Activity a, int listId, int row) {
        return list(a, listId).findViewHolderForAdapterPosition(row).itemView;
    }

    private static List<String> summaryRows(StocksActivity a) {
        return rows(a, R.id.recycler_stock, R.id.text_stock_headset, R.id.text_stock_qty);
    }

    /**
     * Joins each row's TextViews, in the order of the given ids, with pipes; every adapter
     * position needs a laid-out holder, or findViewHolderForAdapterPosition returns null.
     */
    private static List<String> rows(Activity a, int listId, int... ids) {
        RecyclerView list = list(a, listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            StringBuilder row = new StringBuilder();
            for (int id : ids) row.append(row.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Advances the main looper clock by 100 ms, running both immediate tasks and those delayed up
     * to that point.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
