/*
 * Form for adding a new handset record, filled in advance from an optional "qr_result" extra. On
 * submit it checks the name, price, date and IMEI in turn, rejects an IMEI that DbHelper already
 * holds, and writes the record through both insertAdd and insertAddSales. It then sends the local
 * "custom_broadcast" intent and closes.
 */
package com.solletor.mobileshop;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solletor.mobileshop.Utility.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class QrCodeResultActivity extends AppCompatActivity implements View.OnClickListener{
    EditText edt_headset,edt_date,edt_imei,edt_price;
    TextView text_qr_info;
    DbHelper dbHelper;
    String number_regex="[0-9]+";
    /**
     * The day alone ("yyyy-MM-dd"), stored next to the editable date text; each of the three
     * onCreate branches sets it.
     */
    String only_date;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_result);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Add");
        edt_headset=findViewById(R.id.edt_headset_name);
        edt_date=findViewById(R.id.edt_date);
        edt_imei=findViewById(R.id.edt_imei_number);
        edt_price=findViewById(R.id.edt_price);
        text_qr_info=findViewById(R.id.text_qr_info);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        dbHelper = DbHelper.getInstance(getApplicationContext());
        Utils.trialHeader(dbHelper,(FrameLayout) findViewById(R.id.container_trial),this);
        String qr_result=getIntent().getStringExtra("qr_result");
        // Three cases. A valid 15-digit extra fills the IMEI and date fields. An invalid one still
        // fills the IMEI field and shows a red warning, but leaves the date empty, so submit stops
        // at the date check until one is typed. No extra (manual add) fills only the date.
        if (qr_result != null) {
            if (qr_result.matches(number_regex) && qr_result.length()==15) {
                edt_imei.setText(qr_result);
                edt_date.setText(DateTime.getCurrentDataTime());
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
                // only_date holds the day alone ("yyyy-MM-dd") next to the full date text.
                only_date=simpleDateFormat.format(new Date());
            }else {
                only_date=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                edt_imei.setText(qr_result);
                text_qr_info.setVisibility(View.VISIBLE);
                text_qr_info.setText("This is not valid IMEI number, please scan valid barcode.");
                text_qr_info.setTextColor(Color.RED);
            }
        }else {
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
            only_date=simpleDateFormat.format(new Date());
            edt_date.setText(DateTime.getCurrentDataTime());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.btn_submit){
            String onlyheadset= edt_headset.getText().toString().trim();
            // Collapses inner runs of whitespace, so "Phone   X  2" is stored as "Phone X 2".
            String headset = onlyheadset.replaceAll("\\s+", " ");

            String price = edt_price.getText().toString().trim();
            String date = edt_date.getText().toString().trim();
            String imei= edt_imei.getText().toString().trim();
            // Checks run in order name, price, date; the first empty field gets the error and the
            // focus, and later fields are not checked.
            if (headset.isEmpty()) {
                edt_headset.setError("Enter Headset/Model Name");
                edt_headset.requestFocus();
                return;
            } else if (price.isEmpty()) {
                edt_price.setError(("Enter Price"));
                edt_price.requestFocus();
                return;
            }else if (date.isEmpty()){
                edt_date.setError("Enter Date");
                edt_date.requestFocus();
                return;
            }
            // The IMEI error is set without requesting focus, unlike the fields above.
            if (imei.isEmpty() || !imei.matches(number_regex) || !(imei.trim().length()==15)){
                edt_imei.setError("Not Valid IMEI");
                return;
            }
            SQLiteDatabase database=dbHelper.getReadableDatabase();
            // A duplicate IMEI stops here, before either insert, so neither table gets a second
            // row for it.
            if (dbHelper.isExistsAdd(imei,database)){
                Toast.makeText(QrCodeResultActivity.this, "Already Exists", Toast.LENGTH_SHORT).show();
                return;
            }
            // Timestamps are Unix seconds (milliseconds divided by 1000, truncated). Each insert
            // reads the clock separately, so the two values can differ by one when a second
            // boundary falls between them.
            dbHelper.insertAdd(headset,imei,date,price,only_date, String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())),dbHelper.getWritableDatabase());
            dbHelper.insertAddSales(headset,imei,date,price,only_date, String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())),dbHelper.getWritableDatabase());
            Utils.customMessage(this,"Successfully Added");
            sendBroadcastMessg();
            finish();
        }
    }
    private void sendBroadcastMessg() {
        // Sent through LocalBroadcastManager, so only receivers in this app registered for
        // "custom_broadcast" get it.
        Intent  intent = new Intent("custom_broadcast");
        LocalBroadcastManager.getInstance(QrCodeResultActivity.this).sendBroadcast(intent);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.freeMemory();
    }
}
