/*
 * Drives the stock-adding flow under Robolectric. A scan result fed to QrCodeActivity yields the
 * intent that opens QrCodeResultActivity, and the test fills and submits that form. It then reads
 * add_table and add_table_sales straight from the database. setUp resets the store and stores the
 * "add" mode preference before every test, and the scan-based tests rely on that mode when they
 * expect a scan to lead to the add screen. For a scanned phone the helpers run in the order scan,
 * submit, fill; the manual path starts from the scanner's own button instead.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddStockTest {
    /**
     * A 15-digit IMEI shared by the tests; submit asserts the add screen shows exactly this value,
     * so submit only suits scans of it.
     */
    private static final String IMEI = "490154203237518";

    @Before
    public void setUp() {
        TestSupport.reset();
        // The first test expects a scan to open QrCodeResultActivity, and it relies on this
        // add_or_sell value being "add".
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setAddOrSell("add_or_sell", "add");
    }

    @Test
    public void scannedPhoneIsStoredOnceInStockAndSales() {
        Intent toResult = scan(IMEI);
        assertEquals(QrCodeResultActivity.class.getName(), toResult.getComponent().getClassName());
        // The name is typed with a run of spaces, and the stored row must show it collapsed to
        // single spaces.
        QrCodeResultActivity add = submit(toResult, "Galaxy   S9", "15000");
        assertTrue(add.isFinishing());
        assertEquals("Successfully Added", ShadowToast.getTextOfLatestToast());
        // date_only is stored as yyyy-MM-dd of the submit day, unlike the dd-MM-yyyy form shown in
        // the date field.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Both tables must hold the identical row. rows joins all rows without a separator, so a
        // second copy would break the equality.
        for (String table : new String[]{"add_table", "add_table_sales"}) {
            assertEquals("Galaxy S9|" + IMEI + "|15000|" + today + "|added", rows(table));
        }

        // A second scan of the same IMEI must be refused before any insert: the toast shows, the
        // screen stays open and each table still has one row.
        QrCodeResultActivity again = submit(scan(IMEI), "Other", "100");
        assertEquals("Already Exists", ShadowToast.getTextOfLatestToast());
        assertTrue(!again.isFinishing());
        assertEquals(1, count("add_table"));
        assertEquals(1, count("add_table_sales"));
    }

    @Test
    public void typedImeiMustBeFifteenDigits() {
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        scanner.findViewById(R.id.btn_imei_manually).performClick();
        // The manual button starts the add screen with no qr_result extra, so the IMEI field is
        // left for typing.
        Intent typed = shadowOf(scanner).getNextStartedActivity();
        assertNull(typed.getStringExtra("qr_result"));
        QrCodeResultActivity add = Robolectric.buildActivity(QrCodeResultActivity.class, typed).setup().get();
        EditText imei = add.findViewById(R.id.edt_imei_number);
        // Even without a scan the date field is prefilled, starting with today in dd-MM-yyyy.
        assertTrue(text(add, R.id.edt_date).startsWith(new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
        fill(add, "Redmi 7", "8000");
        // A 14-digit value, 15 characters containing a letter and an empty field all get the same
        // field error and insert nothing.
        for (String bad : new String[]{"49015420323751", "49015420323751A", ""}) {
            imei.setText(bad);
            add.findViewById(R.id.btn_submit).performClick();
            assertEquals("Not Valid IMEI", String.valueOf(imei.getError()));
        }
        assertEquals(0, count("add_table"));
        imei.setText(IMEI);
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("Redmi 7|" + IMEI + "|8000|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "|added", rows("add_table"));
    }

    @Test
    public void submitRefusesMissingFieldsAndFlagsNonImeiScan() {
        // A scan that isn't an IMEI opens the screen with the info text shown, the raw text copied
        // into the IMEI field and the date left blank.
        QrCodeResultActivity bad = Robolectric.buildActivity(QrCodeResultActivity.class, scan("HELLO-123")).setup().get();
        TextView info = bad.findViewById(R.id.text_qr_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("HELLO-123", text(bad, R.id.edt_imei_number));
        assertEquals("", text(bad, R.id.edt_date));

        QrCodeResultActivity add = Robolectric.buildActivity(QrCodeResultActivity.class, scan(IMEI)).setup().get();
        // A name made only of spaces counts as empty.
        fill(add, "   ", "500");
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Headset/Model Name", String.valueOf(((EditText) add.findViewById(R.id.edt_headset_name)).getError()));
        fill(add, "Nokia", "");
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Price", String.valueOf(((EditText) add.findViewById(R.id.edt_price)).getError()));
        fill(add, "Nokia", "500");
        ((EditText) add.findViewById(R.id.edt_date)).setText("");
        // The date field was filled by the IMEI scan, so clearing it is what makes submit stop on
        // the date check.
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Date", String.valueOf(((EditText) add.findViewById(R.id.edt_date)).getError()));
        assertEquals(0, count("add_table"));
        assertTrue(!add.isFinishing());
    }

    @Test
    public void correctedNonImeiScanStoresTheDay() {
        // date_only is asserted to be today even though a fixed day is typed into the date field,
        // so the stored day comes from the clock.
        QrCodeResultActivity add = Robolectric.buildActivity(QrCodeResultActivity.class, scan("12345")).setup().get();
        fill(add, "Nokia", "500");
        ((EditText) add.findViewById(R.id.edt_date)).setText("05-01-2025 10:15:00");
        ((EditText) add.findViewById(R.id.edt_imei_number)).setText(IMEI);
        add.findViewById(R.id.btn_submit).performClick();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("Nokia|" + IMEI + "|500|" + today + "|added", rows("add_table"));
        assertEquals("Nokia|" + IMEI + "|500|" + today + "|added", rows("add_table_sales"));
    }

    private Intent scan(String text) {
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        // Feeds a zxing Result as if the camera had decoded it. The scanner reacts by starting the
        // next screen, and the recorded intent is returned for the caller to build.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return shadowOf(scanner).getNextStartedActivity();
    }

    private QrCodeResultActivity submit(Intent intent, String name, String price) {
        QrCodeResultActivity add = Robolectric.buildActivity(QrCodeResultActivity.class, intent).setup().get();
        assertEquals(IMEI, text(add, R.id.edt_imei_number));
        fill(add, name, price);
        add.findViewById(R.id.btn_submit).performClick();
        return add;
    }

    private static void fill(QrCodeResultActivity add, String name, String price) {
        ((EditText) add.findViewById(R.id.edt_headset_name)).setText(name);
        ((EditText) add.findViewById(R.id.edt_price)).setText(price);
    }

    private static String text(QrCodeResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rows(String table) {
        StringBuilder out = new StringBuilder();
        // The columns are read in a fixed order, so the expected strings read
        // name|imei|price|day|status.
        try (Cursor c = TestSupport.write().rawQuery("select headset_name, imei, price, date_only, status from " + table, null)) {
            while (c.moveToNext()) {
                out.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
                        .append('|').append(c.getString(3)).append('|').append(c.getString(4));
            }
        }
        return out.toString();
    }

    /**
     * count(*) always yields one row, so the result of moveToFirst is not checked.
     */
    private static int count(String table) {
        try (Cursor c = TestSupport.write().rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
