/*
 * Shows a copy of the cart in a list with its total and starts billing. Generate bill needs
 * storage permission, then a row from DbHelper's settings query, before it opens
 * BillAddUserDetailsDialog. Deleting a row removes the item from both the static cart and the
 * adapter's copy. It also lowers the cart badge counters held by two other activities and
 * recomputes the total and which layout shows.
 */
package com.solletor.mobileshop;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CartActivity extends AppCompatActivity implements View.OnClickListener {

    TextView text_total_price, text_generate_bill;
    RecyclerView recyclerView;
    /**
     * A copy of Cart's list. The delete handler keeps it in step with Cart.
     */
    ArrayList<CartModel> arrayList;
    LinearLayout layout_empty_cart;
    RelativeLayout layout_cart;
    private static final int REQUEST_STORAGE_PERMISSION = 31;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Cart");

        text_total_price = (TextView) findViewById(R.id.text_total_price);
        text_generate_bill = (TextView) findViewById(R.id.text_generate_bill);
        recyclerView = (RecyclerView) findViewById(R.id.cart_recyclerview);
        layout_empty_cart = (LinearLayout) findViewById(R.id.layout_empty_cart);
        layout_cart = findViewById(R.id.layout_cart);

        findViewById(R.id.text_generate_bill).setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Copied so the adapter's list and the static cart are separate list objects. Delete
        // changes both together.
        arrayList = new ArrayList<>(Cart.getContents());
        RecyclerViewAdapder recyclerViewAdapder = new RecyclerViewAdapder(this, arrayList);
        recyclerView.setAdapter(recyclerViewAdapder);

        totalPrice();
        setVisibility();

    }

    private void totalPrice() {
        // The total is read from the static cart. Every caller here is already on the UI thread,
        // so the runnable runs at once.
        runOnUiThread(() -> text_total_price.setText(String.valueOf(Cart.total_price())));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.text_generate_bill) {
            // Any row from getSettingsStatus counts as saved shop details. An empty result asks
            // for them, and a null cursor does nothing.
            if (isStoragePermission()) {
                DbHelper db = DbHelper.getInstance(getApplicationContext());
                Cursor cursor = db.getSettingsStatus(db.getReadableDatabase());
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        billDialogue();
                    } else {
                        Utils.customMessage(CartActivity.this, "Please add your shop details from settings to generate bill");
                    }
                    cursor.close();
                }
            } else {
                // Explains first and asks the system only when Okay is tapped. Cancel asks
                // nothing.
                new AlertDialog.Builder(CartActivity.this)
                        .setMessage("You must allow storage permission to generate bill!")
                        .setPositiveButton("Okay", (dialog, which) -> requestStoragePermission())
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .show();
            }

        }
    }

    /**
     * Shown through a new transaction under the tag ADD_UPDATE_DIALOG.
     */
    private void billDialogue() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        BillAddUserDetailsDialog billAddUserDetailsDialog = new BillAddUserDetailsDialog();
        billAddUserDetailsDialog.show(fragmentTransaction, "ADD_UPDATE_DIALOG");
    }

    private void setVisibility() {
        // Reads the static cart, not the adapter list. The two match because delete changes both.
        if (Cart.getContents().isEmpty()) {
            layout_empty_cart.setVisibility(View.VISIBLE);
            layout_cart.setVisibility(View.GONE);
        } else {
            layout_empty_cart.setVisibility(View.GONE);
            layout_cart.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Because the request code is in the same condition, a result for any other code also
        // reaches the not-granted message.
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DbHelper db = DbHelper.getInstance(getApplicationContext());
            Cursor cursor = db.getSettingsStatus(db.getReadableDatabase());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    billDialogue();
                } else {
                    Utils.customMessage(CartActivity.this, "Please add your shop details from settings to generate bill");
                }
                cursor.close();
            }
        } else {
            Utils.customMessage(this, "Storage permission not granted");
        }
    }

    private boolean isStoragePermission() {
        int result = ContextCompat.checkSelfPermission(CartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(CartActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.freeMemory();
    }

    /**
     * Binds CartModel rows to item_cart_layout, using the activity's copy of the cart.
     */
    public class RecyclerViewAdapder extends RecyclerView.Adapter<RecyclerViewAdapder.MyViewHolder> {

        Context context;
        ArrayList<CartModel> arrayListAdptr;

        public RecyclerViewAdapder(Context context, ArrayList<CartModel> arrayList) {
            this.context = context;
            this.arrayListAdptr = arrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_layout, parent, false);
            return new MyViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int i) {
            CartModel cartModel = arrayListAdptr.get(i);
            holder.text_qty.setText(cartModel.getQuntity());
            holder.text_price.setText(cartModel.getPrice());
            holder.text_mobile_name.setText(cartModel.getHeadset_name());
            holder.text_imei.setText(cartModel.getImei());

            // The position is read when the button is tapped, so it is current even before the
            // rows are rebound; a row already removed has none and a second tap does nothing.
            holder.img_btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // Cart is matched by IMEI, so removing through the copy's element finds the
                    // right entry. The adapter list changes before notifyItemRemoved so the counts
                    // agree.
                    Cart.remove(arrayListAdptr.get(position));
                    arrayListAdptr.remove(position);
                    notifyItemRemoved(position);
                    // Rows after the removed one move up, and this rebinds them so each row's text
                    // and delete handler fit its new place.
                    notifyItemRangeChanged(position, arrayListAdptr.size());
                    // The badge counts in QrResultSellActivity and MainActivity are not derived
                    // from the cart, so each delete lowers both by one here.
                    QrResultSellActivity.notificationCountCart--;
                    MainActivity.notificationCountCartMain--;
                    totalPrice();
                    // A cart emptied by this delete switches to the empty layout.
                    setVisibility();

                }
            });
        }

        @Override
        public int getItemCount() {
            return arrayListAdptr.size();
        }

        /**
         * Looks up the row views once for each inflated row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView text_imei, text_mobile_name, text_price, text_qty;
            ImageButton img_btn_delete;

            public MyViewHolder(View itemView) {
                super(itemView);
                text_imei = (TextView) itemView.findViewById(R.id.text_imei);
                text_mobile_name = (TextView) itemView.findViewById(R.id.text_mobile);
                text_price = (TextView) itemView.findViewById(R.id.text_price);
                text_qty = (TextView) itemView.findViewById(R.id.text_qty);
                img_btn_delete = itemView.findViewById(R.id.img_btn_delete);
            }
        }
    }
}
