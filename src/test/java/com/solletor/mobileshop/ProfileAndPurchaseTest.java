/*
 * Robolectric tests for the profile edit dialog and the purchase flow, each starting from a
 * cleared, signed-up state. Profile edits are checked in three places: the nav row read through
 * getNav, the profile screen, and a home toolbar built before the edit. Purchase tests drive
 * GooglePayActivity through payWith, which captures the outgoing payment intent and feeds back a
 * result. They then check purchased_table, the paid label and the trial header that MainActivity
 * puts in container_trial.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndPurchaseTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
    }

    @Test
    public void profileEditUpdatesStoreScreenAndHomeToolbar() {
        // This toolbar is taken from a home screen built before the edit. The last assertions
        // require this same, already-shown toolbar to pick up the new shop and user names.
        Toolbar toolbar = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.toolbar);
        assertEquals("Asha Mobiles", toolbar.getTitle().toString());
        assertEquals("Asha", toolbar.getSubtitle().toString());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Asha", text(profile, R.id.profile_name));

        profile.findViewById(R.id.tool_iv_edit).performClick();
        // Idling lets the fragment transaction commit, so the dialog tagged "add" can be found and
        // its view is non-null.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("add")).getView();
        ((EditText) dialog.findViewById(R.id.edt_name)).setText(" ");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Name Can't be Empty!", String.valueOf(((EditText) dialog.findViewById(R.id.edt_name)).getError()));
        assertEquals("Asha", navValue("user_name"));

        ((EditText) dialog.findViewById(R.id.edt_name)).setText("Ravi");
        ((EditText) dialog.findViewById(R.id.edt_shop)).setText("Ravi Phones");
        ((EditText) dialog.findViewById(R.id.edt_email)).setText(" ravi@shop.example ");
        dialog.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ravi", navValue("user_name"));
        assertEquals("Ravi Phones", navValue("shop_name"));
        assertEquals("ravi@shop.example", navValue("user_email"));
        // The city is not in the dialog, so it must keep its signed-up value after the save.
        assertEquals("Pune", navValue("city"));
        assertEquals("Ravi Phones", text(profile, R.id.profile_shop_name));
        // The logo shows the first letter of the new name.
        assertEquals("R", text(profile, R.id.text_profile_logo));
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        // A successful save removes the dialog fragment.
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("add"));
        assertEquals("Ravi Phones", toolbar.getTitle().toString());
        assertEquals("Ravi", toolbar.getSubtitle().toString());
    }

    @Test
    public void paymentSuccessStoresPurchaseAndOpensHome() {
        GooglePayActivity pay = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // With no purchase row yet, the paid-version label is hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.text_paid_version).getVisibility());

        // A SUCCESS result must store one row whose amount is 885 and whose tx_id equals the "tr"
        // query parameter of the intent that was sent. The transaction reference the screen
        // generates is therefore the one it saves.
        Intent upi = payWith(pay, "SUCCESS");
        Cursor row = TestSupport.db().getPurchasedData(TestSupport.write());
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("885", row.getString(row.getColumnIndex("amount")));
        assertEquals(upi.getData().getQueryParameter("tr"), row.getString(row.getColumnIndex("tx_id")));
        row.close();
        StartFlowTest.assertStarted(pay, MainActivity.class);
        assertEquals("Successfully paid!", ShadowToast.getTextOfLatestToast());

        // A fresh pay screen, built once the purchase row exists, shows the paid-version label.
        GooglePayActivity paid = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.text_paid_version).getVisibility());
    }

    @Test
    public void trialHeaderStaysOnFailedPaymentAndGoesAfterPurchase() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView header = (TextView) ((FrameLayout) home.findViewById(R.id.container_trial)).getChildAt(0);
        // On the first trial day the header is the first child of container_trial and counts 7
        // days left. Tapping it must open the pay screen.
        assertEquals("Trial: 7 days left. Tap to buy the full version.", header.getText().toString());
        header.performClick();
        StartFlowTest.assertStarted(home, GooglePayActivity.class);

        GooglePayActivity pay = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // A FAILURE status is shown in a toast. A result with no data is handled too, and neither
        // case stores a row or starts an activity.
        payWith(pay, "FAILURE");
        assertEquals("FAILURE", ShadowToast.getTextOfLatestToast());
        payWith(pay, null);
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSupport.write(), "purchased_table"));
        // payWith has already taken the payment intent from the queue, so this checks only for
        // activities started after the results came back.
        assertNull(shadowOf(pay).getNextStartedActivity());

        // Moving the expiry date into the past switches the header to the ended text. Adding a
        // purchase row then removes the header entirely.
        TestSupport.write().execSQL("update installation_date_table set expiry_date = ?", new Object[]{"01-01-2020"});
        assertEquals("Your trial has ended. Tap to buy the full version.", trialText());
        TestSupport.db().setPurchasedInfo("purchased", "885", "TX1", "01-03-2026 10:00:00", TestSupport.write());
        assertNull(trialText());
    }

    /** Taps pay and hands back the payment app's result with the given Status (null: no data). */
    private static Intent payWith(GooglePayActivity pay, String status) {
        pay.findViewById(R.id.btn_pay).performClick();
        // The intent must target the payment app's package; it is returned so callers can read its
        // query parameters.
        Intent upi = shadowOf(pay).getNextStartedActivity();
        assertEquals(GooglePayActivity.GOOGLE_TEZ_PACKAGE_NAME, upi.getPackage());
        // RESULT_OK is sent in every case; only the data intent varies, being absent when status
        // is null.
        shadowOf(pay).receiveResult(upi, Activity.RESULT_OK, status == null ? null : new Intent().putExtra("Status", status));
        shadowOf(Looper.getMainLooper()).idle();
        return upi;
    }

    private static String trialText() {
        // Builds a new home screen on each call, so the header reflects the current database
        // rather than an earlier screen.
        FrameLayout container = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.container_trial);
        // At most one header may be present, so headers are never stacked; an empty container
        // returns null.
        assertTrue(container.getChildCount() <= 1);
        return container.getChildCount() == 0 ? null : ((TextView) container.getChildAt(0)).getText().toString();
    }

    private static String navValue(String column) {
        // Reads the first nav row and closes the cursor. A nav row is assumed to exist, which the
        // signed-up state provides.
        Cursor nav = TestSupport.db().getNav(TestSupport.write());
        nav.moveToFirst();
        String value = nav.getString(nav.getColumnIndex(column));
        nav.close();
        return value;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
