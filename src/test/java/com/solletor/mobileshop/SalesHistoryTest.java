/*
 * Robolectric tests for SalesHistoryActivity, whose list merges rows from add_table_sales and
 * sold_table_sales. Each test seeds rows with added and sold, calls start, and reads the visible
 * rows through rows() as "date|name and IMEI|added price|sold price". The search and filter
 * helpers drive the toolbar SearchView and the filter dialog like a user. idle advances the main
 * looper 100 ms after each step, so posted and slightly delayed work runs before the asserts.
 */
package com.solletor.mobileshop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SalesHistoryTest {
    /**
     * Set by start; every helper that reads views uses it, so start must run before them.
     */
    private SalesHistoryActivity activity;

    @Before
    public void setUp() {
        // Unlike the other test classes there is no signedUp call; the sales screen is built
        // straight from reset state.
        TestSupport.reset();
    }

    @Test
    public void listsRowsBetweenTheDatesSearchesAndDeletesByLongPress() {
        added("Redmi Note 7", "356938035643809", "9999", "2025-01-01", 1);
        added("Galaxy S9", "352099001761481", "45000", "2025-01-03", 2);
        sold("Redmi Note 7", "356938035643809", "10999", "2025-01-08", 3);
        // This row is dated far in the future and must not appear, since it lies after the shown
        // date range.
        added("Moto G6", "359881030314350", "12500", "2099-01-01", 4);
        start();
        // The start-date field shows the same day as the earliest seeded row, written
        // day-month-year.
        assertEquals("01-01-2025", ((TextView) activity.findViewById(R.id.text_start_date)).getText().toString());
        // Rows are newest first. A sold row leaves the added column empty and puts its price in
        // the sold column; added rows do the opposite. The future row is absent.
        assertEquals(asList("2025-01-08|Redmi Note 7\n356938035643809||10999", "2025-01-03|Galaxy S9\n352099001761481|45000|",
                "2025-01-01|Redmi Note 7\n356938035643809|9999|"), rows());
        // "43809" matches the IMEI shared by the added and sold Redmi rows, leaving 2 rows.
        search("43809");
        assertEquals(2, rows().size());
        // Long-pressing row 0, the newest (the sold row), and confirming deletes only that row.
        // The search stays active, so Galaxy is still hidden; the add table keeps all 3 rows.
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("2025-01-01|Redmi Note 7\n356938035643809|9999|"), rows());
        assertEquals(0, count("sold_table_sales"));
        assertEquals(3, count("add_table_sales"));
    }

    @Test
    public void filterShowsAddedOnlySoldOnlyOrBothWithTotals() {
        added("Redmi Note 7", "356938035643809", "9999", "2025-01-01", 1);
        added("Galaxy S9", "352099001761481", "45000", "2025-01-03", 2);
        sold("Redmi Note 7", "356938035643809", "10999", "2025-01-08", 3);
        start();
        // Added only: 2 rows, and the amount bar shows 9999 + 45000 = 54999.
        filter(true, false);
        assertEquals(2, rows().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_amount).getVisibility());
        assertEquals("54999", ((TextView) activity.findViewById(R.id.text_total_amount)).getText().toString());
        // The lowercase query matches "Galaxy S9", and the total is recomputed over the filtered
        // rows only.
        search("galaxy");
        assertEquals("45000", ((TextView) activity.findViewById(R.id.text_total_amount)).getText().toString());
        // An empty query clears the search before the next filter is applied.
        search("");
        filter(false, true);
        assertEquals(asList("2025-01-08|Redmi Note 7\n356938035643809||10999"), rows());
        assertEquals("10999", ((TextView) activity.findViewById(R.id.text_total_amount)).getText().toString());
        // With both kinds shown there are 3 rows and the amount bar is hidden; with neither kind,
        // the list is empty.
        filter(true, true);
        assertEquals(3, rows().size());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_amount).getVisibility());
        filter(false, false);
        assertEquals(0, rows().size());
    }

    @Test
    public void scrollingLoadsTheRowsPastTheFirstThirty() {
        // Seeds 35 added rows. Each has a unique zero-padded IMEI suffix and a day that cycles
        // through 1 to 28, so rows i and i+28 share a day. For example i=0 and i=28 both fall on
        // day 1.
        for (int i = 0; i < 35; i++) added("Redmi Note 7", String.format("3569380356%05d", i), "9999", String.format("2025-01-%02d", 1 + i % 28), i);
        start();
        // Only the first 30 rows are loaded at start.
        assertEquals(30, list().getAdapter().getItemCount());
        List<Integer> inserted = new ArrayList<>();
        // Records each insertion as start and count, to show how the extra rows arrive.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.addAll(asList(start, count));
            }
        });
        // Re-lays the list out 400 px tall so that it can scroll; scrolling 300 px must trigger
        // the next load.
        list(400).scrollBy(0, 300);
        idle();
        // The remaining 5 rows must arrive as one insertion at position 30, not as a full reload.
        assertEquals(asList(30, 5), inserted);
        assertEquals(35, list().getAdapter().getItemCount());
        // Position 34 is row i=0, not i=28 which shares its day. So among rows of the same day,
        // the one with the smaller last argument comes later.
        assertEquals("2025-01-01|Redmi Note 7\n356938035600000|9999|", rows().get(34));
    }

    private static void added(String name, String imei, String price, String dateOnly, int order) {
        // The last argument is 1736000000 plus order, giving each row a distinct value that grows
        // with order; the list uses it to order rows of the same day.
        TestSupport.db().insertAddSales(name, imei, dateOnly + " 10:15:00", price, dateOnly, String.valueOf(1736000000 + order), TestSupport.write());
    }

    private static void sold(String name, String imei, String price, String dateOnly, int order) {
        // Same as added, with a later time of day, and it writes to the sold table.
        TestSupport.db().insertSoldSales(name, imei, dateOnly + " 18:40:00", price, dateOnly, String.valueOf(1736000000 + order), TestSupport.write());
    }

    private static int count(String table) {
        return (int) DatabaseUtils.queryNumEntries(TestSupport.write(), table);
    }

    private void start() {
        activity = Robolectric.buildActivity(SalesHistoryActivity.class).setup().get();
        idle();
    }

    private void search(String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        idle();
    }

    private void filter(boolean addedOnes, boolean soldOnes) {
        // Calls onOptionsItemSelected directly with a RoboMenuItem rather than clicking the
        // toolbar. The dialog it opens is then the latest dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_added)).setChecked(addedOnes);
        ((CheckBox) dialog.findViewById(R.id.checkbox_sold)).setChecked(soldOnes);
        dialog.findViewById(R.id.btn_filter).performClick();
        idle();
    }

    private RecyclerView list() {
        // The default height of 8000 px is enough to lay out every loaded row, so rows() finds a
        // view holder at each position.
        return list(8000);
    }

    private RecyclerView list(int height) {
        // Idles first so pending adapter changes are applied, then returns the list laid out at
        // the given height.
        idle();
                return TestSupport.laidOut(activity.findViewById(R.id.rv_sales_history), height);
    }

    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, which
            // is why list() uses a tall layout.
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(v, R.id.text_history_date) + "|" + text(v, R.id.text_history_mobiles) + "|" + text(v, R.id.text_history_addedd) + "|" + text(v, R.id.text_history_sold));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // idleFor runs the tasks due within the next 100 ms as well as those due now, so work
        // posted with a short delay has run before the next assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
