/*
 * Shows sales history rows from SQLite for a date range, narrowed by search text and by one of
 * three modes: all rows, added only, or sold only. onCreate picks the start date from the dates
 * that two start-date queries return, sets the end date to today and loads the first page. Search
 * changes, filter choices and date picks each reset the paging state to offset zero, refresh the
 * total amount in the added and sold modes, and pass a fresh cursor to readSalesData, which
 * replaces the shared list. Scrolling down appends later pages through performPagination, and
 * pending loads are kept in one CompositeDisposable that onDestroy clears.
 */
package com.solletor.mobileshop;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * Acts as the click listener for the two date rows and as the query listener for the toolbar
 * search view.
 */
public class SalesHistoryActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener {


    /**
     * Shared helper from DbHelper.getInstance. Every list, amount and start-date query goes
     * through it, with database_read passed in.
     */
    DbHelper dbHelper;
    /**
     * Readable database opened once in onCreate and reused by every query in this activity.
     */
    private SQLiteDatabase database_read;

    /**
     * Filter dialog built once in onCreate. showFilterDialog binds its buttons again and shows it
     * each time, and its checkbox views keep their state between openings.
     */
    Dialog dialog;

    /**
     * The two date views show the display form from Utils.convertDateToString, while the query
     * strings below keep the yyyy-MM-dd form.
     */
    TextView text_total_amount, text_start_date, text_end_date;
    /**
     * yyyy-MM-dd strings passed to every query as the range bounds. The end starts as today and
     * onCreate chooses the start.
     */
    String string_start_date, string_end_date;

    /**
     * Holds the total amount. It is made visible only when the filter picks the added or sold
     * mode, and hidden for both or neither.
     */
    LinearLayout layout_amount;
    RecyclerView recyclerView;
    RecyclerAdapterHistory adapterHistory;
    /**
     * Scroll metrics refreshed in onScrolled: rows attached on screen, rows in the adapter, and
     * the position of the first visible row. Every reset sets them back to zero.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    /**
     * Single backing list handed to the adapter. Loads refill it in place and pages append to it,
     * so the object itself is never replaced.
     */
    ArrayList<SalesHistory> arrayList;

    /**
     * Lowercased search text, empty until the user types. Every reload and every page request
     * passes it.
     */
    String search_text = "";

    /**
     * Mode flags. Each path that sets them leaves exactly one true, and each reload or page
     * request runs the query that belongs to that one mode.
     */
    boolean isReadAll = true;
    boolean isReadAdded = false;
    boolean isReadSold = false;

    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * True while a page is awaited. It starts true, so the first downward scroll after the first
     * load sees the row count above previousTotal, clears it and may then ask for a page in the
     * same call.
     */
    private boolean isLoading = true;
    /**
     * Adapter row count recorded when the last request was seen to finish. A page counts as
     * arrived only once the adapter holds more rows than this.
     */
    private int previousTotal = 0;
    /**
     * A next page is requested once no more than this many unseen rows remain below the
     * screen.
     */
    private int viewThreshold = 30;

    /**
     * Page size. offset grows by this much for each page, and each page's rows are added at the
     * end of the list.
     */
    private int bufferSize = 30;
    /**
     * Row offset of the latest request, sent to the queries as a string. It is zero for the first
     * page and grows by bufferSize for each page: 0, 30, 60 and so on.
     */
    private int offset = 0;
    /**
     * Blocks a second page request while one is in flight. It is cleared when a request starts and
     * set again in performPagination's onNext or onError.
     */
    boolean isFirstScroll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_history);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Sales History");

        dbHelper = DbHelper.getInstance(getApplicationContext());
        database_read = dbHelper.getReadableDatabase();


        // The dialog has no title bar. Its content view is set once here so showFilterDialog can
        // find the checkboxes and buttons on every opening.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sales_filter);

        layout_amount = findViewById(R.id.layout_amount);

        text_total_amount = findViewById(R.id.text_total_amount);
        text_start_date = findViewById(R.id.text_start_date);
        text_end_date = findViewById(R.id.text_end_date);
        // End date defaults to today, in display form for the view and in yyyy-MM-dd for the
        // queries.
        text_end_date.setText(Utils.convertDateToString(new Date()));
        string_end_date = dateFormatToString(new Date());

        Utils.showProgressBar(this);

        // Each fetch returns a yyyy-MM-dd string, or null when its query gives no row, and also
        // writes its date into text_start_date. The steps below then settle which date the view
        // keeps.
        String sold = fetchSoldDateOnly();
        String stocks = fetchStocksSalesDateOnly();

        // With neither date the range starts today, and with only one date that one is the start.
        // The case with both dates is settled inside the try block below.
        if (sold == null && stocks == null) {
            Date current = new Date();
            string_start_date = dateFormatToString(current);
            text_start_date.setText(Utils.convertDateToString(current));
        } else if (sold == null) {
            string_start_date = stocks;
            text_start_date.setText(Utils.convertDateToString(dateFormatToDate(stocks)));
        } else if (stocks == null) {
            string_start_date = sold;
            text_start_date.setText(Utils.convertDateToString(dateFormatToDate(sold)));
        }


        try {
            // With both dates the earlier one becomes the start. On a tie soldDate.after returns
            // false, so the sold date is used.
            if (sold != null && stocks != null) {
                Date soldDate = dateFormatToDate(sold);
                Date stockDate = dateFormatToDate(stocks);
                if (soldDate.after(stockDate)) {
                    text_start_date.setText(Utils.convertDateToString(dateFormatToDate(stocks)));
                    string_start_date = stocks;
                } else {
                    text_start_date.setText(Utils.convertDateToString(dateFormatToDate(sold)));
                    string_start_date = sold;
                }
            }

            // Only the two date rows get this activity as their click listener, and onClick tells
            // them apart by id.
            int[] ids = {R.id.layout_start_date, R.id.layout_end_date};

            for (int id : ids) {
                findViewById(id).setOnClickListener(this);
            }

            arrayList = new ArrayList<>();


            recyclerView = findViewById(R.id.rv_sales_history);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // Pages load only while the user scrolls down. Scrolls with dy of zero or less just
            // refresh the metrics.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                    totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    if (dy > 0) {
                        if (isLoading) {
                            // A request counts as done once the adapter holds more rows than
                            // previousTotal. If a page comes back empty the count does not grow,
                            // isLoading stays true, and no further page is asked for until a
                            // search, filter or date change resets it.
                            if (totalItemCount > previousTotal) {
                                isLoading = false;
                                previousTotal = totalItemCount;
                            }
                        }

                        //Do pagination.. i.e. fetch new data
                        if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                            // Example with a first page of 30 rows, 8 on screen and the first
                            // visible at position 0: 30 - 8 = 22 is at most 0 + 30, so the first
                            // downward scroll asks for offset 30. Clearing isFirstScroll stops a
                            // second request before this one's result arrives.
                            if (isFirstScroll) {
                                // Loads the next page of 30 items
                                isFirstScroll = false;
                                // offset is moved before the query runs, so the page starts at the
                                // next unread row, and performPagination records this value so it
                                // can tell whether a reset happened while the page was loading.
                                offset = offset + bufferSize;
                                // Only the flag for the current mode is true, so exactly one of
                                // these three queries runs.
                                if (isReadAll) {
                                    // Data Added and Sold Both
                                    performPagination(dbHelper.getSalesHistorySearch(
                                            string_start_date,
                                            string_end_date,
                                            search_text,
                                            String.valueOf(offset),
                                            database_read));
                                }
                                if (isReadAdded) {
                                    // Data Added Sales
                                    performPagination(dbHelper.getSalesHistoryAddedSearch(
                                            string_start_date,
                                            string_end_date,
                                            search_text,
                                            String.valueOf(offset),
                                            database_read));
                                }
                                if (isReadSold) {
                                    // Data Sold Sales
                                    performPagination(dbHelper.getSalesHistorySoldSearch(
                                            string_start_date,
                                            string_end_date,
                                            search_text,
                                            String.valueOf(offset),
                                            database_read));
                                }
                                // Set after the request so later scrolls wait until the adapter's
                                // row count passes previousTotal.
                                isLoading = true;
                            }
                        }
                    }
                }

            }
            );


            // First data fetch for all history
            Cursor allSalesHistoryData = dbHelper.getSalesHistorySearch(
                    string_start_date,
                    string_end_date,
                    search_text,
                    String.valueOf(offset),
                    database_read);

            // readSalesData creates the adapter when these rows arrive, so the list is empty until
            // then.
            readSalesData(allSalesHistoryData);

        } catch (Exception e) {
            // Any failure in the setup above is only printed, and the activity stays open.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the shared main menu and hides the notification, add and sort items. Search and
        // filter stay visible.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem notification_item = menu.findItem(R.id.action_notifications);
        MenuItem search_item = menu.findItem(R.id.action_search);
        MenuItem sort_item = menu.findItem(R.id.action_sort);
        MenuItem filter_item = menu.findItem(R.id.action_filter);
        MenuItem add_item = menu.findItem(R.id.action_add);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search_item);
        // Each keystroke in the search view reloads the list through onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        add_item.setVisible(false);
        sort_item.setVisible(false);
        notification_item.setVisible(false);
        sort_item.setVisible(false);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Filter opens the dialog and home closes the screen. Every item returns true, so the
        // event is consumed either way.
        if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
        }

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, because the list
        // already follows each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Stored lowercased so that later page requests, filter reloads and date reloads reuse the
        // same search.
        search_text = newText.toLowerCase();

        // After every search getting data from start position
        isLoading = true;
        // Paging state goes back to the start so the new results begin at offset 0 and the next
        // downward scroll waits for this load's rows, the same as in the filter and date paths.
        pastVisibleItems = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        previousTotal = 0;
        offset = 0;


        if (isReadAll) {

            Cursor allSalesHistorySearchData = dbHelper.getSalesHistorySearch(
                    string_start_date,
                    string_end_date,
                    newText.toLowerCase(),
                    String.valueOf(offset),
                    database_read);

            readSalesData(allSalesHistorySearchData);

        }

        if (isReadAdded) {
            // In the added and sold modes the total for the same range and search is read first.
            // The first column of the first row fills text_total_amount, and when there is no row
            // the old total stays.
            Cursor cursorAmount = dbHelper.getSalesHistoryAddedSearchAmount(
                    string_start_date,
                    string_end_date,
                    newText.toLowerCase(),
                    database_read);


            if (cursorAmount != null) {
                if (cursorAmount.moveToFirst()) {
                    String total_sold_amount = cursorAmount.getString(0);
                    textTotalAmount(total_sold_amount);
                }
                cursorAmount.close();
            }
            Cursor salesHistoryAddedSearch = dbHelper.getSalesHistoryAddedSearch(
                    string_start_date,
                    string_end_date,
                    newText.toLowerCase(),
                    String.valueOf(offset),
                    database_read);

            readSalesData(salesHistoryAddedSearch);

        }

        if (isReadSold) {

            Cursor cursorAmount = dbHelper.getSalesHistorySoldSearchAmount(
                    string_start_date,
                    string_end_date,
                    newText.toLowerCase(),
                    database_read);


            if (cursorAmount != null) {
                if (cursorAmount.moveToFirst()) {
                    String total_sold_amount = cursorAmount.getString(0);
                    textTotalAmount(total_sold_amount);
                }
                cursorAmount.close();
            }

            Cursor salesHistorySoldSearch = dbHelper.getSalesHistorySoldSearch(
                    string_start_date,
                    string_end_date,
                    newText.toLowerCase(),
                    String.valueOf(offset),
                    database_read);

            readSalesData(salesHistorySoldSearch);

        }

        // Returning true marks the change as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens the matching date picker. The list reloads only after a date is set.
        if (v.getId() == R.id.layout_start_date) {
            startDate();

        } else if (v.getId() == R.id.layout_end_date) {
            endDate();
        }
    }

    /**
     * The two checkboxes pick the mode. Listeners are bound again on each call and replace the
     * earlier ones, so none pile up across openings.
     */
    public void showFilterDialog() {

        final CheckBox checkBox_added = dialog.findViewById(R.id.checkbox_added);
        final CheckBox checkBox_sold = dialog.findViewById(R.id.checkbox_sold);

        dialog.findViewById(R.id.iv_close).setOnClickListener(view -> dialog.dismiss());

        dialog.findViewById(R.id.btn_filter).setOnClickListener(view -> {

            // After every filter getting data from start position
            isLoading = true;
            pastVisibleItems = 0;
            visibleItemCount = 0;
            totalItemCount = 0;
            previousTotal = 0;
            offset = 0;

            dialog.dismiss();
            // Both boxes checked means the all mode: the combined query runs and no total is
            // shown.
            if (checkBox_added.isChecked() && checkBox_sold.isChecked()) {

                layout_amount.setVisibility(View.GONE);

                isReadAdded = false;
                isReadSold = false;
                isReadAll = true;

                Cursor allSalesHistorySearchData = dbHelper.getSalesHistorySearch(
                        string_start_date,
                        string_end_date,
                        search_text,
                        String.valueOf(offset),
                        database_read);

                readSalesData(allSalesHistorySearchData);


            } else if (!checkBox_added.isChecked() && !checkBox_sold.isChecked()) {
                // Neither box checked empties the list without running a query. The mode flags
                // stay as they were, so the next search or date pick reloads in the previous mode.
                arrayList.clear();
                adapterHistory.notifyDataSetChanged();
                layout_amount.setVisibility(View.GONE);

            } else {


                // Exactly one box is checked here. The code switches to that mode, shows its total
                // and loads its first page.
                if (checkBox_added.isChecked()) {

                    layout_amount.setVisibility(View.VISIBLE);

                    isReadAdded = true;
                    isReadSold = false;
                    isReadAll = false;

                    Cursor cursorAmount = dbHelper.getSalesHistoryAddedSearchAmount(
                            string_start_date,
                            string_end_date,
                            search_text,
                            database_read);


                    if (cursorAmount != null) {
                        if (cursorAmount.moveToFirst()) {
                            String total_sold_amount = cursorAmount.getString(0);
                            textTotalAmount(total_sold_amount);
                        }
                        cursorAmount.close();
                    }

                    Cursor salesHistoryAddedSearch = dbHelper.getSalesHistoryAddedSearch(
                            string_start_date,
                            string_end_date,
                            search_text,
                            String.valueOf(offset),
                            database_read);

                    readSalesData(salesHistoryAddedSearch);


                } else if (checkBox_sold.isChecked()) {

                    layout_amount.setVisibility(View.VISIBLE);

                    isReadAdded = false;
                    isReadSold = true;
                    isReadAll = false;

                    Cursor cursorAmount = dbHelper.getSalesHistorySoldSearchAmount(
                            string_start_date,
                            string_end_date,
                            search_text,
                            database_read);

                    if (cursorAmount != null) {
                        if (cursorAmount.moveToFirst()) {
                            String total_sold_amount = cursorAmount.getString(0);
                            textTotalAmount(total_sold_amount);
                        }
                        cursorAmount.close();
                    }

                    Cursor salesHistorySoldSearch = dbHelper.getSalesHistorySoldSearch(
                            string_start_date,
                            string_end_date,
                            search_text,
                            String.valueOf(offset),
                            database_read);

                    readSalesData(salesHistorySoldSearch);
                }
            }
        });

        dialog.findViewById(R.id.iv_close).setOnClickListener(view -> dialog.dismiss());

        // The dialog closes only through its close or filter buttons. Its window gets a
        // transparent background and keeps the keyboard hidden.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();

    }

    /**
     * Opens a date picker preset to today. A picked date becomes the new start, and the current
     * mode reloads from offset 0.
     */
    private void startDate() {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based like Calendar.MONTH, so the values pass
                // straight to calendar.set. The time of day stays as it was when the picker
                // opened, and dateFormatToString keeps only the date part.
                calendar.set(year, month, day);

                try {
                    string_start_date = dateFormatToString(calendar.getTime());
                    text_start_date.setText(Utils.convertDateToString(calendar.getTime()));

                    // After every date change getting data from start position
                    isLoading = true;
                    pastVisibleItems = 0;
                    visibleItemCount = 0;
                    totalItemCount = 0;
                    previousTotal = 0;
                    offset = 0;

                    if (isReadAll) {

                        Cursor allSalesHistorySearchData = dbHelper.getSalesHistorySearch(
                                string_start_date,
                                string_end_date,
                                search_text,
                                String.valueOf(offset),
                                database_read);

                        readSalesData(allSalesHistorySearchData);

                    }

                    if (isReadAdded) {
                        Cursor cursorAmount = dbHelper.getSalesHistoryAddedSearchAmount(
                                string_start_date,
                                string_end_date,
                                search_text,
                                database_read);


                        if (cursorAmount != null) {
                            if (cursorAmount.moveToFirst()) {
                                String total_sold_amount = cursorAmount.getString(0);
                                textTotalAmount(total_sold_amount);
                            }
                            cursorAmount.close();
                        }
                        Cursor salesHistoryAddedSearch = dbHelper.getSalesHistoryAddedSearch(
                                string_start_date,
                                string_end_date,
                                search_text,
                                String.valueOf(offset),
                                database_read);

                        readSalesData(salesHistoryAddedSearch);

                    }

                    if (isReadSold) {

                        Cursor cursorAmount = dbHelper.getSalesHistorySoldSearchAmount(
                                string_start_date,
                                string_end_date,
                                search_text,
                                database_read);


                        if (cursorAmount != null) {
                            if (cursorAmount.moveToFirst()) {
                                String total_sold_amount = cursorAmount.getString(0);
                                textTotalAmount(total_sold_amount);
                            }
                            cursorAmount.close();
                        }

                        Cursor salesHistorySoldSearch = dbHelper.getSalesHistorySoldSearch(
                                string_start_date,
                                string_end_date,
                                search_text,
                                String.valueOf(offset),
                                database_read);

                        readSalesData(salesHistorySoldSearch);

                    }


                } catch (Exception e) {
                    // Any exception from the reload is printed and the picker simply closes.
                    e.printStackTrace();
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same flow as startDate for the end bound. Here the end view's text is set after the reload,
     * and only that step is wrapped in try.
     */
    private void endDate() {


        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.set(year, month, day);

                string_end_date = dateFormatToString(calendar.getTime());

                // After every date change getting data from start position
                isLoading = true;
                pastVisibleItems = 0;
                visibleItemCount = 0;
                totalItemCount = 0;
                previousTotal = 0;
                offset = 0;

                if (isReadAll) {

                    Cursor allSalesHistorySearchData = dbHelper.getSalesHistorySearch(
                            string_start_date,
                            string_end_date,
                            search_text,
                            String.valueOf(offset),
                            database_read);

                    readSalesData(allSalesHistorySearchData);

                }

                if (isReadAdded) {

                    Cursor cursorAmount = dbHelper.getSalesHistoryAddedSearchAmount(
                            string_start_date,
                            string_end_date,
                            search_text,
                            database_read);


                    if (cursorAmount != null) {
                        if (cursorAmount.moveToFirst()) {
                            String total_sold_amount = cursorAmount.getString(0);
                            textTotalAmount(total_sold_amount);
                        }
                        cursorAmount.close();
                    }

                    Cursor salesHistoryAddedSearch = dbHelper.getSalesHistoryAddedSearch(
                            string_start_date,
                            string_end_date,
                            search_text,
                            String.valueOf(offset),
                            database_read);

                    readSalesData(salesHistoryAddedSearch);

                }

                if (isReadSold) {

                    Cursor cursorAmount = dbHelper.getSalesHistorySoldSearchAmount(
                            string_start_date,
                            string_end_date,
                            search_text,
                            database_read);


                    if (cursorAmount != null) {
                        if (cursorAmount.moveToFirst()) {
                            String total_sold_amount = cursorAmount.getString(0);
                            textTotalAmount(total_sold_amount);
                        }
                        cursorAmount.close();
                    }

                    Cursor salesHistorySoldSearch = dbHelper.getSalesHistorySoldSearch(
                            string_start_date,
                            string_end_date,
                            search_text,
                            String.valueOf(offset),
                            database_read);

                    readSalesData(salesHistorySoldSearch);

                }
                try {
                    text_end_date.setText(Utils.convertDateToString(calendar.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, year, month, day);
        datePickerDialog.show();

    }


    /**
     * Reads every row of the cursor into SalesHistory items off the main thread and then replaces
     * the list's contents with them. The callable closes the cursor after the last row, so callers
     * must not use it afterwards.
     */
    private void readSalesData(Cursor cursor) {
        Utils.showProgressBar(this);

        // Rows are read into a list of this load's own. onNext refills arrayList, the same list
        // the adapter holds, from it on the main thread. That is why notifyDataSetChanged is
        // enough after the first load.
        disposable.add(Observable.fromCallable(() -> {
            ArrayList<SalesHistory> rows = new ArrayList<>();
            // Columns are looked up by name on each row, so the query must return headset_name,
            // imei, date_only, price, id and status. A missing name makes getColumnIndex return
            // -1, getString then fails, and the failure reaches onError.
            while (cursor.moveToNext()) {
                String headset_name = cursor.getString(cursor.getColumnIndex("headset_name"));
                String imei = cursor.getString(cursor.getColumnIndex("imei"));
                String date = cursor.getString(cursor.getColumnIndex("date_only"));
                String price = cursor.getString(cursor.getColumnIndex("price"));
                String parent_id = cursor.getString(cursor.getColumnIndex("id"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                // The constructor takes price and status before date, which differs from the order
                // the columns are read above.
                rows.add(new SalesHistory(headset_name, imei, price, status, date, parent_id));
            }
            cursor.close();

            return rows;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<SalesHistory>>() {

                    @Override
                    public void onNext(ArrayList<SalesHistory> rows) {
                        arrayList.clear();
                        arrayList.addAll(rows);
                        // Created only once, by the first load to deliver, even when a reload
                        // started before it did. The adapter and this activity share arrayList.
                        if (adapterHistory == null) {
                            adapterHistory = new RecyclerAdapterHistory(SalesHistoryActivity.this, arrayList);
                            recyclerView.setAdapter(adapterHistory);
                            Utils.hideProgressBar();
                        } else {
                            adapterHistory.notifyDataSetChanged();
                        }
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the old rows stay in place and the exception text is shown in
                        // a toast.
                        Utils.hideProgressBar();
                        Toast.makeText(SalesHistoryActivity.this, "" + e.toString(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    // Function To perform Pagination //
    private void performPagination(Cursor historyCursor) {
        // Works like readSalesData, except that the rows are appended. The caller's query has
        // already applied the offset.
        Utils.showProgressBar(this);
        // Offset at the moment of the request. onNext compares it with offset to tell whether a
        // reset came in between. Example: a page is requested at 60, the user types a letter,
        // offset drops to 0, and the page is dropped.
        int pageOffset = offset;
        disposable.add(Observable.fromCallable(() -> {

            // The page is read into a list of its own; onNext adds it to the end of arrayList.
            ArrayList<SalesHistory> page = new ArrayList<>();
            while (historyCursor.moveToNext()) {
                String headset_name = historyCursor.getString(historyCursor.getColumnIndex("headset_name"));
                String imei = historyCursor.getString(historyCursor.getColumnIndex("imei"));
                String date = historyCursor.getString(historyCursor.getColumnIndex("date_only"));
                String price = historyCursor.getString(historyCursor.getColumnIndex("price"));
                String parent_id = historyCursor.getString(historyCursor.getColumnIndex("id"));
                String status = historyCursor.getString(historyCursor.getColumnIndex("status"));

                page.add(new SalesHistory(headset_name, imei, price, status, date, parent_id));
            }
            historyCursor.close();

            return page;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<SalesHistory>>() {

                    @Override
                    public void onNext(ArrayList<SalesHistory> page) {
                        // Up to 30 items; the last page may hold fewer. A page that arrives after a
                        // search, filter or date change reset offset belongs to the old results
                        // and is dropped.
                        if (pageOffset == offset) {
                            arrayList.addAll(page);
                            // The insert range starts at the old size. With 30 rows and a page of
                            // 30 the size is 60, so positions 30 to 59 are announced as new.
                            adapterHistory.notifyItemRangeInserted(arrayList.size() - page.size(), page.size());
                        }
                        Utils.hideProgressBar();
                        // Set again even when the page was dropped, so scrolling can request the
                        // next page.
                        isFirstScroll = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        isFirstScroll = true;
                        Utils.hideProgressBar();
                        Toast.makeText(SalesHistoryActivity.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));

    }

    /**
     * Returns date_only from the first row of getSolSalesStartDAteOnly, or null when the cursor is
     * null or empty. It also writes that date into text_start_date. A parse or display failure
     * there is only printed, and the string is still returned.
     */
    private String fetchSoldDateOnly() {

        Cursor soldCursor = dbHelper.getSolSalesStartDAteOnly(database_read);
        String date = null;
        if (soldCursor != null) {
            if (soldCursor.moveToFirst()) {
                date = soldCursor.getString(soldCursor.getColumnIndex("date_only"));
                try {
                    text_start_date.setText(Utils.convertDateToString(dateFormatToDate(date)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            soldCursor.close();
        }

        return date;
    }

    /**
     * Same pattern as fetchSoldDateOnly, for getStocksSalesStartDateOnly.
     */
    private String fetchStocksSalesDateOnly() {

        Cursor stocksCursor = dbHelper.getStocksSalesStartDateOnly(database_read);
        String date = null;
        if (stocksCursor != null) {
            if (stocksCursor.moveToFirst()) {
                date = stocksCursor.getString(stocksCursor.getColumnIndex("date_only"));
                try {
                    text_start_date.setText(Utils.convertDateToString(dateFormatToDate(date)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stocksCursor.close();
        }

        return date;
    }

    /**
     * Formats a Date as yyyy-MM-dd for the queries. Locale.ENGLISH keeps the digits and the format
     * the same whatever the device locale is.
     */
    private String dateFormatToString(Date date) {

        String date_string = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
        return date_string;
    }

    /**
     * Inverse of dateFormatToString: parses yyyy-MM-dd to midnight in the default time zone and
     * returns null when the text does not parse. SimpleDateFormat is not thread-safe, and a new
     * one is made on each call.
     */
    private Date dateFormatToDate(String dateString) {

        Date date = null;
        String format = "yyyy-MM-dd";

        SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.ENGLISH);

        try {
            date = inputFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Sets the total text on the main thread. runOnUiThread runs the action at once when the
     * caller is already on that thread.
     */
    private void textTotalAmount(String sold_amount) {
        runOnUiThread(() -> text_total_amount.setText(sold_amount));
    }


    @Override
    protected void onDestroy() {
        // Clearing disposes pending loads, so their onNext never touches the views or the list
        // after the activity is gone. The container can still take new disposables after clear.
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.clear();
        }
    }
}
