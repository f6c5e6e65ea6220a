/*
 * Robolectric tests for the backup job, push-message notifications and the return-to-stock screen.
 * Each test drives a service or activity directly and pumps the main looper so posted work
 * finishes. It then checks the outcome in the app's SQLite file, SharedPrefManager, the
 * notification manager shadow or the realtime database, which the read helper reads back. The
 * jobParameters helper builds a JobParameters by reflection because its constructors are not
 * public, and read turns the listener-based database API into a plain return value.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Fifteen-digit scan value used as the phone's key under Sold/local-user and Add/local-user;
     * the fourteen-digit scan in returnRefusesBadOrUnknownImei is this value with its last digit
     * dropped.
     */
    private static final String IMEI = "490154203237518";

    /**
     * Runs before every test, so each one starts from TestSupport.reset's state with
     * TestSupport.signedUp applied after it.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
    }

    @Test
    public void backupJobUploadsTheDatabaseFileAndKeepsItsSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MJobScheduler job = Robolectric.buildService(MJobScheduler.class).create().get();
        // A true result from onStartJob means the job keeps running after the call returns, so the
        // loop below has to wait for jobFinished.
        assertTrue(job.onStartJob(jobParameters()));
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, and idles the main looper
        // on each pass so callbacks posted there by the upload can run; it exits early once the
        // shadow reports the job finished.
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File database = app.getDatabasePath("mobileshop.db");
        assertTrue(database.length() > 0);
        // The size stored through getBackgroungBackup must equal the file's current length, so a
        // partial or stale upload fails here.
        assertEquals(database.length(), SharedPrefManager.getInstance(app).getBackgroungBackup());
        // The uploaded bytes are read back by reflection from the static files map of
        // StorageReference, keyed by the storage path, and must match the local database file byte
        // for byte.
        java.lang.reflect.Field files = StorageReference.class.getDeclaredField("files");
        files.setAccessible(true);
        assertArrayEquals(Files.readAllBytes(database.toPath()), (byte[]) ((Map<?, ?>) files.get(null)).get("Database/Asha Mobiles.db"));
        // The job must have finished with no reschedule requested.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void pushMessageShownAsNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Sends three messages: one with a notification title and body, one carrying title and
        // body only in its data map, and one with neither, which must produce no notification.
        service.onMessageReceived(new RemoteMessage("shop-server", Collections.emptyMap(), "Offer", "Moto G at 9999"));
        Map<String, String> data = new HashMap<>();
        data.put("title", "Backup");
        data.put("body", "Your data is safe");
        service.onMessageReceived(new RemoteMessage("shop-server", data, null, null));
        service.onMessageReceived(new RemoteMessage("shop-server", Collections.emptyMap(), null, null));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> shown = new HashSet<>();
        // Title and text pairs go into a set, so the check ignores posting order.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Only the two messages with content appear; a notification for the empty message would
        // add an extra entry and fail the comparison.
        assertEquals(new HashSet<>(Arrays.asList("Offer / Moto G at 9999", "Backup / Your data is safe")), shown);
    }

    @Test
    public void soldPhoneReturnedToStock() {
        Map<String, String> sale = new HashMap<>();
        sale.put("headset", "Moto G");
        sale.put("price", "9999");
        sale.put("date", "05-03-2026 10:15:00");
        // The sale is seeded under Sold/local-user/IMEI before the screen opens, because the
        // activity fills its fields from that entry on creation, as the three checks below show.
        FirebaseDatabase.getInstance().getReference().child("Sold").child("local-user").child(IMEI).setValue(sale);

        // The scanned number reaches the screen as the qr_result extra.
        ReturnReplaceActivity activity = Robolectric.buildActivity(ReturnReplaceActivity.class,
                new Intent().putExtra("qr_result", IMEI)).setup().get();
        assertEquals("Moto G", field(activity, R.id.edt_headset_name));
        assertEquals("9999", field(activity, R.id.edt_price));
        assertEquals("05-03-2026 10:15:00", field(activity, R.id.edt_date));

        // Return moves the record: after idling, the IMEI is gone from Sold, and the same headset
        // and price appear under Add for the same user and IMEI.
        activity.findViewById(R.id.btn_return).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertFalse(read("Sold/local-user").hasChild(IMEI));
        assertEquals("Moto G", read("Add/local-user/" + IMEI).child("headset").getValue(String.class));
        assertEquals("9999", read("Add/local-user/" + IMEI).child("price").getValue(String.class));
    }

    @Test
    public void returnRefusesBadOrUnknownImei() {
        // A 14-digit scan is refused with a toast but the screen stays open; the Return click that
        // follows must not throw.
        ReturnReplaceActivity shortScan = Robolectric.buildActivity(ReturnReplaceActivity.class,
                new Intent().putExtra("qr_result", "49015420323751")).setup().get();
        assertEquals("Not valid IMEI number, please scan valid barcode.", ShadowToast.getTextOfLatestToast());
        assertFalse(shortScan.isFinishing());
        shortScan.findViewById(R.id.btn_return).performClick();

        // A valid number with no Sold entry shows Data not found and finishes the screen, and
        // nothing is written under Add.
        ReturnReplaceActivity unknown = Robolectric.buildActivity(ReturnReplaceActivity.class,
                new Intent().putExtra("qr_result", IMEI)).setup().get();
        assertEquals("Data not found", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
        assertNull(read("Add").getValue(Object.class));
    }

    /**
     * Takes the first declared constructor with more than one parameter and fills int with 0,
     * boolean with false, long with 0L and every other type with null; if no such constructor
     * exists, the test fails with an AssertionError.
     */
    private static JobParameters jobParameters() throws ReflectiveOperationException {
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length > 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false
                            : types[i] == long.class ? (Object) 0L : null;
                }
                constructor.setAccessible(true);
                return (JobParameters) constructor.newInstance(args);
            }
        }
        throw new AssertionError("no JobParameters constructor");
    }

    private static String field(ReturnReplaceActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Captures the snapshot in a one-element array from inside the single-value listener; a result
     * is returned only when the callback runs before addListenerForSingleValueEvent returns,
     * otherwise the method returns null.
     */
    private static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return result[0];
    }
}
