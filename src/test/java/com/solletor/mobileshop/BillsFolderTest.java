/*
 * Robolectric tests for copying bills into a date-range folder and for printing a layout to PDF.
 * setUp resets shared test state through TestSupport, mounts external storage, grants the write
 * permission and points shop at the app's folder there. bill writes fake bills into the "All
 * Bills" subfolder, and pick drives the date picker that sets a range bound. The PDF test swaps
 * PdfDocument's native calls for PlatformPdfWriter so that printing yields a file whose header can
 * be read back.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.graphics.pdf.PdfDocument;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillsFolderTest {

    /**
     * Root folder under external storage: source bills sit in its "All Bills" subfolder, and each
     * copied range lands in a subfolder named "dd-MM-yyyy to dd-MM-yyyy".
     */
    private File shop;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signedUp();
        // Both the mounted state and the permission are set before any activity is built, because
        // every test here reads or writes under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shop = new File(Environment.getExternalStorageDirectory(), "Digital Mobile Shop");
    }

    @Test
    public void billsOfTheChosenRangeCopiedIntoTheirFolder() throws IOException {
        // One bill falls just before 1 March, two fall inside 1 to 5 March and one falls after it,
        // so only Ravi's and Meena's bills should be copied.
        for (String name : new String[]{"Old_28-02-2026 23:59:59.pdf", "Ravi_01-03-2026 10:00:00.pdf",
                "Meena_05-03-2026 18:30:00.pdf", "John_06-03-2026 09:00:00.pdf"}) {
            bill(name);
        }
        BillSateRangeActivity activity = Robolectric.buildActivity(BillSateRangeActivity.class).setup().get();
        // A start of 1 March with an end of 28 February is a reversed range, so the click only
        // raises the error toast.
        pick(activity, R.id.layout_start_date, 1, 3);
        pick(activity, R.id.layout_end_date, 28, 2);
        activity.findViewById(R.id.btn_move_files).performClick();
        assertEquals("Start date cannot be after end date", ShadowToast.getTextOfLatestToast());

        // Moving the end to 5 March makes the range valid. The start label shows "1-3-2026"
        // without padding, while the folder name checked below uses "01-03-2026".
        pick(activity, R.id.layout_end_date, 5, 3);
        assertEquals("1-3-2026", ((TextView) activity.findViewById(R.id.text_start_date)).getText().toString());
        activity.findViewById(R.id.btn_move_files).performClick();
        assertEquals("File Copied Successfully", ShadowToast.getTextOfLatestToast());
        File range = new File(shop, "01-03-2026 to 05-03-2026");
        String[] copied = range.list();
        // File.list gives no fixed order, so the names are sorted first; "Meena…" sorts before
        // "Ravi…", which makes copied[1] Ravi's bill.
        Arrays.sort(copied);
        assertArrayEquals(new String[]{"Meena_05-03-2026 18:30:00.pdf", "Ravi_01-03-2026 10:00:00.pdf"}, copied);
        // The copy must hold exactly the text bill() wrote, so an empty or truncated file fails
        // here.
        assertEquals("bill Ravi_01-03-2026 10:00:00.pdf",
                new String(Files.readAllBytes(new File(range, copied[1]).toPath()), StandardCharsets.UTF_8));

        // Putting a directory where Ravi's copied bill was makes the next copy into that path
        // fail, and the third click must report the generic error.
        File unwritable = new File(range, copied[1]);
        assertTrue(unwritable.delete() && unwritable.mkdir());
        activity.findViewById(R.id.btn_move_files).performClick();
        assertEquals("Something went wrong...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFolderAndBadlyNamedBillReported() throws IOException {
        BillSateRangeActivity activity = Robolectric.buildActivity(BillSateRangeActivity.class).setup().get();
        // No bill has been written in this test, so "All Bills" does not exist yet.
        activity.findViewById(R.id.btn_move_files).performClick();
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());

        // This name lacks the "_dd-MM-yyyy HH:mm:ss" part the other bills carry, so an error
        // dialog is expected instead of a copy.
        bill("renamed bill.pdf");
        activity.findViewById(R.id.btn_move_files).performClick();
        // The main looper is idled so the posted dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The file name renamed bill.pdf is renamed or invalid"));
    }

    @Test
    @Config(shadows = PlatformPdfWriter.class)
    public void layoutWrittenToPdf() throws IOException {
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class).setup().get();
        activity.findViewById(R.id.print).performClick();
        // Printing is expected to leave test.pdf at the root of external storage. Only its first
        // four bytes are compared, and PlatformPdfWriter writes them as "%PDF".
        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "test.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    /** The platform's PDF writer, which Robolectric lacks: pages are accepted, a minimal PDF is written. */
    @Implements(PdfDocument.class)
    public static class PlatformPdfWriter {
        @Implementation
        protected long nativeCreateDocument() {
            // The handle is only passed back to the other shadowed methods, which ignore it.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return 1;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // The pages and the chunk buffer are ignored; only a PDF header and end marker are
            // written.
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    private void bill(String name) throws IOException {
        File folder = new File(shop, "All Bills");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        folder.mkdirs();
        // The body is "bill " plus the file name, which lets a copied file be matched to its
        // source.
        Files.write(new File(folder, name).toPath(), ("bill " + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void pick(BillSateRangeActivity activity, int field, int day, int month) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is 1-based for callers, while DatePicker months are 0-based, so 3 becomes index 2
        // (March). The year is fixed at 2026.
        picker.updateDate(2026, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's date-set callback update the activity before the next click or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
