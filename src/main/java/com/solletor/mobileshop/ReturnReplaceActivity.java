/*
 * Returns a sold handset to stock, using a scanned IMEI. onCreate accepts the "qr_result" extra
 * only when it is exactly 15 digits. It then points two database references at the "Sold" and
 * "Add" nodes under the signed-in user's uid and loads that IMEI's sold headset, price and date
 * into the form. Tapping return deletes the record from Sold and, only if that succeeds, writes
 * headset, price and the current time under the same IMEI in Add. That second write copies the
 * headset and price fields filled by fetch_data, so it expects the fetch to have completed first.
 */
package com.solletor.mobileshop;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ReturnReplaceActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference_sold, databaseReference_add;

    /**
     * The scanned value is also used as the child key under both the Sold and Add nodes.
     */
    String qr_result;
    /**
     * Matches one or more digits; with the length check below, only a 15-digit string passes, e.g.
     * "123456789012345" passes and "12345678901234X" fails.
     */
    String number_regex = "[0-9]+";

    // Add node values
    String headset, price;
    TextView text_qr_info;

    // Views
    EditText edt_headset, edt_date, edt_imei, edt_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_replace);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        centerToolbarTitle(toolbar);

        // Initiate views
        edt_headset = (EditText) findViewById(R.id.edt_headset_name);
        edt_date = (EditText) findViewById(R.id.edt_date);
        edt_imei = (EditText) findViewById(R.id.edt_imei_number);
        edt_price = (EditText) findViewById(R.id.edt_price);
        text_qr_info = (TextView) findViewById(R.id.text_qr_info);

        findViewById(R.id.btn_return).setOnClickListener(this);

        // Initiate database
        qr_result = getIntent().getStringExtra("qr_result");

        // Without the extra the form stays empty and both references stay null, which onClick
        // checks before doing anything.
        if (qr_result != null) {

            if (qr_result.matches(number_regex) && qr_result.length() == 15) {

                edt_imei.setText(qr_result);

                firebaseAuth = FirebaseAuth.getInstance();
                // Both references are scoped to the current user's uid, so each user's records sit
                // in separate subtrees.
                databaseReference_sold = FirebaseDatabase.getInstance().getReference().child("Sold").child(firebaseAuth.getCurrentUser().getUid());
                databaseReference_add = FirebaseDatabase.getInstance().getReference().child("Add").child(firebaseAuth.getCurrentUser().getUid());

                fetch_data();

            } else {
                Toast.makeText(this, "Not valid IMEI number, please scan valid barcode.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Finds the title TextView by searching the toolbar for views whose text equals the title,
     * then makes it full width with centered text so the title sits in the middle of the whole
     * toolbar. If no matching view is found, nothing changes.
     */
    private void centerToolbarTitle(@NonNull final Toolbar toolbar) {
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            final TextView titleTextView = (TextView) outViews.get(0);
            titleTextView.setGravity(Gravity.CENTER);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            // Needed because the width was changed on the existing layout params object rather
            // than through setLayoutParams.
            toolbar.requestLayout();
        }
    }

    @Override
    public void onClick(View v) {

        // Without a valid scan the database references were never set, so there is nothing to
        // return.
        if (v.getId() == R.id.btn_return && databaseReference_sold != null) {
            addMobileToAddNode();
        }
    }

    /**
     * Reads the user's whole Sold subtree once, without keeping a listener, then looks up the
     * scanned IMEI in it; both callbacks hide the progress dialog.
     */
    private void fetch_data() {

        Utils.showProgressDialog(ReturnReplaceActivity.this);
        databaseReference_sold.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                Utils.hideProgressDialog();
                // An IMEI that has no sold record shows a message and closes the screen, so an
                // unsold phone cannot be returned.
                if (snapshot.hasChild(qr_result)) {

                    headset = snapshot.child(qr_result).child("headset").getValue(String.class);
                    price = snapshot.child(qr_result).child("price").getValue(String.class);
                    String date = snapshot.child(qr_result).child("date").getValue(String.class);

                    edt_date.setText(date);
                    edt_headset.setText(headset);
                    edt_imei.setText(qr_result);
                    edt_price.setText(price);

                } else {
                    Utils.customMessage(ReturnReplaceActivity.this, "Data not found");
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Utils.hideProgressDialog();
                Toast.makeText(ReturnReplaceActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * setValue(null) deletes the child in the realtime database. The Add write is started only
     * from inside the delete's success callback, so a failed delete leaves both nodes untouched,
     * while a failed Add write happens after the Sold entry is already gone.
     */
    private void addMobileToAddNode() {

        Utils.showProgressDialog(ReturnReplaceActivity.this);
        databaseReference_sold.child(qr_result).setValue(null).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    // The Add entry is stamped with the current date and time in the default
                    // locale's format, not the original sale date.
                    String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

                    HashMap<String, String> map = new HashMap<>();
                    map.put("headset", headset);
                    map.put("price", price);
                    map.put("date", date);

                    databaseReference_add.child(qr_result).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            if (task.isSuccessful()) {
                                // Every completion path hides the progress dialog before showing
                                // its toast.
                                Utils.hideProgressDialog();
                                Toast.makeText(ReturnReplaceActivity.this, "success", Toast.LENGTH_SHORT).show();
                            } else {
                                Utils.hideProgressDialog();
                                Toast.makeText(ReturnReplaceActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    Utils.hideProgressDialog();
                    Toast.makeText(ReturnReplaceActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
