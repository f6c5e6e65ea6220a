/*
 * Robolectric tests of Utils. Date text parses to a Date and formats back zero-padded with dashes,
 * and any time part is dropped. Impossible dates and other layouts throw IllegalArgumentException.
 * encrypt gives a different, unreadable result on each call, and decrypt still reads it after init
 * is called again.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solletor.mobileshop.Utility.DateTime;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void datesRoundTripThroughTheirFormats() {
        Date date = Utils.convertStringToDate("05-03-2026");
        assertEquals("05-03-2026", Utils.convertDateToString(date));
        // Unpadded day and month parse to the same Date, so parsing accepts one digit while
        // formatting pads to two.
        assertEquals(date, Utils.convertStringToDate("5-3-2026"));
        // A trailing time part is dropped, giving the same Date as the bare day.
        assertEquals(date, Utils.convertStringToDate("05-03-2026 10:15:00"));
        String now = DateTime.getCurrentDataTime();
        assertTrue(now.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The current stamp's first ten characters are its date, which must survive a parse and
        // format round trip.
        assertEquals(now.substring(0, 10), Utils.convertDateToString(Utils.convertStringToDate(now)));
        assertThrows(IllegalArgumentException.class, () -> Utils.convertStringToDate("bill.pdf"));
        // The thirty-first of the second month must throw, so parsing may not be lenient and roll
        // the day over.
        assertThrows(IllegalArgumentException.class, () -> Utils.convertStringToDate("31-02-2026"));
        // Year-first order is rejected even though the numbers form a real date.
        assertThrows(IllegalArgumentException.class, () -> Utils.convertStringToDate("2026-03-05"));
    }

    @Test
    public void encryptedTextDecryptsBackAfterRestart() {
        String cipher = Utils.encrypt("Asha Rao +91 98450 11111");
        assertNotEquals("Asha Rao +91 98450 11111", cipher);
        assertFalse(cipher.contains("Asha"));
        // Encrypting the same text twice gives different results, so encryption is not
        // deterministic.
        assertNotEquals(cipher, Utils.encrypt("Asha Rao +91 98450 11111"));
        assertNull(Utils.encrypt(null));

        // A fresh init before decrypting checks that text encrypted earlier in the run still
        // decrypts.
        Utils.init(RuntimeEnvironment.getApplication());
        assertEquals("Asha Rao +91 98450 11111", Utils.decrypt(cipher));
    }
}
