/*
 * Sends the user to the terms screen until the terms are accepted. On the first run it records the
 * trial's installation and expiry dates. It then shows the trial header and shop title, builds a
 * three-column grid of tiles and schedules a daily backup job once. The scan and stock tiles store
 * a mode in SharedPrefManager before opening a shared screen. A local broadcast refreshes the
 * title after profile changes, and each resume rebuilds the menu so the cart badge shows the
 * current static count.
 */
package com.solletor.mobileshop;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Home screen: a grid of tiles that open the app's screens, and the cart with its badge.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A static count shared across the app; onPrepareOptionsMenu draws it on the cart item every
     * time the menu is rebuilt.
     */
    public static int notificationCountCartMain;
    /**
     * A fixed id lets getPendingJob find an already scheduled backup, so it is never scheduled
     * twice.
     */
    static final int BACKUP_JOB_ID = 1;
    DbHelper dbHelper;
    SQLiteDatabase database;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constant comes first in the comparison, so a missing value (null) also counts as not
        // accepted. Returning right after finish skips setting up views for an activity that is
        // closing.
        if (!"accepted".equals(SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.TANDC))) {
            startActivity(new Intent(MainActivity.this, TandCActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbHelper = DbHelper.getInstance(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        // No row means a first launch: today and today plus 7 days are stored, e.g. 05-03-2026 and
        // 12-03-2026. Later launches keep the first dates, so reinstalling the views never extends
        // the trial.
        Cursor cursor = dbHelper.getInstallationDate(database);
        if (!cursor.moveToFirst()) {
            Calendar calendar = Calendar.getInstance();
            String today = Utils.convertDateToString(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            dbHelper.storeInstallation_date(today, Utils.convertDateToString(calendar.getTime()), database);
        }
        // Closed whether or not a row existed.
        cursor.close();
        // Must follow the storing step, because trialHeader shows nothing while no installation
        // row exists.
        Utils.trialHeader(dbHelper, (FrameLayout) findViewById(R.id.container_trial), this);
        setNavTitle();
        // Unregistered in onDestroy; the receiver only calls setNavTitle.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("custom_profile_broadcast"));

        ArrayList<HomeModel> arrayList = new ArrayList<>();
        // Each tile carries its click action as a lambda. List order is grid order, filled three
        // per row.
        arrayList.add(new HomeModel(R.drawable.ic_home_add, "Add", v -> openScan("add")));
        arrayList.add(new HomeModel(R.drawable.ic_home_sell, "Sell", v -> openScan("sell")));
        arrayList.add(new HomeModel(R.drawable.ic_home_stock, "My Stock", v -> openStocks("stocks")));
        arrayList.add(new HomeModel(R.drawable.ic_home_sold, "Sold Mobiles", v -> openStocks("sold")));
        arrayList.add(new HomeModel(R.drawable.ic_home_added, "Added Mobiles", v -> open(AddMobilesActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_history, "Sales History", v -> open(SalesHistoryActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_customers, "Customers", v -> open(CustomerBillActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_enquiry, "Enquiry", v -> open(EnquiryActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_contacts, "Contacts", v -> open(ReadContactsActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_bills, "Bills Folder", v -> open(BillSateRangeActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_settings, "Settings", v -> open(SettingsActivity.class)));
        arrayList.add(new HomeModel(R.drawable.ic_home_profile, "Profile", v -> open(ProfileActivity.class)));
        RecyclerView recyclerView = findViewById(R.id.rv_home);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new RecyclerAdapterHome(this, arrayList));

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null only when no job with this id is scheduled, so repeated
        // launches keep a single periodic job. The period 24*60*60*1000 is 86,400,000 ms, one day,
        // and the job waits for any network connection.
        if (jobScheduler.getPendingJob(BACKUP_JOB_ID) == null) {
            jobScheduler.schedule(new JobInfo.Builder(BACKUP_JOB_ID, new ComponentName(this, MJobScheduler.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(24 * 60 * 60 * 1000L)
                    .build());
        }
    }

    /**
     * The mode, "add" or "sell", is saved before QrCodeActivity opens.
     */
    void openScan(String mode) {
        SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell(SharedPrefManager.ADD_OR_SELL, mode);
        open(QrCodeActivity.class);
    }

    /**
     * Same pattern with "stocks" or "sold" under SOLD_OR_SSTOCKS, so one StocksActivity serves
     * both tiles.
     */
    void openStocks(String mode) {
        SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell(SharedPrefManager.SOLD_OR_SSTOCKS, mode);
        open(StocksActivity.class);
    }

    void open(Class<?> activity) {
        startActivity(new Intent(MainActivity.this, activity));
    }

    /**
     * Shows the shop name as the title and the user's name as the subtitle, from nav_table.
     */
    void setNavTitle() {
        // Only the first row is read; if nav_table is empty, the action bar keeps its default
        // title.
        Cursor cursor_nav = dbHelper.getNav(database);
        if (cursor_nav.moveToFirst()) {
            getSupportActionBar().setTitle(cursor_nav.getString(cursor_nav.getColumnIndex("shop_name")));
            getSupportActionBar().setSubtitle(cursor_nav.getString(cursor_nav.getColumnIndex("user_name")));
        }
        cursor_nav.close();
    }

    /**
     * Fires on "custom_profile_broadcast" and rereads the titles, so a profile change shows
     * without restarting the screen.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setNavTitle();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Makes onPrepareOptionsMenu run again, so the badge reflects any change to
        // notificationCountCartMain made while this screen was hidden.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Only the cart stays visible on the home screen.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        NotificationCountSetClass.setAddToCart(this, menu.findItem(R.id.action_notifications), notificationCountCartMain);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notifications) {
            open(CartActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        Utils.freeMemory();
    }
}
