/*
 * Tests the stock list screen, AddMobilesActivity, against three phones seeded in both add_table
 * and add_table_sales. Rows are read from the RecyclerView after idling the main looper. Clicking
 * a row opens the dialog fragment tagged "ADD_UPDATE_DIALOG", whose save and delete buttons must
 * change both tables and the shown list. Searching through the toolbar SearchView filters the
 * list, and the tests check that edits and deletes then reach the filtered row rather than the row
 * at that position in the full list.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddedMobilesTest {
    private AddMobilesActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // All three rows share one timestamp string. The list shows them in reverse insertion
        // order, so the last one added is at position 0.
        add("Redmi Note 7", "356938035643809", "9999");
        add("Galaxy S9", "352099001761481", "45000");
        add("Moto G6", "359881030314356", "12500");
        activity = Robolectric.buildActivity(AddMobilesActivity.class).setup().get();
        // Runs work posted to the main looper during setup before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstAndEditsAndDeletesThroughRowDialog() {
        assertEquals("Moto G6", rowText(0, R.id.text_mobile));
        assertEquals("Redmi Note 7", rowText(2, R.id.text_mobile));
        View dialog = openRow(2);
        // Leading, trailing and repeated spaces must come back as single spaces in both tables.
        type(dialog, R.id.edt_mobile, " Redmi   Note 7  Pro ");
        type(dialog, R.id.edt_price, "10499");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Redmi Note 7 Pro|10499", stored("add_table", "356938035643809"));
        assertEquals("Redmi Note 7 Pro|10499", stored("add_table_sales", "356938035643809"));
        // The edited row is still at position 2, so an update does not move it in the list.
        assertEquals("Redmi Note 7 Pro", rowText(2, R.id.text_mobile));
        deleteThroughDialog(openRow(0));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(stored("add_table", "359881030314356"));
        assertNull(stored("add_table_sales", "359881030314356"));
        // Deleting the first row leaves two.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void editAndDeleteAfterSearchHitTheSearchedRow() {
        // A lowercase query finds the uppercase "S9" in the name, so matching ignores case and
        // only one row is left.
        search("s9");
        assertEquals(1, list().getAdapter().getItemCount());
        // Position 0 of the filtered list is the second seeded phone, while position 0 of the full
        // list is the third, so this checks the dialog gets the searched item.
        View dialog = openRow(0);
        type(dialog, R.id.edt_price, "43999");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Galaxy S9|43999", stored("add_table", "352099001761481"));
        assertEquals("43999", rowText(0, R.id.text_price));
        // A leading part of an IMEI also matches.
        search("3598810");
        assertEquals("Moto G6", rowText(0, R.id.text_mobile));
        deleteThroughDialog(openRow(0));
        assertNull(stored("add_table", "359881030314356"));
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void emptyNameOrPriceIsRefusedAndNothingStored() {
        View dialog = openRow(1);
        type(dialog, R.id.edt_mobile, "   ");
        dialog.findViewById(R.id.btn_save).performClick();
        // A name made only of spaces is refused with an error on that field.
        assertEquals("Mobile Name can't be empty!", ((TextView) dialog.findViewById(R.id.edt_mobile)).getError().toString());
        type(dialog, R.id.edt_mobile, "Galaxy S9 Plus");
        type(dialog, R.id.edt_price, "");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Price can't be empty!", ((TextView) dialog.findViewById(R.id.edt_price)).getError().toString());
        // Neither refused save changed the stored row.
        assertEquals("Galaxy S9|45000", stored("add_table", "352099001761481"));
    }

    private static void add(String name, String imei, String price) {
        String ts = "1736005700";
        // Each phone goes into both tables, because the screen's updates and deletes are checked
        // against both.
        TestSupport.db().insertAdd(name, imei, "05-01-2025 10:15:00", price, "2025-01-05", ts, TestSupport.write());
        TestSupport.db().insertAddSales(name, imei, "05-01-2025 10:15:00", price, "2025-01-05", ts, TestSupport.write());
    }

    private static String stored(String table, String imei) {
        try (Cursor c = TestSupport.write().rawQuery("select headset_name, price from " + table + " where imei=?", new String[]{imei})) {
            // Returns null when no row has the IMEI, which the delete assertions rely on.
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
        }
    }

    private void search(String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        // setQuery with submit false, so only the query-text change drives the filter; idling lets
        // the filter apply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        // Advances the looper clock by 100 ms, so that list updates posted within that time have
        // run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // findViewHolderForAdapterPosition only finds laid-out rows, so the list is first
                // passed through TestSupport.laidOut with 1600.
                return TestSupport.laidOut(activity.findViewById(R.id.recyclerview), 1600);
    }

    private String rowText(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private View openRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above completes the fragment transaction; the fragment's root view holds the
        // edit fields and buttons.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG")).getView();
    }

    private static void type(View dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void deleteThroughDialog(View dialog) {
        dialog.findViewById(R.id.btn_delete).performClick();
        // The delete button only asks. The alert's positive button confirms it, and idling lets
        // the list refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
