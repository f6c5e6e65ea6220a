/*
 * Turns the current cart into a recorded sale and a customer bill. The user enters a required name
 * and mobile number, plus an optional address, email and discount, and then confirms. The cart's
 * IMEIs are deleted from stock, and only if at least one row was removed does the code record each
 * item as sold, save the customer with JSON snapshots of the cart, shop settings and tax
 * preferences, and add an invoice number. It then resets the cart counters, clears the cart and
 * opens the bill screen in a new task, passing the customer model.
 */
package com.solletor.mobileshop;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.solletor.mobileshop.Utility.DateTime;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BillAddUserDetailsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Timestamp of the current sale. It is shared by the sold rows, the customer row and the
     * invoice row, and it decides the invoice number.
     */
    String mydate;
    protected ImageView ivClose;
    protected TextInputEditText edt_name, edt_address, edt_mob_num, edt_bill_email, edt_discount;
    protected Button btn_generate_bill;
    protected View rootView;
    DbHelper dbHelper;
    /**
     * Both handles are opened once in initView and reused for every read and write of one bill.
     */
    SQLiteDatabase read_database, write_database;
    Gson gson;
    /**
     * Accepts digits with at most one decimal point that is followed by at least one digit: 10,
     * 10.5 and .5 pass, while 10., -5 and 1.2.3 fail.
     */
    String regex_discount = "[0-9]*\\.?[0-9]+";
    TextInputLayout text_inp_layout_discount;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.bill_add_users_dialog_layout, container, false);

        initView(rootView);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {

            dismiss();
        } else {

            if (v.getId() == R.id.btn_generate_bill) {


                // An empty discount goes on as an empty string; a non-empty one must match
                // regex_discount or the field shows an error.
                if (checkValidation()) {
                    String discount = edt_discount.getText().toString().trim();
                    if (!discount.isEmpty()) {
                        if (discount.matches(regex_discount)) {
                            alert(discount);

                        } else {

                            edt_discount.requestFocus();
                            edt_discount.setError("Enter valid number");
                        }

                    } else {

                        alert("");


                    }


                }

            }
        }

    }

    /**
     * Nothing is written until the user taps Yes; No only closes the confirmation.
     */
    private void alert(String discount) {
        new AlertDialog.Builder(getContext())
                .setMessage("Are you sure?")
                .setPositiveButton(
                        "Yes",
                        (dialog, which) -> {
                           deleteEntries(discount);
                        })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void initView(View v) {

        ivClose = (ImageView) v.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);

        edt_name = (TextInputEditText) v.findViewById(R.id.edt_name);
        edt_address = (TextInputEditText) v.findViewById(R.id.edt_address);
        edt_mob_num = (TextInputEditText) v.findViewById(R.id.edt_mobile_numb);
        btn_generate_bill = (Button) v.findViewById(R.id.btn_generate_bill);

        edt_bill_email = (TextInputEditText) v.findViewById(R.id.edt_bill_email);

        edt_discount = (TextInputEditText) v.findViewById(R.id.edt_discount);

        text_inp_layout_discount = (TextInputLayout) v.findViewById(R.id.text_inp_layout_discount);

        btn_generate_bill.setOnClickListener(this);
        dbHelper = DbHelper.getInstance(getContext());
        read_database = dbHelper.getReadableDatabase();
        write_database = dbHelper.getWritableDatabase();

        gson = new Gson();

    }

    /**
     * Checks the name and then the mobile number, stopping at the first empty field so only one
     * error shows at a time.
     */
    private boolean checkValidation() {
        if (Utils.isEmpty(edt_name)) {

            edt_name.requestFocus();
            edt_name.setError("Name Can't be Empty!");
            return false;

        }


        if (Utils.isEmpty(edt_mob_num)) {

            edt_mob_num.requestFocus();
            edt_mob_num.setError("Mobile Number can't be empty!");
            return false;

        }


        return true;
    }

    private void deleteEntries(String discount) {
        // Collects each cart item's IMEI, in cart order, for a single multi-row delete.
        String[] imei = new String[Cart.getContents().size()];

        for (int i = 0; i < Cart.getContents().size(); i++) {
            imei[i] = Cart.getContents().get(i).getImei();
        }


        // When the delete removes no rows, nothing else happens: no sold records, customer or
        // invoice are written, and the dialog stays open.
        if (dbHelper.deleteMultipleRowsAdd(imei, write_database) > 0) {

            mydate = DateTime.getCurrentDataTime();

            // todays_date keeps only the day in yyyy-MM-dd form, next to the full mydate
            // timestamp.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            final String todays_date = dateFormat.format(date);

            SQLiteDatabase database = dbHelper.getWritableDatabase();
            for (CartModel cartModel : Cart.getContents()) {
                String head_name = cartModel.getHeadset_name();
                String imei_no = cartModel.getImei();
                String date_time = mydate;
                String price = cartModel.getPrice();
                // Each item is written to both sold tables with the same fields, plus the current
                // time in whole seconds since the epoch.
                dbHelper.insertSold(head_name, imei_no, date_time, price, todays_date,
                        String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())), database);
                dbHelper.insertSoldSales(head_name, imei_no, date_time, price, todays_date,
                        String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())), database);
            }

            // The cart is frozen as JSON before it is cleared, so the stored bill does not depend
            // on the live cart.
            String cart_list = gson.toJson(Cart.getContents());
            String address = edt_address.getText().toString().trim();
            // A blank address or email is stored as Not Provided, and the same value goes into the
            // model sent to the bill screen.
            if (address.isEmpty()) address = "Not Provided";
            String email_add = edt_bill_email.getText().toString().trim();
            if (email_add.isEmpty()) email_add = "Not Provided";
            // The result is treated as the new row id; a value of zero or less stops before the
            // invoice and the bill screen.
            long customerId = dbHelper.insertCustomer(edt_name.getText().toString(), edt_mob_num.getText().toString().trim(),
                    email_add, mydate, address, cart_list, shopAddress(), taxDetails(), discount,
                    todays_date, write_database);

            CustomerModel customerModel = new CustomerModel();
            if (customerId > 0) {


                // The saved JSON is parsed back, so the model carries exactly the snapshot that
                // was stored.
                ArrayList<CartModel> list_products = gson.fromJson(cart_list, new TypeToken<ArrayList<CartModel>>() {
                }.getType());

                // shopAddress and taxDetails are queried again here, reading the same settings and
                // preferences used for the insert.
                ArrayList<ShopAddrsModel> shop_addres_list = gson.fromJson(shopAddress(), new TypeToken<ArrayList<ShopAddrsModel>>() {
                }.getType());

                ArrayList<TaxModel> tax_list = gson.fromJson(taxDetails(), new TypeToken<ArrayList<TaxModel>>() {
                }.getType());

                // The model's fields are filled only when getCustomerId returns a row; otherwise a
                // model with default fields is sent to the bill screen.
                Cursor cursor = dbHelper.getCustomerId(read_database);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {


                        customerModel.setName(edt_name.getText().toString());
                        customerModel.setMob_numb(edt_mob_num.getText().toString().trim());
                        customerModel.setAddress(address);
                        customerModel.setEmail(email_add);
                        customerModel.setDiscount(discount);
                        customerModel.setDate(mydate);
                        customerModel.setId(cursor.getString(cursor.getColumnIndex("id")));
                        customerModel.setPro_list(list_products);
                        customerModel.setShopAddressList(shop_addres_list);
                        customerModel.setTaxList(tax_list);

                    }


                    cursor.close();
                }


                // The invoice is tied to the id in the first row that getCustomers returns; with
                // no row, no invoice is written.
                Cursor cursor_cus = dbHelper.getCustomers(read_database);

                if (cursor_cus != null) {
                    if (cursor_cus.moveToFirst()) {

                        String cus_id = cursor_cus.getString(cursor_cus.getColumnIndex("id"));
                        Cursor invoice_cursor = dbHelper.getInvoiceDetails(read_database);

                        if (invoice_cursor != null) {
                            // Calendar.MONTH is zero-based, hence the +1 below. Example: last
                            // invoice 7 in the same year and month as mydate gives 8; a last
                            // invoice from any other month gives 1.
                            if (invoice_cursor.moveToFirst()) {
                               /*
                                 invoice numbering starts from 1;
                                 within the same calendar month as the last invoice
                                 the invoice number is increased by 1
                                */
                                int invoice_numb = invoice_cursor.getInt(invoice_cursor.getColumnIndex("invoice_number"));
                                String date_invoice = invoice_cursor.getString(invoice_cursor.getColumnIndex("date"));

                                int invoiceNumber ;
                                Calendar c_customer = Calendar.getInstance();
                                // Both dates go through Utils.convertStringToDate, so only their
                                // year and month are compared.
                                c_customer.setTime(Utils.convertStringToDate(mydate));
                                int year_customer = c_customer.get(Calendar.YEAR);
                                int month_customer = c_customer.get(Calendar.MONTH) + 1;


                                Calendar c_invoice = Calendar.getInstance();
                                c_invoice.setTime(Utils.convertStringToDate(date_invoice));
                                int year_invoice = c_invoice.get(Calendar.YEAR);
                                int month_invoice = c_invoice.get(Calendar.MONTH) + 1;

                                Log.d("mydateee", " today " + year_customer + " " + month_customer + "\n invc " + year_invoice + " " + month_invoice);
                                if (year_customer == year_invoice && month_invoice == month_customer) {
                                    invoiceNumber = invoice_numb + 1;
                                } else {
                                    invoiceNumber = 1;
                                }


                                dbHelper.insertInvoiceDetails(invoiceNumber, cus_id, mydate, write_database);


                            } else {

                                // With no earlier invoice row, the numbering starts at 1.
                                int invoice = 1;
                                dbHelper.insertInvoiceDetails(invoice, cus_id, mydate, write_database);

                            }

                            invoice_cursor.close();
                        }

                    }

                    cursor_cus.close();
                }


                Toast.makeText(getContext(), "Bill generated successfully", Toast.LENGTH_SHORT).show();
                // Static cart counters on two activities are reset along with clearing the cart.
                QrResultSellActivity.notificationCountCart = 0;
                MainActivity.notificationCountCartMain = 0;
                BillAddUserDetailsDialog.this.dismiss();
                Cart.getContents().clear();
                Intent bill_generate = new Intent(getContext(), GenerateBillActivity.class);
                bill_generate.putExtra("bill_generated_intent", "success");
                bill_generate.putExtra("CustomerModel", customerModel);
                // NEW_TASK together with CLEAR_TASK removes the existing back stack, so going back
                // from the bill screen does not return to this flow.
                bill_generate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(bill_generate);

            }
        }
    }


    /**
     * Returns a one-element JSON array built from the first settings row, or an empty string when
     * there is no row; the cursor is closed on both paths.
     */
    private String shopAddress() {


        String shop_json = null;


        Cursor cursor = dbHelper.getSettingsStatus(read_database);

        if (cursor != null && cursor.moveToFirst()) {

            String shop_address = cursor.getString(cursor.getColumnIndex("address"));
            String shop_phone = cursor.getString(cursor.getColumnIndex("mobile"));
            String shop_email = cursor.getString(cursor.getColumnIndex("email"));
            String shop_name = cursor.getString(cursor.getColumnIndex("shop_name"));
            String shop_gstin = cursor.getString(cursor.getColumnIndex("gstin"));


            ShopAddrsModel shopAddrsModel = new ShopAddrsModel(shop_name, shop_phone, shop_address, shop_gstin, shop_email);

            List<ShopAddrsModel> list = new ArrayList<>();
            list.add(shopAddrsModel);
            shop_json = gson.toJson(list);
            cursor.close();

            return shop_json;
        }
        if (cursor != null) cursor.close();
        return "";

    }

    /**
     * Always returns a one-element JSON array built from the tax, note and thank-you preferences;
     * any preference that was never set becomes an empty string.
     */
    private String taxDetails() {

        String tax_json = null;
        List<TaxModel> taxModels = new ArrayList<>();

        String sgst = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key_sgst", "");
        String cgst = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key_cgst", "");
        String note_str_one = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key_note1", "");
        String note_str_two = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key_note2", "");
        String note_str_three = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key_note3", "");
        String thank_msg = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key_thnx_msg", "");

        TaxModel taxModel = new TaxModel(sgst, cgst, note_str_one, note_str_two, note_str_three, thank_msg);

        taxModels.add(taxModel);
        tax_json = gson.toJson(taxModels);

        return tax_json;
    }


}
