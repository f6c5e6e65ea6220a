/*
 * Robolectric tests for CustomerBillActivity: listing, search, opening a bill, deleting by long
 * press, paging, sending SMS or Gmail messages to checked customers, and the message dialog
 * surviving recreation. setUp inserts three customers, each with one product, through customer.
 * The helpers find a row of the customer list, or the first product in its nested list, after
 * laying the list out. The message dialog is a DialogFragment found under the tag "Auto update",
 * and the tests reach its views through getView.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.gson.Gson;
import com.solletor.mobileshop.Utility.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
        // Inserted as Ravi, Meena, John; the list shows them newest first, so John is at position
        // 0 and Meena at 1.
        customer("Ravi", "9000000001", "Nokia 3310");
        customer("Meena", "9000000002", "Moto G");
        customer("John", "9000000003", "Redmi 5");
    }

    @Test
    public void customersListedSearchedAndBillOpened() {
        CustomerBillActivity activity = Robolectric.buildActivity(CustomerBillActivity.class).setup().get();
        assertEquals("John", nameAt(activity, 0));
        assertEquals(3, list(activity).getAdapter().getItemCount());

        // Upper-case "RAV" still matches Ravi, so the search ignores case.
        activity.onQueryTextChange("RAV");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Ravi", nameAt(activity, 0));

        // Tapping the first product of Ravi's row should open GenerateBillActivity with the
        // customer as the "CustomerModel" parcelable. The IMEI comes from customer(): "35" +
        // "9000000001" + "000" = "359000000001000".
        product(activity, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenerateBillActivity.class.getName(), started.getComponent().getClassName());
        CustomerModel bill = started.getParcelableExtra("CustomerModel");
        assertEquals("Ravi", bill.getName());
        assertEquals("359000000001000", bill.getPro_list().get(0).getImei());
    }

    @Test
    public void longPressOnProductDeletesThatCustomer() {
        CustomerBillActivity activity = Robolectric.buildActivity(CustomerBillActivity.class).setup().get();

        // Row 1 is Meena. The long press on her product raises a confirmation dialog, and its
        // positive button is pressed.
        product(activity, 1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.arrayList.size());
        assertEquals("John", activity.arrayList.get(0).getName());
        assertEquals("Ravi", activity.arrayList.get(1).getName());
        // The same term in all five filter arguments finds no row, so the deletion reached the
        // database as well as the list.
        try (Cursor left = TestSupport.db().getCustomersFilter("Meena", "Meena", "Meena", "Meena", "Meena", TestSupport.write())) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void scrollingLoadsAShortLastPage() {
        // Nineteen more customers make 22. "%02d" pads the index, so i = 4 gives "9000000004".
        for (int i = 4; i <= 22; i++) {
            customer("Customer " + i, String.format("90000000%02d", i), "Moto E");
        }
        CustomerBillActivity activity = Robolectric.buildActivity(CustomerBillActivity.class).setup().get();
        List<Integer> inserted = new ArrayList<>();
        list(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.addAll(Arrays.asList(start, count));
            }
        });
        // After scrolling 300 px in a 400 px list, one insertion of 2 rows at position 20 is
        // expected: the first page holds 20 rows and the next page holds only the 2 left. Ravi,
        // the oldest, ends up at index 21.
        TestSupport.laidOut(list(activity), 400).scrollBy(0, 300);
        assertEquals(Arrays.asList(20, 2), inserted);
        assertEquals(22, list(activity).getAdapter().getItemCount());
        assertEquals("Ravi", activity.arrayList.get(21).getName());
    }

    @Test
    public void selectedNumbersHandedToSmsApp() {
        CustomerBillActivity activity = Robolectric.buildActivity(CustomerBillActivity.class).setup().get();
        View dialog = openMessageDialog(activity).getView();
        EditText message = dialog.findViewById(R.id.edt_message);
        // A message of spaces only is rejected with a field error, so the text is checked after
        // trimming.
        message.setText("   ");
        dialog.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("Enter Message", message.getError().toString());
        message.setText("New stock arrived");
        dialog.findViewById(R.id.btn_send_msg).performClick();
        // A valid message with nobody checked gives a toast and starts no activity.
        assertEquals("Select at least one contact", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Rows 0, 1 and 2 (John, Meena, Ravi) are checked, then row 1 is clicked again to uncheck
        // Meena. The SMS recipients keep the order in which they were checked and are joined with
        // "; ".
        for (int row = 0; row < 3; row++) {
            check(activity, row);
        }
        check(activity, 1);
        dialog.findViewById(R.id.btn_send_msg).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:9000000003; 9000000001", sms.getData().toString());
        assertEquals("New stock arrived", sms.getStringExtra("sms_body"));
    }

    @Test
    public void gmailSendReportsMissingPlayServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The Google account is added to the shadow AccountManager and also stored under
        // "accountName", and the activity's credential is expected to select it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha@gmail.com", "com.google"));
        SharedPrefManager.getInstance(app).setAddOrSell("accountName", "asha@gmail.com");
        CustomerBillActivity activity = Robolectric.buildActivity(CustomerBillActivity.class).setup().get();
        check(activity, 2);
        View dialog = openMessageDialog(activity).getView();
        ((EditText) dialog.findViewById(R.id.edt_message)).setText("New stock arrived");
        dialog.findViewById(R.id.btn_send_mail).performClick();
        // The mail is sent in the background, so this polls up to 200 × 50 ms until a toast
        // appears. The expected toast names GoogleAuthIOException, the error from the Google token
        // request.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("asha@gmail.com", activity.mCredential.getSelectedAccountName());
        assertEquals("The following error occurred:\n" + GoogleAuthIOException.class.getName(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageDialogKeptWhenScreenRecreated() {
        ActivityController<CustomerBillActivity> controller = Robolectric.buildActivity(CustomerBillActivity.class).setup();
        openMessageDialog(controller.get());
        // Recreation rebuilds the activity while the fragment manager restores the dialog under
        // the same tag; idling lets that restore finish.
        CustomerBillActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Auto update")).getView();
        ((EditText) dialog.findViewById(R.id.edt_message)).setText("New stock arrived");
        dialog.findViewById(R.id.btn_send_msg).performClick();
        // The restored dialog still reaches the new activity's (empty) selection, which is why it
        // shows the no-contact toast.
        assertEquals("Select at least one contact", ShadowToast.getTextOfLatestToast());
    }

    private static void customer(String name, String mobile, String headset) {
        CartModel item = new CartModel();
        item.setHeadset_name(headset);
        // Every customer gets one CartModel priced 5000 with quantity 1, stored as a JSON list.
        // Its IMEI is "35" + mobile + "000", and the IMEI assertion above depends on that form.
        item.setImei("35" + mobile + "000");
        item.setPrice("5000");
        item.setQuntity("1");
        TestSupport.db().insertCustomer(name, mobile, name.toLowerCase() + "@mail.example", DateTime.getCurrentDataTime(), "Pune",
                new Gson().toJson(new ArrayList<>(Collections.singletonList(item))), "", "[]", "0", "2026-03-05",
                TestSupport.write());
    }

    private static RecyclerView list(CustomerBillActivity activity) {
                // Each row lookup goes through TestSupport.laidOut first, so the positions asked
                // for have bound view holders.
                return TestSupport.laidOut(activity.findViewById(R.id.recycler_customer_bill), 1600);
    }

    private static View row(CustomerBillActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String nameAt(CustomerBillActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.text_customer_name)).getText().toString();
    }

    private static View product(CustomerBillActivity activity, int position) {
        RecyclerView nested = row(activity, position).findViewById(R.id.rv_nested);
        // Each customer here has exactly one product, so position 0 of the nested list is that
        // product.
        return nested.findViewHolderForAdapterPosition(0).itemView;
    }

    private static void check(CustomerBillActivity activity, int position) {
        // Each click toggles the checkbox, so a second click on the same row removes that number
        // from the selection.
        row(activity, position).findViewById(R.id.num_checkbox).performClick();
    }

    private static DialogFragment openMessageDialog(CustomerBillActivity activity) {
        activity.findViewById(R.id.text_send_meaasge).performClick();
        // Idling commits the fragment transaction started by the click; before that,
        // findFragmentByTag would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Auto update");
    }
}
