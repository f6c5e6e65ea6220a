/*
 * Lists either sold mobiles or stock, chosen by a value read from shared preferences in onCreate,
 * and shows the sum of each row's second column as a total. onCreate picks the mode and sets a
 * start date from the oldest stored date, or today. It sets the end date to today and then loads
 * the rows. Date pickers, the search box, the sort popup and local broadcasts all reload through
 * one path: a DbHelper cursor is read on an io thread into a new list and sum, and the main thread
 * copies them into the one arrayList the adapter holds. The date range, search_text and isFirstRv
 * are shared by all these reloads.
 */
package com.solletor.mobileshop;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own search and click listener, so the search box feeds onQueryTextChange and both
 * date rows feed onClick.
 */
public class StocksActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

    RecyclerView recycler_stock;
    RecyclerAdapterStock adapterStock;
    /**
     * One readable database handle, opened in onCreate and passed into every DbHelper query below.
     */
    SQLiteDatabase database_read;
    DbHelper dbHelper;

    /**
     * intent_data is compared only with "sold" and "stocks". search_text starts empty, so a sort
     * before any search uses empty search text. Both date strings hold the yyyy-MM-dd form made by
     * dateFormatToString and go straight into the range queries.
     */
    String intent_data, search_text = "", string_start_date, string_end_date;
    /**
     * The one list every adapter here wraps; reloads clear and refill it in place.
     */
    ArrayList<StockModel> arrayList;
    /**
     * Sum of column 1 over the loaded rows. Each reload sums its own rows and replaces it, so
     * totals never carry over between queries.
     */
    double total_amount = 0.000;
    TextView text_total_amount, text_start_date, text_end_date;

    /**
     * Stays true until the first sort or search. While it is true, soldData and stocksData install
     * a fresh adapter; after that they only notify the current one.
     */
    private boolean isFirstRv = true;
    /**
     * Collects every reload subscription so that onDestroy can cancel all that are still running.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);

        // recycler view initialization
        arrayList = new ArrayList<>();
        recycler_stock = findViewById(R.id.recycler_stock);
        recycler_stock.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler_stock.setLayoutManager(linearLayoutManager);
        // The adapter starts over the empty list and shows rows once a reload fills it.
        adapterStock = new RecyclerAdapterStock(this, arrayList);
        recycler_stock.setAdapter(adapterStock);

        //get the kind of data from shared preferences whether data is from sold mobile or stock data
        intent_data = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.SOLD_OR_SSTOCKS);

        //initializing of database
        dbHelper = DbHelper.getInstance(getApplicationContext());
        // Opened before any query, because the date-only lookups and first loads below all take
        // this handle.
        database_read = dbHelper.getReadableDatabase();

        text_total_amount = findViewById(R.id.text_total_amount);
        text_start_date = findViewById(R.id.text_start_date);
        text_end_date = findViewById(R.id.text_end_date);

        // The label uses the Utils display format while the field keeps the query format, so each
        // is set on its own from the same moment.
        text_end_date.setText(Utils.convertDateToString(new Date()));
        string_end_date = dateFormatToString(new Date());

        //fetching data from database based on the kind of data
        if (intent_data != null) {
            // The date-only lookup runs first so string_start_date is set before any range query.
            // The first load itself uses getSoldDesc, which takes no date range.
            if (intent_data.equals("sold")) {
                getSupportActionBar().setTitle("Sold Mobiles");
                fetchSoldDateOnly();
                soldData(dbHelper.getSoldDesc(database_read));
                // Only the action that matches the mode is registered, so a sold screen never
                // reloads on a stock broadcast.
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("sold_delete_broadcast"));
            } else if (intent_data.equals("stocks")) {
                getSupportActionBar().setTitle("My Stock");
                fetchStocksDateOnly();
                stocksData(dbHelper.getStocksInfo(database_read));
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("stock_modify_broadcast"));
            }
        }
        // Both date rows go to onClick, which tells them apart by view id.
        int[] ids = {R.id.layout_start_date, R.id.layout_end_date};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        Utils.trialHeader(dbHelper, (FrameLayout) findViewById(R.id.container_trial), StocksActivity.this);
    }

    //When end date or start date is clicked this method will call
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_start_date) {
            startDate();
        } else if (v.getId() == R.id.layout_end_date) {
            endDate();
        }
    }

    //initializing the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem menuItemNotify = menu.findItem(R.id.action_notifications);
        final MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        final MenuItem menuItemFilter = menu.findItem(R.id.action_filter);
        MenuItem menuItemAdd = menu.findItem(R.id.action_add);
        // This screen hides the add, notification and filter items of the shared main menu.
        menuItemAdd.setVisible(false);

        // The cast assumes the search item's action view is a support SearchView; typing in it
        // calls onQueryTextChange on every change.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
        searchView.setOnQueryTextListener(this);

        menuItemNotify.setVisible(false);
        menuItemFilter.setVisible(false);
        return true;
    }

    //this is for option menu item functionality.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Each id is tested on its own with no else, and true is returned for every item, so no
        // selection is passed on to the superclass.
        if (item.getItemId() == R.id.action_notifications) {
            startActivity(new Intent(this, CartActivity.class));
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.action_sort) {
            // The popup is anchored to the sort item's view in the toolbar.
            PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.action_sort));
            popupMenu.getMenuInflater().inflate(R.menu.sort_stock_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // sort_high runs the Desc query and sort_low the Asc query, each over the
                    // current date range and search_text. Clearing isFirstRv makes the result
                    // refresh the existing adapter.
                    if (item.getItemId() == R.id.sort_high) {
                        if (intent_data.equals("stocks")) {
                            isFirstRv = false;
                            stocksData(dbHelper.getStocksBWDateDesc(string_start_date, string_end_date, search_text, search_text, database_read));
                        } else if (intent_data.equals("sold")) {
                            isFirstRv = false;
                            soldData(dbHelper.getSoldBWDateDesc(string_start_date, string_end_date, search_text, search_text, database_read));
                        }
                    }
                    if (item.getItemId() == R.id.sort_low) {
                        if (intent_data.equals("stocks")) {
                            isFirstRv = false;
                            stocksData(dbHelper.getStocksBWDateAsc(string_start_date, string_end_date, search_text, search_text, database_read));
                        } else if (intent_data.equals("sold")) {
                            isFirstRv = false;
                            soldData(dbHelper.getSoldBWDateAsc(string_start_date, string_end_date, search_text, search_text, database_read));
                        }
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    // filters the list by the search text within the selected date range
    @Override
    public boolean onQueryTextChange(String newText) {
        // search_text keeps the text as typed for later sorts and date reloads, while the filter
        // query gets a lowercased copy, passed in both search arguments.
        search_text = newText;
        String filter = newText.toLowerCase();
        if (intent_data.equals("stocks")) {
            isFirstRv = false;
            stocksData(dbHelper.getStocksInfoFilter(string_start_date, string_end_date, filter, filter, database_read));
        } else if (intent_data.equals("sold")) {
            isFirstRv = false;
            soldData(dbHelper.getSoldInfoFilter(string_start_date, string_end_date, filter, filter, database_read));
        }
        return true;
    }

    // on start date clicked this will call and display date picker dialog
    private void startDate() {
        // The picker always opens on today, not on the current start date. DatePicker months are
        // zero-based like Calendar's, so month passes straight into Calendar.set.
        final Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                try {
                    // The field is updated before the fetch so that later sorts, searches and
                    // broadcasts use the new start. The fetch gets the new start and the stored
                    // end.
                    string_start_date = dateFormatToString(calendar.getTime());
                    if (intent_data.equals("stocks")) {
                        fetchStockDataByDate(dateFormatToString(calendar.getTime()), string_end_date);
                    } else if (intent_data.equals("sold"))
                        fetchSoldDataByDate(dateFormatToString(calendar.getTime()), string_end_date);
                    // The fetch is asynchronous, so the label changes before the new rows arrive.
                    text_start_date.setText(Utils.convertDateToString(calendar.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, yy, mm, dd);
        datePickerDialog.show();
    }

    // on end date clicked this will call and display date picker dialog
    private void endDate() {
        final Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                // The end field is stored first, for the same reason as the start field, and the
                // fetch pairs it with the stored start.
                string_end_date = dateFormatToString(calendar.getTime());
                if (intent_data.equals("stocks")) {
                    fetchStockDataByDate(string_start_date, dateFormatToString(calendar.getTime()));
                } else if (intent_data.equals("sold"))
                    fetchSoldDataByDate(string_start_date, dateFormatToString(calendar.getTime()));
                try {
                    text_end_date.setText(Utils.convertDateToString(calendar.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, yy, mm, dd);
        datePickerDialog.show();
    }

    // arrayList is cleared and user selected date range based data is fetched. rxjava is used for this process.
    private void fetchSoldDataByDate(final String string_start_date, final String string_end_date) {
        // The cursor is read on an io thread into a new list and sum, and onNext puts them in
        // place and notifies the existing adapter on the main thread. The parameters shadow the
        // fields of the same name, so the query uses the arguments. The order is always
        // descending, with the current search_text.
        double[] sum = {0.000};
        Log.d("soldmobileee", " " + string_start_date + " " + string_end_date);
        disposable.add(Observable.fromCallable(() -> {
            ArrayList<StockModel> rows = new ArrayList<>();
            Cursor cursor = dbHelper.getSoldBWDateDesc(string_start_date, string_end_date, search_text, search_text, database_read);
            while (cursor.moveToNext()) {
                String headset_name = cursor.getString(cursor.getColumnIndex("headset_name"));
                // Column 1 is summed and column 2 read as the count by position, so the query must
                // keep that order. Rows holding 1200.5 and 800 in column 1 give a total of 2000.5.
                sum[0] += cursor.getDouble(1);
                String count = cursor.getString(2);
                StockModel model = new StockModel();
                model.setCount(count);
                model.setHeadset_name(headset_name);
                rows.add(model);
            }
            // The cursor is closed on the io thread as soon as every row has been read.
            cursor.close();
            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<StockModel>>() {
                    @Override
                    public void onNext(ArrayList<StockModel> data) {
                        // Clearing and refilling on the main thread keeps the same list object the
                        // adapter wraps, so notifyDataSetChanged is enough.
                        arrayList.clear();
                        arrayList.addAll(data);
                        total_amount = sum[0];
                        adapterStock.notifyDataSetChanged();
                        textTotalAmount();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    // arrayList is cleared and user selected date range based data is fetched. rxjava is used for this process.
    private void fetchStockDataByDate(final String string_start_date, final String string_end_date) {
        // This is the stock counterpart of fetchSoldDataByDate. It has the same threading and
        // column layout, and it always uses descending order.
        double[] sum = {0.000};
        Log.d("soldmobileee", " " + string_start_date + " " + string_end_date);
        disposable.add(Observable.fromCallable(() -> {
            ArrayList<StockModel> rows = new ArrayList<>();
            // The same query as the sold path, run against stock through getStocksBWDateDesc.
            Cursor cursor = dbHelper.getStocksBWDateDesc(string_start_date, string_end_date, search_text, search_text, database_read);
            while (cursor.moveToNext()) {
                String headset_name = cursor.getString(cursor.getColumnIndex("headset_name"));
                sum[0] += cursor.getDouble(1);
                String count = cursor.getString(2);
                StockModel model = new StockModel();
                model.setCount(count);
                model.setHeadset_name(headset_name);
                rows.add(model);
            }
            cursor.close();
            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<StockModel>>() {
                    @Override
                    public void onNext(ArrayList<StockModel> data) {
                        // Refills the shared list in place, as in the sold path.
                        arrayList.clear();
                        arrayList.addAll(data);
                        total_amount = sum[0];
                        adapterStock.notifyDataSetChanged();
                        textTotalAmount();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }


    //When activity loads the default start date for sold mobile will be the oldest sold mobile date.
    //fetching the oldest sold mobile date
    private void fetchSoldDateOnly() {
        // The first row's date_only is taken as the start. It is parsed with yyyy-MM-dd for the
        // label and passed unchanged to the range queries.
        Cursor cursor = dbHelper.getSolStartDAteOnly(database_read);
        String string_date_only;
        // With a null cursor, neither the field nor the label is set.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                string_date_only = cursor.getString(cursor.getColumnIndex("date_only"));
                string_start_date = string_date_only;
                try {
                    // dateFormatToDate returns null on a bad string; any exception from the
                    // conversion is caught, leaving the field set and the label unchanged.
                    text_start_date.setText(Utils.convertDateToString(dateFormatToDate(string_date_only)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No rows: the range starts today.
                Date date = new Date();
                text_start_date.setText(Utils.convertDateToString(date));
                string_start_date = dateFormatToString(date);
            }
            cursor.close();
        }
    }

    //When activity loads the default start date for stocks will be the oldest stock date available
    //fetching the oldest stock date
    private void fetchStocksDateOnly() {
        // The stock counterpart of fetchSoldDateOnly, with the same null, empty and parse cases.
        Cursor cursor = dbHelper.getStocksStartDateOnly(database_read);
        String string_date_only;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                string_date_only = cursor.getString(cursor.getColumnIndex("date_only"));
                string_start_date = string_date_only;
                try {
                    text_start_date.setText(Utils.convertDateToString(dateFormatToDate(string_date_only)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                string_start_date = dateFormatToString(new Date());
                text_start_date.setText(Utils.convertDateToString(new Date()));
            }
            cursor.close();
        }
    }

    //When sold mobile activity is called this method will be executed, Data is fetched
    private void soldData(final Cursor cursor) {
        // The caller runs the query on the main thread; only the reading and closing of the cursor
        // move to the io thread.
        Utils.showProgressBar(this);
        // Clearing and notifying at once removes the old rows while the progress bar shows.
        if (!arrayList.isEmpty()) {
            arrayList.clear();
            adapterStock.notifyDataSetChanged();
        }
        double[] sum = {0.000};
        disposable.add(Observable.fromCallable(() -> {
            ArrayList<StockModel> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                String headset_name = cursor.getString(cursor.getColumnIndex("headset_name"));
                sum[0] += cursor.getDouble(1);
                String count = cursor.getString(2);
                StockModel model = new StockModel();
                model.setCount(count);
                model.setHeadset_name(headset_name);
                rows.add(model);
            }
            cursor.close();
            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<StockModel>>() {
                    @Override
                    public void onNext(ArrayList<StockModel> data) {
                        arrayList.clear();
                        arrayList.addAll(data);
                        total_amount = sum[0];
                        // The first adapter wraps arrayList itself. Later clears and adds are seen
                        // through notifyDataSetChanged, so arrayList must never be reassigned.
                        if (isFirstRv) {
                            adapterStock = new RecyclerAdapterStock(StocksActivity.this, arrayList);
                            recycler_stock.setAdapter(adapterStock);
                        } else {
                            adapterStock.notifyDataSetChanged();
                        }
                        // The progress bar is hidden only after the new rows are in place.
                        Utils.hideProgressBar();
                        textTotalAmount();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * The stock counterpart of soldData, with the same cursor layout and adapter handling.
     */
    private void stocksData(final Cursor cursor) {
        Utils.showProgressBar(this);
        if (!arrayList.isEmpty()) {
            arrayList.clear();
            adapterStock.notifyDataSetChanged();
        }
        double[] sum = {0.000};
        disposable.add(Observable.fromCallable(() -> {
            ArrayList<StockModel> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                String headset_name = cursor.getString(cursor.getColumnIndex("headset_name"));
                sum[0] += cursor.getDouble(1);
                String count = cursor.getString(2);
                StockModel model = new StockModel();
                model.setCount(count);
                model.setHeadset_name(headset_name);
                rows.add(model);
            }
            cursor.close();
            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<StockModel>>() {
                    @Override
                    public void onNext(ArrayList<StockModel> data) {
                        arrayList.clear();
                        arrayList.addAll(data);
                        total_amount = sum[0];
                        if (isFirstRv) {
                            adapterStock = new RecyclerAdapterStock(StocksActivity.this, arrayList);
                            recycler_stock.setAdapter(adapterStock);
                        } else {
                            adapterStock.notifyDataSetChanged();
                        }
                        Utils.hideProgressBar();
                        textTotalAmount();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error path hides the progress bar, so it does not stay on screen
                        // when reading fails.
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    // when amount is updated using rxjava this method is called
    private void textTotalAmount() {
        // runOnUiThread runs the action at once when called on the main thread, as it is from
        // onNext. String.valueOf prints 2000.5 as "2000.5" and 1500 as "1500.0".
        StocksActivity.this.runOnUiThread(() -> text_total_amount.setText(String.valueOf(total_amount)));
    }

    // For some query purpose date is converted to string
    private String dateFormatToString(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so the strings match
        // stored dates.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return simpleDateFormat.format(date);
    }

    //for some query purpose, String to date is converted
    private Date dateFormatToDate(String string_date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Stays null when parsing fails, so callers must allow a null date.
        Date date = null;
        try {
            date = simpleDateFormat.parse(string_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    //on destroy activity the receiver should be unregistered and rx java disposable is cleared.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is only logged, so the disposal below still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (disposable != null && !disposable.isDisposed()) {
            // clear disposes every pending reload so no onNext touches views after destroy, and it
            // leaves the container usable.
            disposable.clear();
        }
        Utils.freeMemory();
    }

    //When a sold mobile or stock is deleted or modified this broadcast is received and data is refreshed
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("sold_delete_broadcast")) {
                    fetchSoldDataByDate(string_start_date,string_end_date);
                }
                if (intent.getAction().equals("stock_modify_broadcast")) {
                    fetchStockDataByDate(string_start_date,string_end_date);
                }
            }
        }
    };
}
