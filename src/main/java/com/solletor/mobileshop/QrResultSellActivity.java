/*
 * Shows the stored record for a scanned or entered IMEI and lets it be added to the cart. onCreate
 * loads the headset name and price for "qr_result" from DbHelper; an invalid or unknown IMEI shows
 * a message and closes the screen. The cart button adds a one-unit CartModel unless Cart already
 * holds it, then bumps the static cart counters. The toolbar badge is redrawn from
 * notificationCountCart whenever the menu is invalidated.
 */
package com.solletor.mobileshop;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

public class QrResultSellActivity extends AppCompatActivity implements View.OnClickListener {
    EditText edt_hname,edt_imei,edt_price;
    SQLiteDatabase database;
    DbHelper dbHelper;
    String qr_result,headset,price;
    /**
     * Static, so the count outlives this activity and is shared by every instance;
     * onPrepareOptionsMenu draws it on the notifications item.
     */
    public static int notificationCountCart;
    String number_regex="[0-9]+";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_result_sell);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Sell");
        findViewById(R.id.btn_add_to_Cart).setOnClickListener(this);
        edt_hname=findViewById(R.id.edt_headset_name);
        edt_imei=findViewById(R.id.edt_imei_number);
        edt_price=findViewById(R.id.edt_price);
        dbHelper = DbHelper.getInstance(getApplicationContext());
        Utils.trialHeader(dbHelper,(FrameLayout) findViewById(R.id.container_trial),this);
        database=dbHelper.getReadableDatabase();
        findViewById(R.id.btn_nxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(QrResultSellActivity.this, CartActivity.class));
            }
        });
        qr_result=getIntent().getStringExtra("qr_result");
        // With no extra, nothing is loaded, and headset and price stay null.
        if (qr_result != null) {
            if (qr_result.matches(number_regex) && qr_result.length()==15) {
                if (dbHelper.isExistsAdd(qr_result, database)) {
                    Cursor cursor = dbHelper.getSingleDataAdd(qr_result, database);
                    // Only the first matching row is read.
                    if (cursor.moveToFirst()) {
                        headset = cursor.getString(cursor.getColumnIndex("headset_name"));
                        price = cursor.getString(cursor.getColumnIndex("price"));
                        edt_hname.setText(headset);
                        edt_imei.setText(qr_result);
                        edt_price.setText(price);
                    }
                    cursor.close();
                }else {
                    Utils.customMessage(this,"Data not found");
                    finish();
                }
            }else {
                Utils.customMessage(this,"Not valid Imei");
                finish();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again so the badge shows the current count.
        invalidateOptionsMenu();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        MenuItem sort_menu = menu.findItem(R.id.action_sort);
        MenuItem filter = menu.findItem(R.id.action_filter);
        MenuItem add = menu.findItem(R.id.action_add);
        // Hides the search, sort, filter and add items, leaving the notifications item visible.
        sort_menu.setVisible(false);
        filter.setVisible(false);
        add.setVisible(false);
        itemSearch.setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // No return here, so a notifications tap still reaches the home check and super.
        if (item.getItemId() == R.id.action_notifications){
            Intent add_to_cart = new Intent(QrResultSellActivity.this, CartActivity.class);
            startActivity(add_to_cart);
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_notifications);
        NotificationCountSetClass.setAddToCart(this, item, notificationCountCart);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_to_Cart) {
            CartModel model=new CartModel();
            // Name and price come from the fields loaded in onCreate, not from the edit texts;
            // only the IMEI is read from its field, so edits to name or price never reach the
            // cart.
            model.setHeadset_name(headset);
            model.setImei(edt_imei.getText().toString().trim());
            model.setPrice(price);
            model.setQuntity("1");
            if (Cart.isExists(model)) {
                Toast.makeText(this, "Already in Cart", Toast.LENGTH_SHORT).show();
            }else {
                Cart.insert(model);
                // Both counters grow together; onResume is called directly only to invalidate the
                // menu and redraw the badge.
                notificationCountCart++;
                MainActivity.notificationCountCartMain++;
                onResume();
                NotificationCountSetClass.setNotifyCount(notificationCountCart);
                Toast.makeText(this, "Item Added to cart", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.freeMemory();
    }
}
