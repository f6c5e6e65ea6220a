/*
 * Robolectric tests of the home screen, MainActivity, each run against a cleared and signed-up
 * state from TestSupport. They check three things. Repeated launches keep one trial row with a
 * seven-day expiry and one pending periodic backup job. Each grid tile opens its screen and stores
 * the mode that screen reads from SharedPrefManager. The toolbar cart badge follows the cart after
 * a sell screen adds a phone. The badge text is read by reflection, because BadgeDrawable keeps it
 * in a private field.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A 15-digit IMEI shared by the stock row and the sell intent in the badge test, so the sell
     * screen finds the phone it is asked to sell.
     */
    private static final String IMEI = "356938035643809";

    @Before
    public void setUp() {
        // Reset must come before signedUp, so the signed-up data is not wiped by clearing the
        // store.
        TestSupport.reset();
        TestSupport.signedUp();
    }

    @Test
    public void twoStartsStoreTrialDatesAndScheduleBackupOnce() {
        // The first activity is destroyed before the second launch, so the second setup is a
        // separate start. If start-up code added a trial row or a job on every launch, the counts
        // below would be 2 instead of 1.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Keeps the job from the first launch, so assertSame can prove that the second launch left
        // it in place rather than scheduling a new JobInfo.
        JobInfo first = scheduler().getAllPendingJobs().get(0);
        Robolectric.buildActivity(MainActivity.class).setup();

        Cursor dates = TestSupport.db().getInstallationDate(TestSupport.write());
        assertEquals(1, dates.getCount());
        dates.moveToFirst();
        Calendar day = Calendar.getInstance();
        // The installation date must equal today's date formatted by Utils.convertDateToString.
        // The expiry must be seven days later, with Calendar handling any roll-over into the next
        // month or year.
        assertEquals(Utils.convertDateToString(day.getTime()), dates.getString(dates.getColumnIndex("installation_date")));
        day.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(Utils.convertDateToString(day.getTime()), dates.getString(dates.getColumnIndex("expiry_date")));
        dates.close();

        // After both launches there is still exactly one pending job: periodic, aimed at
        // MJobScheduler, and allowed on any network type.
        List<JobInfo> jobs = scheduler().getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertSame(first, jobs.get(0));
        assertEquals(MJobScheduler.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    }

    @Test
    public void tilesOpenTheirScreensInTheirModes() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.rv_home);
        // Lays the grid out 3000 px tall so that all twelve tiles get view holders.
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        TestSupport.laidOut(grid, 3000);
        // Each row holds the tile label, the activity it must start, the preference key it sets
        // and the value expected under that key. A null key means the tile sets no mode.
        Object[][] tiles = {
                {"Add", QrCodeActivity.class, "add_or_sell", "add"},
                {"Sell", QrCodeActivity.class, "add_or_sell", "sell"},
                {"My Stock", StocksActivity.class, "sold_or_stocks", "stocks"},
                {"Sold Mobiles", StocksActivity.class, "sold_or_stocks", "sold"},
                {"Added Mobiles", AddMobilesActivity.class, null, null},
                {"Sales History", SalesHistoryActivity.class, null, null},
                {"Customers", CustomerBillActivity.class, null, null},
                {"Enquiry", EnquiryActivity.class, null, null},
                {"Contacts", ReadContactsActivity.class, null, null},
                {"Bills Folder", BillSateRangeActivity.class, null, null},
                {"Settings", SettingsActivity.class, null, null},
                {"Profile", ProfileActivity.class, null, null}};
        // Comparing the adapter count with the table length makes an added or removed tile fail
        // the test.
        assertEquals(tiles.length, grid.getAdapter().getItemCount());
        SharedPrefManager prefs = SharedPrefManager.getInstance(home);
        for (int i = 0; i < tiles.length; i++) {
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(tiles[i][0], ((TextView) tile.findViewById(R.id.text_icon)).getText().toString());
            tile.performClick();
            // Checked right after each click, so a tile that starts nothing or the wrong screen
            // fails on its own row.
            StartFlowTest.assertStarted(home, (Class<?>) tiles[i][1]);
            if (tiles[i][2] != null) {
                // Add and Sell write the same key, as do My Stock and Sold Mobiles, so each click
                // overwrites the earlier value and must be checked at once. The tile label is the
                // failure message.
                assertEquals(tiles[i][0].toString(), tiles[i][3], prefs.getAddOrSell((String) tiles[i][2]));
            }
        }
    }

    @Test
    public void cartBadgeCountsPhonePutInCart() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("0", badgeCount(home.get()));
        // Puts the phone in stock under IMEI, so that the sell screen opened below can find it and
        // add it to the cart.
        TestSupport.db().insertAdd("Nokia 3310", IMEI, "01-03-2026", "1500", "2026-03-01", "1", TestSupport.write());

        // Home is paused and stopped while the sell screen runs. Restarting and resuming it later
        // makes the badge check see what home shows on returning to the foreground.
        home.pause().stop();
        QrResultSellActivity sell = Robolectric.buildActivity(QrResultSellActivity.class,
                new Intent().putExtra("qr_result", IMEI)).setup().get();
        sell.findViewById(R.id.btn_add_to_Cart).performClick();
        // The second click must not add a duplicate: the cart size stays 1 and the badge reads
        // "1".
        sell.findViewById(R.id.btn_add_to_Cart).performClick();
        home.restart().resume();
        // Runs the main-looper tasks posted during resume before the badge is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Cart.getContents().size());
        assertEquals("1", badgeCount(home.get()));
    }

    private static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Walks from the toolbar's notifications menu item to its LayerDrawable icon and the ic_badge
     * layer, then reads BadgeDrawable's private count field through reflection. It throws if that
     * field is renamed or is not a String.
     */
    private static String badgeCount(MainActivity home) throws Exception {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        LayerDrawable icon = (LayerDrawable) toolbar.getMenu().findItem(R.id.action_notifications).getIcon();
        BadgeDrawable badge = (BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge);
        Field count = BadgeDrawable.class.getDeclaredField("count");
        count.setAccessible(true);
        return (String) count.get(badge);
    }
}
