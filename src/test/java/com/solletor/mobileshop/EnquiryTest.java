/*
 * Robolectric tests for EnquiryActivity: adding an enquiry through the dialog tagged "tag",
 * searching, sending SMS through the dialog tagged "ADD_UPDATE_DIALOG", deleting by long press,
 * paging, and both dialogs surviving recreation. setUp inserts three enquiries. count reads the
 * database directly, while the row helpers read the laid-out list, so each test can compare stored
 * rows with shown rows. Each click on a row's checkbox toggles whether that row is selected.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnquiryTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
        // Inserted as Asha, Bala, Chitra; the list shows the newest first, so Chitra is at 0 and
        // Bala at 1.
        enquiry("Asha", "9000000001", "asha@mail.example", "Nokia");
        enquiry("Bala", "9000000002", "bala@mail.example", "Redmi");
        enquiry("Chitra", "9000000003", "chitra@mail.example", "Samsung");
    }

    @Test
    public void enquiryAddedShownOnTopAndSearched() {
        EnquiryActivity activity = Robolectric.buildActivity(EnquiryActivity.class).setup().get();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // Idling commits the dialog fragment so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag")).getView();
        type(dialog, R.id.edt_mobile, "9111111111");
        type(dialog, R.id.edt_description, "Wants a Moto G");
        dialog.findViewById(R.id.btn_save).performClick();
        // With the name empty, only a field error appears and the database still holds 3
        // enquiries.
        assertEquals("Name Can't be Empty!", ((EditText) dialog.findViewById(R.id.edt_name)).getError().toString());
        assertEquals(3, count());

        type(dialog, R.id.edt_name, "Kiran");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("Kiran", text(activity, 0, R.id.text_customer_name));
        // No email was entered, so the row shows "Not Provided".
        assertEquals("Not Provided", text(activity, 0, R.id.text_customer_email));

        // "MOTO" matches only Kiran's description "Wants a Moto G", so the search covers the
        // description and ignores case.
        activity.onQueryTextChange("MOTO");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Kiran", text(activity, 0, R.id.text_customer_name));
    }

    @Test
    public void selectedNumbersSentBySms() {
        EnquiryActivity activity = Robolectric.buildActivity(EnquiryActivity.class).setup().get();
        // Rows 0 to 2 are Chitra, Bala and Asha. Row 1 is clicked again to uncheck Bala, leaving
        // 9000000003 then 9000000001 in the order they were checked.
        for (int row = 0; row < 3; row++) {
            check(activity, row);
        }
        check(activity, 1);

        activity.findViewById(R.id.text_send_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG")).getView();
        // An empty message gets a field error and starts no SMS intent.
        dialog.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("Enter message", ((EditText) dialog.findViewById(R.id.edt_message)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(dialog, R.id.edt_message, "New stock arrived");
        // No account was stored in the preferences, so mail sending stops with a toast before the
        // SMS is tried.
        dialog.findViewById(R.id.btn_send_mail).performClick();
        assertEquals("Please select your account from settings", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btn_send_msg).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:9000000003; 9000000001", sms.getData().toString());
        assertEquals("New stock arrived", sms.getStringExtra("sms_body"));
    }

    @Test
    public void longPressDeletesThatEnquiry() {
        EnquiryActivity activity = Robolectric.buildActivity(EnquiryActivity.class).setup().get();

        // Row 1 is Bala, so Chitra and Asha remain in that order.
        row(activity, 1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, count());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Chitra", text(activity, 0, R.id.text_customer_name));
        assertEquals("Asha", text(activity, 1, R.id.text_customer_name));
    }

    @Test
    public void shortLastPageAddsOnlyItsRows() {
        for (int i = 4; i <= 25; i++) {
            // Twenty-two more enquiries make 25 in total.
            enquiry("Guest " + i, "90000000" + i, "guest" + i + "@mail.example", "Phone");
        }
        EnquiryActivity activity = Robolectric.buildActivity(EnquiryActivity.class).setup().get();
        int[] inserted = {0};
        list(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });

        for (int page = 1; page <= 2; page++) {
            // Offsets 20 and 40 are set by hand before each call. The first call adds the 5 rows
            // from 20 to 24, the second adds none, so the observer sees 5 in total. Asha, the
            // oldest, ends at index 24.
            activity.offset = 20 * page;
            activity.performPagination();
        }
        assertEquals(5, inserted[0]);
        assertEquals(25, list(activity).getAdapter().getItemCount());
        assertEquals("Asha", activity.arrayList.get(24).getName());
    }

    @Test
    public void dialogsKeptWhenScreenRecreated() {
        ActivityController<EnquiryActivity> controller = Robolectric.buildActivity(EnquiryActivity.class).setup();
        controller.get().findViewById(R.id.text_send_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The send dialog is open when the activity is recreated, and it must come back under the
        // same tag and still reach the new activity.
        EnquiryActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG")).getView();
        type(dialog, R.id.edt_message, "New stock arrived");
        dialog.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("Select at least one contact", ShadowToast.getTextOfLatestToast());
        // The send dialog is closed before the add dialog is opened, and the activity is then
        // recreated a second time.
        dialog.findViewById(R.id.iv_close).performClick();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag")).getView();
        type(dialog, R.id.edt_name, "Kiran");
        type(dialog, R.id.edt_mobile, "9111111111");
        dialog.findViewById(R.id.btn_save).performClick();
        // Saving from the restored add dialog stores a fourth enquiry and shows it at the top.
        assertEquals(4, count());
        assertEquals("Kiran", text(activity, 0, R.id.text_customer_name));
    }

    private static void enquiry(String name, String mobile, String email, String description) {
        // Every enquiry gets the same date text, yet the tests expect the last one inserted to
        // appear first.
        TestSupport.db().insertEnquiryCustomers(name, mobile, email, description, "05-03-2026 10:15:00", TestSupport.write());
    }

    private static int count() {
        try (Cursor c = TestSupport.db().getEnquiryCustomers(TestSupport.write())) {
            return c.getCount();
        }
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static RecyclerView list(EnquiryActivity activity) {
                // Each row lookup goes through TestSupport.laidOut first, so the positions asked
                // for have bound view holders.
                return TestSupport.laidOut(activity.findViewById(R.id.rv_enquiry), 1600);
    }

    private static View row(EnquiryActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(EnquiryActivity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static void check(EnquiryActivity activity, int position) {
        row(activity, position).findViewById(R.id.num_checkbox).performClick();
    }
}
