/*
 * Exercises billing from cart to printable bill. setUp seeds shop details, two stocked phones that
 * are also placed in the Cart, and one stocked phone left out of it. CartActivity's generate-bill
 * button opens BillAddUserDetailsDialog, and its confirmed alert moves cart items to the sold
 * tables, stores customer and invoice rows and starts GenerateBillActivity with a CustomerModel.
 * The full chain runs through cartWithPermission, openDialog and confirm in that order. billScreen
 * starts GenerateBillActivity straight from a hand-built model to check the arithmetic per tax
 * case, and the last test checks the PDF on external storage and the intents that hand it to a
 * viewer, mail and a chat app.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillTest {
    private static final String IMEI = "490154203237518";
    private static final String IMEI2 = "356938035643809";

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.db().addInformation("Asha Mobiles", "shop@asha.example", "MG Road, Pune", "9876543210", "27ABCDE1234F1Z5", TestSupport.write(), "active");
        stockAndCart("Galaxy S9", IMEI, "1180");
        // The price is kept as the string "590.50", and the sold rows must keep its trailing zero.
        stockAndCart("Redmi 7", IMEI2, "590.50");
        // This phone is in stock but not in the cart, so billing must leave it as the only
        // add_table row.
        TestSupport.db().insertAdd("Nokia 3", "111111111111111", "01-03-2026 10:00:00", "4000", "2026-03-01", "1", TestSupport.write());
    }

    @Test
    public void billTurnsCartIntoSoldRowsCustomerAndInvoice() {
        CartActivity cart = cartWithPermission();
        BillAddUserDetailsDialog dialog = openDialog(cart);
        dialog.getView().findViewById(R.id.btn_generate_bill).performClick();
        // A blank name stops the dialog before any confirmation alert appears.
        assertEquals("Name Can't be Empty!", String.valueOf(dialog.edt_name.getError()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Intent bill = confirm(cart, dialog, "Ravi Kumar", "9123456780", "");
        assertEquals("Bill generated successfully", ShadowToast.getTextOfLatestToast());
        // The two billed IMEIs are gone from stock; only the phone outside the cart remains.
        assertEquals("111111111111111", column("select group_concat(imei) from add_table"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String table : new String[]{"sold_table", "sold_table_sales"}) {
            // Both sold tables get one row per item, in cart order, with status sold and today's
            // yyyy-MM-dd day.
            assertEquals(IMEI + " 1180 sold " + today + "," + IMEI2 + " 590.50 sold " + today,
                    column("select group_concat(imei || ' ' || price || ' ' || status || ' ' || date_only) from " + table));
        }
        String customer = column("select id from customer_table");
        // A blank address and a blank email are both stored as "Not Provided".
        assertEquals("Ravi Kumar|9123456780|Not Provided|Not Provided", column("select cust_name || '|' || cust_mobile || '|' || cust_address || '|' || cust_email from customer_table"));
        // product_list holds the sold items as Gson JSON, which reads back as a CartModel array in
        // cart order.
        CartModel[] sold = new Gson().fromJson(column("select product_list from customer_table"), CartModel[].class);
        assertEquals(IMEI2, sold[1].getImei());
        // The first bill gets invoice number 1, linked to the new customer row's id.
        assertEquals("1|" + customer, column("select invoice_number || '|' || customer_id from invoice_table"));
        // Billing empties the Cart.
        assertTrue(Cart.getContents().isEmpty());

        assertEquals(GenerateBillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("success", bill.getStringExtra("bill_generated_intent"));
        // The model passed to the bill screen matches the stored customer id and carries both
        // items and the shop details.
        CustomerModel model = bill.getParcelableExtra("CustomerModel");
        assertEquals(customer, model.getId());
        assertEquals("Ravi Kumar", model.getName());
        assertEquals(2, model.getPro_list().size());
        assertEquals("Asha Mobiles", model.getShopAddressList().get(0).getShopName());
    }

    @Test
    public void billIsRefusedWithoutPermissionShopDetailsOrValidInput() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Without the storage permission the button shows a dialog with this message instead of
        // the details dialog.
        cart.findViewById(R.id.text_generate_bill).performClick();
        assertEquals("You must allow storage permission to generate bill!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // With no shop row, the button only shows a toast and adds no dialog fragment.
        TestSupport.write().delete("user_table", null, null);
        cart = cartWithPermission();
        cart.findViewById(R.id.text_generate_bill).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please add your shop details from settings to generate bill", ShadowToast.getTextOfLatestToast());
        assertNull(cart.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG"));

        // Shop details are stored again, this time with an empty GSTIN, and the dialog still
        // opens.
        TestSupport.db().addInformation("Asha Mobiles", "shop@asha.example", "Pune", "98", "", TestSupport.write(), "active");
        BillAddUserDetailsDialog dialog = openDialog(cart);
        dialog.edt_name.setText("Ravi");
        dialog.getView().findViewById(R.id.btn_generate_bill).performClick();
        assertEquals("Mobile Number can't be empty!", String.valueOf(dialog.edt_mob_num.getError()));
        dialog.edt_mob_num.setText("9123456780");
        // A trailing dot, two dots and a minus sign are all rejected. An empty discount and "12.5"
        // are accepted by other tests in this class.
        for (String bad : new String[]{"12.", "1.2.3", "-3"}) {
            dialog.edt_discount.setText(bad);
            dialog.getView().findViewById(R.id.btn_generate_bill).performClick();
            assertEquals("Enter valid number", String.valueOf(dialog.edt_discount.getError()));
        }
        // No refusal reached the confirmation alert: nothing was sold and both items are still in
        // the cart.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("0", column("select count(*) from sold_table"));
        assertEquals(2, Cart.getContents().size());
    }

    @Test
    public void invoiceNumbersRiseWithinAMonthAndRestartInANewOne() {
        // A second bill in the same month continues from 1 to 2.
        assertEquals("1", billAndInvoice());
        stockAndCart("Moto G", "222222222222222", "100");
        assertEquals("2", billAndInvoice());
        // After an invoice row dated one month back, the next bill restarts at 1.
        TestSupport.db().insertInvoiceDetails(7, "99", dateTime(Calendar.MONTH, -1), TestSupport.write());
        stockAndCart("Moto E", "333333333333333", "100");
        assertEquals("1", billAndInvoice());
        // A row dated one year back also restarts the count, so the same month in another year
        // does not continue it.
        TestSupport.db().insertInvoiceDetails(5, "98", dateTime(Calendar.YEAR, -1), TestSupport.write());
        stockAndCart("Moto X", "444444444444444", "100");
        assertEquals("1", billAndInvoice());
    }

    @Test
    public void billScreenShowsTaxDiscountNotesAndRoundedAmounts() {
        // Settings read by the bill screen are written here: 6% SGST, 6% CGST, three notes with a
        // blank second one, and a thank-you message. commit stores them before the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_sgst", "6").putString("key_cgst", "6").putString("key_note1", "No returns")
                .putString("key_note2", "  ").putString("key_note3", "Warranty by maker").putString("key_thnx_msg", "Thanks!").commit();
        CartActivity cart = cartWithPermission();
        // The 12.5 discount travels through the dialog into the model.
        GenerateBillActivity bill = Robolectric.buildActivity(GenerateBillActivity.class, confirm(cart, openDialog(cart), "Ravi", "9123456780", "12.5")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // External storage isn't mounted in this test, so the PDF step shows this toast while the
        // screen still fills its views.
        assertEquals("SD card not found", ShadowToast.getTextOfLatestToast());
        assertEquals("Invoice no. 1", text(bill, R.id.tx_bill_invoice));
        // The address block has, one per line: the address, "Mob: " and the number, the email, and
        // "GSTIN: " and its value.
        assertEquals("MG Road, Pune\nMob: 9876543210\nshop@asha.example\nGSTIN: 27ABCDE1234F1Z5", text(bill, R.id.tx_address));
        // Subtotal is 1180 + 590.50 = 1770.5. Each 6% tax is 106.23. The 12.5% discount is
        // 221.3125, shown as 221.31. The total is 1770.5 − 221.31 = 1549.19, so the taxes are
        // shown but not added.
        assertEquals("1770.5 6 106.23 6 106.23 12.5 221.31 1549.19", texts(bill, R.id.tx_bill_sub_total, R.id.tx_sgst_perc, R.id.text_sgst_rupee,
                R.id.tx_cgst_perc, R.id.text_cgst_rupee, R.id.tx_discounts_perc, R.id.text_discount_rupee, R.id.tx_bill_total));
        // Each item price drops by the combined 12%: 1180 × 0.88 = 1038.4 and 590.50 × 0.88 =
        // 519.64.
        assertEquals("1 Galaxy S9\n" + IMEI + " 1038.4|2 Redmi 7\n" + IMEI2 + " 519.64", rows(bill, R.id.rv_headset_bill, R.id.tx_serial_no, R.id.tx_headset_name, R.id.tx_headset_price));
        // The blank second note is skipped, and the numbering stays consecutive.
        assertEquals("1 No returns|2 Warranty by maker", rows(bill, R.id.rv_notes, R.id.text_note_count, R.id.text_notes));
        assertEquals("Thanks!", text(bill, R.id.text_thnx_msg));
        for (int id : new int[]{R.id.sgst_container, R.id.cgst_container, R.id.discount_container, R.id.text_note}) {
            assertEquals(View.VISIBLE, bill.findViewById(id).getVisibility());
        }
    }

    @Test
    public void billArithmeticPerTaxCase() {
        // With no tax and a null discount, 500 shows as 500.0 throughout, and the tax, discount
        // and note sections are all hidden.
        GenerateBillActivity plain = billScreen(model("500", "", ""), null);
        assertEquals("500.0 500.0", texts(plain, R.id.tx_bill_sub_total, R.id.tx_bill_total));
        assertEquals("1 Phone\n" + IMEI + " 500.0", rows(plain, R.id.rv_headset_bill, R.id.tx_serial_no, R.id.tx_headset_name, R.id.tx_headset_price));
        for (int id : new int[]{R.id.sgst_container, R.id.cgst_container, R.id.discount_container, R.id.text_note}) {
            assertEquals(View.GONE, plain.findViewById(id).getVisibility());
        }
        // CGST at 5% of 999.99 is 49.9995, shown as 50.0. The item shows 999.99 × 0.95 = 949.99.
        // An empty discount leaves the total at 999.99.
        GenerateBillActivity cgstOnly = billScreen(model("999.99", "", "5"), "");
        assertEquals("999.99 50.0 999.99", texts(cgstOnly, R.id.tx_bill_sub_total, R.id.text_cgst_rupee, R.id.tx_bill_total));
        assertEquals("1 Phone\n" + IMEI + " 949.99", rows(cgstOnly, R.id.rv_headset_bill, R.id.tx_serial_no, R.id.tx_headset_name, R.id.tx_headset_price));
        assertEquals(View.GONE, cgstOnly.findViewById(R.id.sgst_container).getVisibility());
        // SGST at 2.5% of 200 is 5.0, so the item shows 195.0. The 50% discount takes 100.0 off
        // the 200 subtotal, giving a total of 100.0.
        GenerateBillActivity sgstOnly = billScreen(model("200", "2.5", ""), "50");
        assertEquals("195.0 5.0 100.0 100.0", texts(sgstOnly, R.id.tx_headset_price, R.id.text_sgst_rupee, R.id.text_discount_rupee, R.id.tx_bill_total));
    }

    @Test
    public void pdfIsWrittenUnderAllBillsAndHandedToViewerMailAndWhatsApp() throws Exception {
        // Mounted storage lets the bill screen write its PDF when it is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CartActivity cart = cartWithPermission();
        BillAddUserDetailsDialog dialog = openDialog(cart);
        // The optional email entered here becomes the mail recipient later.
        dialog.edt_bill_email.setText("ravi@mail.example");
        Intent intent = confirm(cart, dialog, "Ravi", "9123456780", "");
        CustomerModel model = intent.getParcelableExtra("CustomerModel");
        GenerateBillActivity bill = Robolectric.buildActivity(GenerateBillActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The file sits under "Digital Mobile Shop/All Bills" on external storage and is named
        // from the customer name and the model's date.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Digital Mobile Shop/All Bills/Ravi_" + model.getDate() + ".pdf");
        assertTrue(pdf.isFile());
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", new String(Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 4), "US-ASCII"));
        Intent view = chosen(bill);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the app's provider, not a file path, and read
        // permission is granted on it.
        assertEquals("content com.solletor.mobileshop.provider", view.getData().getScheme() + " " + view.getData().getAuthority());
        assertEquals(Arrays.asList("external_files", "Digital Mobile Shop", "All Bills", pdf.getName()), view.getData().getPathSegments());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Deleting the file first proves that the email button writes it again before sending.
        pdf.delete();
        bill.findViewById(R.id.btn_sent_to_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pdf.isFile());
        Intent mail = chosen(bill);
        assertEquals(Intent.ACTION_SEND + " application/pdf", mail.getAction() + " " + mail.getType());
        assertArrayEquals(new String[]{"ravi@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(view.getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // With the permission denied, print asks for it. A denial result for request code 13 shows
        // a toast and writes nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pdf.delete();
        bill.findViewById(R.id.btn_print).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(bill).getLastRequestedPermission().requestedPermissions[0]);
        bill.onRequestPermissionsResult(13, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertTrue(!pdf.exists());

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(bill.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(bill.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        bill.findViewById(R.id.btn_sent_to_watsapp).performClick();
        Intent chat = shadowOf(bill).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        String message = "Thank you for Shopping with us! \nAsha Mobiles\nMG Road, Pune\n9876543210\nshop@asha.example\nGSTIN: 27ABCDE1234F1Z5";
        // The customer number gets a 91 prefix, and the message lists the shop details,
        // URL-encoded.
        assertEquals("https://api.whatsapp.com/send?phone=919123456780&text=" + URLEncoder.encode(message, "UTF-8"), chat.getDataString());
    }

    /**
     * Stocks one phone and adds it to the Cart with quantity "1"; each call adds one bill line.
     */
    private static void stockAndCart(String name, String imei, String price) {
        TestSupport.db().insertAdd(name, imei, "01-03-2026 10:00:00", price, "2026-03-01", "1", TestSupport.write());
        CartModel model = new CartModel();
        model.setHeadset_name(name);
        model.setImei(imei);
        model.setPrice(price);
        model.setQuntity("1");
        Cart.insert(model);
    }

    private static CartActivity cartWithPermission() {
        // The permission is granted before the build because the bill button checks it; without it
        // the button shows the permission dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(CartActivity.class).setup().get();
    }

    private static BillAddUserDetailsDialog openDialog(CartActivity cart) {
        cart.findViewById(R.id.text_generate_bill).performClick();
        // Idling completes the fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (BillAddUserDetailsDialog) cart.getSupportFragmentManager().findFragmentByTag("ADD_UPDATE_DIALOG");
    }

    private static Intent confirm(CartActivity cart, BillAddUserDetailsDialog dialog, String name, String mobile, String discount) {
        dialog.edt_name.setText(name);
        dialog.edt_mob_num.setText(mobile);
        dialog.edt_discount.setText(discount);
        dialog.getView().findViewById(R.id.btn_generate_bill).performClick();
        // The generate button only raises an alert. Its positive button performs the billing, and
        // idling lets the bill screen start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(cart).getNextStartedActivity();
    }

    private static String billAndInvoice() {
        CartActivity cart = cartWithPermission();
        confirm(cart, openDialog(cart), "Ravi", "9123456780", "");
        // max(id) picks the customer row of the bill just made.
        return column("select invoice_number from invoice_table where customer_id = (select max(id) from customer_table)");
    }

    private static String dateTime(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        // Uses the same dd-MM-yyyy HH:mm:ss form as the stored dates in setUp; Locale.ENGLISH
        // keeps the output independent of the default locale.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Builds a one-item model for billScreen; an empty sgst or cgst string means that tax is off.
     */
    private static CustomerModel model(String price, String sgst, String cgst) {
        CartModel item = new CartModel();
        item.setHeadset_name("Phone");
        item.setImei(IMEI);
        item.setPrice(price);
        CustomerModel model = new CustomerModel();
        model.setName("Ravi");
        model.setDate("05-03-2026 10:15:00");
        model.setId("1");
        model.setPro_list(new ArrayList<>(Arrays.asList(item)));
        model.setShopAddressList(new ArrayList<>(Arrays.asList(new ShopAddrsModel("Asha", "98", "Pune", "", "a@b.example"))));
        model.setTaxList(new ArrayList<>(Arrays.asList(new TaxModel(sgst, cgst, "", "", "", ""))));
        return model;
    }

    /**
     * Starts the bill screen directly from a model, without the cart or the dialog.
     */
    private static GenerateBillActivity billScreen(CustomerModel model, String discount) {
        model.setDiscount(discount);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenerateBillActivity.class).putExtra("CustomerModel", model);
        GenerateBillActivity bill = Robolectric.buildActivity(GenerateBillActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return bill;
    }

    private static Intent chosen(GenerateBillActivity bill) {
        Intent chooser = shadowOf(bill).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real intent arrives wrapped in a chooser and is unwrapped here.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String column(String sql) {
        try (Cursor c = TestSupport.write().rawQuery(sql, null)) {
            c.moveToFirst();
            // Reads the first column of the first row; the group_concat and count queries always
            // return one row.
            return c.getString(0);
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(android.app.Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(out.length() > 0 ? " " : "").append(text(activity, id));
        }
        return out.toString();
    }

    /**
     * Joins each row's cells with spaces and the rows with "|". The rows are only found after
     * TestSupport.laidOut gives the list a layout.
     */
    private static String rows(android.app.Activity activity, int listId, int... ids) {
        RecyclerView list = activity.findViewById(listId);
        TestSupport.laidOut(list, 1600);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            StringBuilder cells = new StringBuilder();
            for (int id : ids) {
                cells.append(cells.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
            out.append(i > 0 ? "|" : "").append(cells);
        }
        return out.toString();
    }
}
