package com.solletor.mobileshop;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solletor.mobileshop.Utility.DateTime;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GooglePayActivity extends AppCompatActivity {

    /**
     * The pay intent is pinned to this package; if it is not installed, startActivityForResult
     * throws ActivityNotFoundException and googlePay falls back to a browser link.
     */
    public static final String GOOGLE_TEZ_PACKAGE_NAME = "com.google.android.apps.nbu.paisa.user";
    /**
     * onActivityResult matches this code to recognise the payment app's reply among other results.
     */
    private static final int TEZ_REQUEST_CODE = 123;
    LinearLayout linearLayout;
    SQLiteDatabase database_write;
    DbHelper dbHelper;
    /**
     * Holds the id of the latest payment attempt and keeps "empty" until googlePay runs; both the
     * local purchase record and the Firebase record read it, so it must be set before a result
     * arrives.
     */
    String txid="empty";
    /**
     * Kept as a field so onDestroy can stop the endless animation started in onCreate.
     */
    View view_subscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_pay);
        Toolbar toolbr = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Pay");

        linearLayout=(LinearLayout) findViewById(R.id.btn_pay);
        linearLayout.setOnClickListener(view -> googlePay());

        view_subscribe =findViewById(R.id.view_subscribe);
        TextView textView=(TextView) findViewById(R.id.text_actual_price);
        // OR-ing the strike-through flag into the existing flags crosses out the actual price
        // while keeping the text's other paint settings.
        textView.setPaintFlags(textView.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        // Slides the view horizontally from -3 to 30 px over one second, reversing each time and
        // repeating forever, so it sways back and forth.
        TranslateAnimation anim=new TranslateAnimation(-3,30,0,0);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view_subscribe.startAnimation(anim);

        dbHelper=DbHelper.getInstance(getApplicationContext());
        database_write=dbHelper.getWritableDatabase();
        // Any row returned counts as an earlier purchase: the paid label is shown and the
        // limited-offer image is hidden.
        Cursor cursorCheck=dbHelper.getPurchasedData(database_write);
        if(cursorCheck.moveToFirst()){
            findViewById(R.id.text_paid_version).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_limited_offer).setVisibility(View.GONE);
        }
        cursorCheck.close();
    }

    private void googlePay() {
        // The button stays disabled until the payment app replies or the launch fails, so a second
        // tap cannot start another attempt and overwrite txid.
        linearLayout.setClickable(false);
        Uri uri =null;
        try {
            // Every attempt gets a new id, sent as the tr parameter and later saved with the
            // purchase.
            txid=createTransactionID();
            // appendQueryParameter encodes each value; the amount is fixed at 885.00 INR, which
            // matches the "885" stored in onActivityResult.
            uri = new Uri.Builder()
                    .scheme("upi")
                    .authority("pay")
                    .appendQueryParameter("pa", "payee@bank.example")
                    .appendQueryParameter("pn", "Shop Owner")
                    .appendQueryParameter("mc", "5045")
                    .appendQueryParameter("tr", txid)
                    .appendQueryParameter("tn", "Digital Mobile Shop")
                    .appendQueryParameter("am", "885.00")
                    .appendQueryParameter("cu", "INR").build();

            Log.e("txxxxxxxxiddd"," "+txid);
        } catch (Exception e) {
            e.printStackTrace();;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // setPackage limits resolution to that single app, so no chooser is shown and no other UPI
        // app can take the intent.
        intent.setPackage(GOOGLE_TEZ_PACKAGE_NAME);

        try {
            startActivityForResult(intent, TEZ_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // The button is re-enabled here because onActivityResult will never run for a launch
            // that failed.
            linearLayout.setClickable(true);

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://payinvite.example/invite")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enabled for every result, whatever the request code or outcome.
        linearLayout.setClickable(true);
        if (requestCode == TEZ_REQUEST_CODE){
            // A reply that carries no data is ignored apart from re-enabling the button.
            if (data != null) {
                String status = data.getStringExtra("Status");
                // Only SUCCESS in any case counts, so "success" passes while "FAILURE" goes to the
                // toast; a missing Status shows the text "null".
                if (status != null && !status.isEmpty() && status.equalsIgnoreCase("SUCCESS")) {
                    dbHelper.setPurchasedInfo("purchased","885",txid,DateTime.getCurrentDataTime(),database_write);
                    // "0" marks the payment as stored locally but not yet in Firebase;
                    // writePaymentDetailsToFb changes it to "1" after a successful write.
                    SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell("isSyncPayment","0");
                    writePaymentDetailsToFb(dbHelper,database_write,false,GooglePayActivity.this);
                }
                else {
                    Log.d("tezzzzzzzzzzzzzz",""+status);
                    Toast.makeText(this, ""+data.getStringExtra("Status"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private String createTransactionID() throws Exception {
        // Create an ID
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Sends the first getNav row together with txid and the current time to a new child under
     * PaymentDetails, then restarts MainActivity as a fresh task. The progress dialog opens before
     * the read and closes only in the completion listener.
     */
    void writePaymentDetailsToFb(DbHelper dbHelper, SQLiteDatabase sqLiteDatabase, boolean isBlockSpinner, Context context){
        DatabaseReference databaseReferenceNav = FirebaseDatabase.getInstance().getReference().child("PaymentDetails");
        // The fifth argument of ProgressDialog.show is cancelable, so false keeps the dialog up
        // until the write completes.
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, "Please wait...", false, isBlockSpinner);

        Cursor cursor_nav=dbHelper.getNav(sqLiteDatabase);
        if(cursor_nav!=null) {
            Map<String, String> map = new HashMap<>();
            // Only the first profile row is used; if there is no row, the map stays empty and is
            // still pushed.
            if (cursor_nav.moveToFirst()) {
                map.put("user_name", cursor_nav.getString(cursor_nav.getColumnIndex("user_name")));
                map.put("user_email", cursor_nav.getString(cursor_nav.getColumnIndex("user_email")));
                map.put("shop_name", cursor_nav.getString(cursor_nav.getColumnIndex("shop_name")));
                map.put("user_number", cursor_nav.getString(cursor_nav.getColumnIndex("user_number")));
                map.put("city", cursor_nav.getString(cursor_nav.getColumnIndex("city")));
                // Reads the field txid rather than a parameter, so it only carries an id after
                // googlePay has run in this instance.
                map.put("txn",txid);
                map.put("time",DateTime.getCurrentDataTime());
            }
            cursor_nav.close();
            // push() adds a child under a generated key, so each payment adds a record and none is
            // overwritten.
            databaseReferenceNav.push().setValue(map).addOnCompleteListener(task -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (task.isSuccessful()) {
                    // Only a successful write sets the sync flag to "1"; on failure it stays "0".
                    SharedPrefManager.getInstance(context).setAddOrSell("isSyncPayment", "1");
                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so pressing Back in
                    // MainActivity cannot return to the payment screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    Utils.customMessage(context,"Successfully paid!");
                }
                else{
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    Utils.customMessage(context,"Successfully paid!");


                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case android.R.id.home:
                // The toolbar's back arrow simply closes the screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The animation repeats infinitely, so it is cleared here.
        view_subscribe.clearAnimation();
        Utils.freeMemory();
    }
}
