/*
 * Tests that phone contacts are imported encrypted into the app database and listed decrypted.
 * PhoneContacts answers every query on the contacts authority with three fixed contacts built by
 * phone, and stored reads the saved rows back through DbHelper.getContacts. The second test calls
 * BackGroundContacts.onLoadFinished directly with hand-made cursors to show when a new load
 * replaces the stored contacts.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Column order matters: phone fills each row as a name followed by a number.
     */
    private static final String[] COLUMNS = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.DATA1};

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
    }

    @Test
    public void contactsImportedEncryptedAndListedReadable() throws InterruptedException {
        // Registering under ContactsContract.AUTHORITY routes the activity's contact queries to
        // PhoneContacts instead of a real provider.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is granted and add_or_sell is set to "add" before QrCodeActivity starts; the
        // first assertion then expects the activity to ask for READ_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SharedPrefManager.getInstance(app).setAddOrSell("add_or_sell", "add");
        QrCodeActivity scan = Robolectric.buildActivity(QrCodeActivity.class).setup().get();

        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Granting on the shadow application and then delivering the callback with the activity's
        // own request code simulates the user accepting the prompt.
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The import finishes asynchronously, so this polls up to 200 times at 50 ms (about 10 s),
        // idling the main looper each time, until three rows exist.
        for (int i = 0; i < 200 && stored().size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String[]> rows = stored();
        assertEquals(3, rows.size());
        for (String[] row : rows) {
            // A stored value that changes under decryption shows that the name and number were not
            // saved as plain text.
            assertNotEquals(Utils.decrypt(row[0]), row[0]);
            assertNotEquals(Utils.decrypt(row[1]), row[1]);
        }

        ReadContactsActivity list = Robolectric.buildActivity(ReadContactsActivity.class).setup().get();
        RecyclerView contacts = list.findViewById(R.id.rv_contacts);
        // Rows are read only after TestSupport.laidOut, since findViewHolderForAdapterPosition
        // returns null for positions that have no bound view.
        TestSupport.laidOut(contacts, 1600);
        assertEquals(3, contacts.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View item = contacts.findViewHolderForAdapterPosition(i).itemView;
            shown.add(((TextView) item.findViewById(R.id.text_contact_name)).getText() + " / "
                    + ((TextView) item.findViewById(R.id.text_contact_number)).getText());
        }
        // The list must show the provider's original text, so both fields are decrypted for
        // display.
        assertEquals(true, shown.contains("Asha Rao / +91 98450 11111"));
        assertEquals(true, shown.contains("Chetan / 080 2222 3333"));
    }

    @Test
    public void contactsImportedAgainOnlyWhenTheirCountChanges() {
        BackGroundContacts contacts = new BackGroundContacts(RuntimeEnvironment.getApplication());
        // Two loads of two contacts each: with an unchanged count the second load is not stored,
        // so the first row still decrypts to "Asha".
        contacts.onLoadFinished(null, phone("Asha", "1", "Bala", "2"));
        contacts.onLoadFinished(null, phone("Xavier", "9", "Yamini", "8"));
        assertEquals("Asha", Utils.decrypt(stored().get(0)[0]));

        // The count rises from 2 to 3, so the stored rows are replaced in load order: Xavier first
        // and Zoya's number "7" last.
        contacts.onLoadFinished(null, phone("Xavier", "9", "Yamini", "8", "Zoya", "7"));
        List<String[]> rows = stored();
        assertEquals(3, rows.size());
        assertEquals("Xavier", Utils.decrypt(rows.get(0)[0]));
        assertEquals("7", Utils.decrypt(rows.get(2)[1]));
    }

    private static List<String[]> stored() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = TestSupport.db().getContacts(TestSupport.write())) {
            while (c.moveToNext()) {
                // In the contacts table the "headset" column holds the contact name and the "name"
                // column holds the number, as the decrypted values in the tests show.
                rows.add(new String[]{c.getString(c.getColumnIndex("headset")), c.getString(c.getColumnIndex("name"))});
            }
        }
        return rows;
    }

    /**
     * Arguments alternate name and number; an odd count throws ArrayIndexOutOfBoundsException at
     * nameNumber[i + 1].
     */
    private static MatrixCursor phone(String... nameNumber) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < nameNumber.length; i += 2) {
            cursor.addRow(new Object[]{nameNumber[i], nameNumber[i + 1]});
        }
        return cursor;
    }

    /** The phone's contacts: three numbers. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored; every query returns the same three
            // contacts in this order.
            return phone("Asha Rao", "+91 98450 11111", "Bala", "98450 22222", "Chetan", "080 2222 3333");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
