/*
 * Robolectric tests for SettingsActivity, covering the shop-detail list, its add, edit and delete
 * dialogs, the active-row radio buttons, the preference summaries, and the account and
 * mail-credential flows. The shop details live in user_table and are shown in rv_settings. Each
 * test seeds rows through TestSupport.db().addInformation or starts from an empty table, opens the
 * screen with start, and acts through helpers that click preferences in the fragment's ListView,
 * press alert buttons, fill dialog fields and lay out the RecyclerView so row views exist. Results
 * are checked on screen and in the database, where storedRows flattens each row to
 * shop:status:gstin. The settings field is set by start, so start must run before any other
 * helper.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by start or by the recreate test, and read by every helper that touches the screen.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
    }

    @Test
    public void shopDetailAddedThroughDialog() {
        start();
        View dialog = openAddDialog();
        // The first save attempt has an empty email, so it must put Enter Email on that field and
        // write no row.
        fillShop(dialog, "Asha Mobiles", "", "9876543210", "MG Road", "");
        dialog.findViewById(R.id.btn_save_shop).performClick();
        assertEquals("Enter Email", String.valueOf(((EditText) dialog.findViewById(R.id.edt_email)).getError()));
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSupport.write(), "user_table"));

        // The second attempt passes a single-space GSTIN, and the stored row ends up with an empty
        // gstin, so the value is trimmed before saving.
        fillShop(dialog, "Asha Mobiles", "asha@shop.example", "9876543210", "MG Road", " ");
        dialog.findViewById(R.id.btn_save_shop).performClick();
        dialog = openAddDialog();
        fillShop(dialog, "Asha Annex", "annex@shop.example", "9876500000", "FC Road", "27AAAAA0000A1Z5");
        dialog.findViewById(R.id.btn_save_shop).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // The first detail saved into an empty table becomes active and later ones inactive; a row
        // with an empty gstin hides its gstin_container, while row 1 shows its gstin and address.
        assertEquals(List.of("Asha Mobiles:active:", "Asha Annex:inactive:27AAAAA0000A1Z5"), storedRows());
        assertEquals(View.GONE, row(0).findViewById(R.id.gstin_container).getVisibility());
        assertEquals("27AAAAA0000A1Z5", text(row(1), R.id.tx_gstin));
        assertEquals("FC Road", text(row(1), R.id.tx_address));
    }

    @Test
    public void fullListDropsOldestDetailOnConfirm() {
        // Seeds six rows with only the first active; saving a seventh then raises a confirmation
        // alert.
        for (int i = 1; i <= 6; i++) {
            TestSupport.db().addInformation("Shop " + i, "s@shop.example", "Road", "98765", "", TestSupport.write(), i == 1 ? "active" : "inactive");
        }
        start();
        View dialog = openAddDialog();
        fillShop(dialog, "Shop 7", "s7@shop.example", "98777", "New Road", "");
        dialog.findViewById(R.id.btn_save_shop).performClick();
        // Confirming removes Shop 1, the oldest row, even though it was the active one, and
        // appends Shop 7 as inactive, so the count stays at six in both the table and the adapter.
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        List<String> rows = storedRows();
        assertEquals(6, rows.size());
        assertFalse(rows.contains("Shop 1:active:"));
        assertEquals("Shop 7:inactive:", rows.get(5));
        assertEquals(6, settings.rv_settings.getAdapter().getItemCount());
    }

    @Test
    public void longPressedRowEditedAndDeleted() {
        TestSupport.db().addInformation("Asha Mobiles", "asha@shop.example", "MG Road", "9876543210", "", TestSupport.write(), "active");
        TestSupport.db().addInformation("Asha Annex", "annex@shop.example", "FC Road", "9876500000", "", TestSupport.write(), "inactive");
        start();
        // A long press on row 1 opens the edit dialog, and a mobile value of two spaces is refused
        // with an error on that field.
        View dialog = openRowDialog(1);
        ((EditText) dialog.findViewById(R.id.edt_dial_mobile)).setText("  ");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Mobile Name can't be empty!", String.valueOf(((EditText) dialog.findViewById(R.id.edt_dial_mobile)).getError()));

        ((EditText) dialog.findViewById(R.id.edt_dial_mobile)).setText("9000000000");
        ((EditText) dialog.findViewById(R.id.edt_dial_shop_name)).setText("Asha Plaza");
        ((EditText) dialog.findViewById(R.id.edt_dial_gstin)).setText("27BBBBB1111B1Z5");
        // A valid edit changes only row 1's shop name, mobile and gstin; row 0 and both statuses
        // are untouched, and after idling the list shows the new values.
        dialog.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Asha Mobiles:active:", "Asha Plaza:inactive:27BBBBB1111B1Z5"), storedRows());
        assertEquals("Asha Plaza", text(row(1), R.id.tx_shop_name));
        assertEquals("9000000000", text(row(1), R.id.tx_mobile));

        // Delete asks for confirmation, and the positive button removes the row from both the
        // table and the adapter.
        openRowDialog(1).findViewById(R.id.btn_delete).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Asha Mobiles:active:"), storedRows());
        assertEquals(1, settings.rv_settings.getAdapter().getItemCount());
    }

    @Test
    public void radioButtonLeavesExactlyOneActiveDetail() {
        // All three rows start inactive, so the first radio click has no active row to clear.
        for (String shop : new String[]{"A", "B", "C"}) {
            TestSupport.db().addInformation(shop, "s@shop.example", "Road", "98765", "", TestSupport.write(), "inactive");
        }
        start();
        row(0).findViewById(R.id.iv_radiobutton).performClick();
        assertEquals(List.of("A:active:", "B:inactive:", "C:inactive:"), storedRows());
        // Clicking the third row's radio makes the first row inactive and the third active,
        // leaving exactly one active row; the radio buttons follow, with row 2 checked and row 0
        // unchecked.
        row(2).findViewById(R.id.iv_radiobutton).performClick();
        assertEquals(List.of("A:inactive:", "B:inactive:", "C:active:"), storedRows());
        assertTrue(((RadioButton) row(2).findViewById(R.id.iv_radiobutton)).isChecked());
        assertFalse(((RadioButton) row(0).findViewById(R.id.iv_radiobutton)).isChecked());
    }

    @Test
    public void preferenceSummariesShowValueOrPlaceholder() {
        // key_cgst is stored before the screen opens, so its summary shows the value while unset
        // keys show their Click here placeholders.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_cgst", "9").commit();
        start();
        assertEquals("9", summary("key_cgst"));
        assertEquals("Click here to enter note", summary("key_note1"));
        assertEquals("Click here to enter note", summary("key_note2"));
        assertEquals("Click here to enter sgst", summary("key_sgst"));
        assertEquals("Click here to select email account", summary("key_pref_edit_email"));

        // Text entered through the preference dialog updates the summary at once, and
        // whitespace-only text counts as empty and brings the placeholder back.
        typePref("key_note1", "Goods once sold are not taken back");
        assertEquals("Goods once sold are not taken back", summary("key_note1"));
        typePref("key_note1", "   ");
        assertEquals("Click here to enter note", summary("key_note1"));

        // After two clicks the switch still ends up checked and the latest toast asks for an email
        // account, so the test expects more than a plain toggle.
        clickPref("key_pref_email");
        clickPref("key_pref_email");
        assertTrue(((SwitchPreference) settings.mainSettingsFragment.findPreference("key_pref_email")).isChecked());
        assertEquals("Select your email account to send mails", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountPickedIsStoredAndShown() {
        start();
        // Without GET_ACCOUNTS the account preference shows an alert explaining the permission and
        // starts no activity.
        clickPref("key_pref_edit_email");
        assertEquals("You must allow contact permission to send emails!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // With the permission granted and one account present, the click starts the picker for
        // result with request code 22. Returning RESULT_OK with KEY_ACCOUNT_NAME stores the name
        // under accountName, shows it as the summary and sets it on mCredential.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(settings)).addAccount(new Account("asha@gmail.example", "com.google"));
        clickPref("key_pref_edit_email");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(22, picker.requestCode);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "asha@gmail.example"));

        assertEquals("asha@gmail.example", SharedPrefManager.getInstance(settings).getAddOrSell("accountName"));
        assertEquals("asha@gmail.example", summary("key_pref_edit_email"));
        assertEquals("asha@gmail.example", settings.mCredential.getSelectedAccountName());
    }

    @Test
    public void mailCredentialsStoredAndSummaryRefreshed() {
        start();
        // The credentials dialog is shown directly through the support fragment manager and is
        // found again by its email_auth tag after idling.
        new AddUserDetailsDialogEmailAuth().show(settings.getSupportFragmentManager(), "email_auth");
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("email_auth")).getView();
        EditText email = dialog.findViewById(R.id.edt_add_email);
        EditText pass = dialog.findViewById(R.id.edt_add_pass);
        EditText confirm = dialog.findViewById(R.id.edt_confirm_add_pass);
        pass.setText("secret1");
        confirm.setText("secret1");
        // An empty email is reported first. With an email present, mismatched passwords put the
        // error on the password field, clear the confirm field and save nothing under email.
        dialog.findViewById(R.id.btn_add_login).performClick();
        assertEquals("Enter email", String.valueOf(email.getError()));
        email.setText(" asha@gmail.example ");
        confirm.setText("secret2");
        dialog.findViewById(R.id.btn_add_login).performClick();
        assertEquals("Password are not matching", String.valueOf(pass.getError()));
        assertEquals("", confirm.getText().toString());
        SharedPrefManager prefs = SharedPrefManager.getInstance(settings);
        assertNull(prefs.getAddOrSell("email"));

        // The summary shows the picked account, stored here behind the open screen's back.
        prefs.setAddOrSell("accountName", "asha@gmail.example");
        // The confirm value has surrounding spaces yet still matches, and both the stored email
        // and password come out trimmed.
        confirm.setText(" secret1 ");
        dialog.findViewById(R.id.btn_add_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("asha@gmail.example", prefs.getAddOrSell("email"));
        assertEquals("secret1", prefs.getAddOrSell("password"));
        // A successful save dismisses the dialog and refreshes the account summary from
        // accountName.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("email_auth"));
        assertEquals("asha@gmail.example", summary("key_pref_edit_email"));
    }

    @Test
    public void settingsShownAgainWhenScreenRecreated() {
        // The settings reference comes from the recreated controller, so the check runs against
        // the new instance and its rebuilt preference screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Click here to select email account", summary("key_pref_edit_email"));
    }

    /**
     * Builds the activity through setup, then idles so work posted during creation has run before
     * any assertion.
     */
    private void start() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking key_shop_details shows the add dialog under the tag auto, and the helper returns
     * that dialog's view for filling.
     */
    private View openAddDialog() {
        clickPref("key_shop_details");
        return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("auto")).getView();
    }

    /**
     * Idling lets the fragment transaction started by the long press commit, so findFragmentByTag
     * can find the dialog.
     */
    private View openRowDialog(int position) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG")).getView();
    }

    /**
     * Clicks every list item whose preference key matches, by position, then idles so the dialog
     * or toast it triggers is in place.
     */
    private void clickPref(String key) {
        ListView list = settings.mainSettingsFragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The preference's own dialog must be open before its EditText is changed, and the positive
     * button commits the value.
     */
    private void typePref(String key, String value) {
        clickPref(key);
        ((EditTextPreference) settings.mainSettingsFragment.findPreference(key)).getEditText().setText(value);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
    }

    private String summary(String key) {
        return String.valueOf(settings.mainSettingsFragment.findPreference(key).getSummary());
    }

    private static void fillShop(View dialog, String shop, String email, String mobile, String address, String gstin) {
        ((EditText) dialog.findViewById(R.id.edt_shop_name)).setText(shop);
        ((EditText) dialog.findViewById(R.id.edt_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.edt_mobile)).setText(mobile);
        ((EditText) dialog.findViewById(R.id.edt_address)).setText(address);
        ((EditText) dialog.findViewById(R.id.edt_gstin)).setText(gstin);
    }

    /**
     * Only handles framework AlertDialogs; idling afterwards lets the button's follow-up work run.
     */
    private static void clickAlert(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * laidOut is called first so the list has view holders; findViewHolderForAdapterPosition
     * returns null for a position without one.
     */
    private View row(int position) {
        RecyclerView list = settings.rv_settings;
        TestSupport.laidOut(list, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads getInformation's cursor in its own order and joins shop_name, status and gstin with
     * colons; a null column would appear as the text null.
     */
    private static List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = TestSupport.db().getInformation(TestSupport.write());
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("shop_name")) + ":" + cursor.getString(cursor.getColumnIndex("status"))
                    + ":" + cursor.getString(cursor.getColumnIndex("gstin")));
        }
        cursor.close();
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
