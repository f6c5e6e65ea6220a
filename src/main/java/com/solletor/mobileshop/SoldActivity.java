/*
 * Lists the sold units of one handset within a date range and shows the sum of their prices.
 * onCreate needs the start_date, end_date and headset_name extras, as RecyclerAdapterStock sends
 * them, and loads nothing if any is missing. fetchData queries the local database on an io thread,
 * builds a SoldModel per row and adds each price to totalPrice. On the main thread it then
 * attaches a RecyclerAdapterSoldMobile and shows the total. onDestroy disposes the subscription so
 * results do not arrive after the screen is gone.
 */
package com.solletor.mobileshop;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class SoldActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ArrayList<SoldModel> arrayList;
    String start_date, end_date, headset_name;
    private Disposable disposable;
    /**
     * A running sum written on the io thread and read on the main thread in onNext, after all rows
     * are added.
     */
    private double totalPrice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sold);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Sold Mobile");

        // Initial variable
        start_date = getIntent().getStringExtra("start_date");
        end_date = getIntent().getStringExtra("end_date");
        headset_name = getIntent().getStringExtra("headset_name");

        // The progress bar shown here is hidden in onNext or onError.
        if (start_date != null && end_date != null && headset_name != null) {
            Utils.showProgressBar(this);
            fetchData();
        }

    }

    private void fetchData() {

        // Initial views
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Marks that item changes will not change the RecyclerView's own size, which lets it skip
        // some layout work.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        arrayList = new ArrayList<>();

        DbHelper db = DbHelper.getInstance(getApplicationContext());

        Utils.trialHeader(db, (FrameLayout) findViewById(R.id.container_trial), this);

        // Get data
        disposable = Observable.fromCallable(() -> {

            // try-with-resources closes the cursor even if a row fails to parse.
            try (Cursor cur = db.getSoldAllByHeadsetDate(start_date, end_date, headset_name, db.getReadableDatabase())) {
                while (cur.moveToNext()) {

                    // This local headset_name shadows the field and holds each row's own name.
                    String headset_name = cur.getString(cur.getColumnIndex("headset_name"));
                    String imei = cur.getString(cur.getColumnIndex("imei"));
                    String price = cur.getString(cur.getColumnIndex("price"));

                    // A price that is not a number makes parseDouble throw; fromCallable passes
                    // that to onError, which shows "Something went wrong...". For example, prices
                    // "100" and "250.5" sum to 350.5.
                    totalPrice += Double.parseDouble(price);

                    String date = cur.getString(cur.getColumnIndex("date"));

                    SoldModel soldModel = new SoldModel();
                    soldModel.setImei_key(imei);
                    soldModel.setHeadset(headset_name);
                    soldModel.setPrice(price);
                    soldModel.setDate(date);
                    arrayList.add(soldModel);

                }
            }
            // The same list instance is handed to the adapter, so deletions there remove items
            // from it.
            return arrayList;

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<SoldModel>>() {
                    @Override
                    public void onNext(ArrayList<SoldModel> soldModels) {

                        RecyclerAdapterSoldMobile adapterSoldMobile = new RecyclerAdapterSoldMobile(SoldActivity.this, soldModels);
                        recyclerView.setAdapter(adapterSoldMobile);

                        TextView text_total_amount = (TextView) findViewById(R.id.text_total_amount);
                        // String.valueOf on a double always shows a decimal, e.g. a sum of 350
                        // displays as "350.0".
                        text_total_amount.setText(String.valueOf(totalPrice));

                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {

                        Utils.hideProgressBar();
                        Utils.customMessage(SoldActivity.this, "Something went wrong...");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the callbacks from touching views of a destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        Utils.freeMemory();
    }
}
