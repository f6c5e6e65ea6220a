/*
 * Robolectric tests for the first-run path. HeaderDetailsActivity validates its five fields and
 * stores them in nav_table before opening MainActivity, and a terms gate sits between MainActivity
 * and TandCActivity. Unlike the other suites, setUp only resets, so each test starts without a
 * stored profile and calls TestSupport.signedUp itself when it needs one. The fill and
 * assertFieldError helpers drive the form, and assertStarted checks the next activity started from
 * any Activity.
 */
package com.solletor.mobileshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void profileFormStoresProfileAndOpensHome() {
        HeaderDetailsActivity form = Robolectric.buildActivity(HeaderDetailsActivity.class).setup().get();
        fill(form, "Asha", "9876543210", "asha@shop.example", "Asha Mobiles", "Pune");
        form.findViewById(R.id.btn_header_submit).performClick();

        // After a valid submit, the profile is read back through getNav and checked column by
        // column.
        Cursor nav = TestSupport.db().getNav(TestSupport.write());
        assertTrue(nav.moveToFirst());
        assertEquals("Asha", nav.getString(nav.getColumnIndex("user_name")));
        assertEquals("asha@shop.example", nav.getString(nav.getColumnIndex("user_email")));
        assertEquals("Asha Mobiles", nav.getString(nav.getColumnIndex("shop_name")));
        assertEquals("9876543210", nav.getString(nav.getColumnIndex("user_number")));
        assertEquals("Pune", nav.getString(nav.getColumnIndex("city")));
        nav.close();
        // Submit opens MainActivity and also finishes the form.
        assertStarted(form, MainActivity.class);
        assertTrue(form.isFinishing());
    }

    @Test
    public void profileFormRefusesBadFieldsAndIsSkippedOnceStored() {
        HeaderDetailsActivity form = Robolectric.buildActivity(HeaderDetailsActivity.class).setup().get();
        // Each fill has exactly one bad field, in form order: an empty name, a number with dashes
        // and a letter, an email without a dot after the at sign, a blank shop and an empty city.
        // Each must set its own error text and keep the form open.
        fill(form, "", "9876543210", "asha@shop.example", "Asha Mobiles", "Pune");
        assertFieldError(form, R.id.edt_header_naem, "Enter name");
        fill(form, "Asha", "98-76-x", "asha@shop.example", "Asha Mobiles", "Pune");
        assertFieldError(form, R.id.edt_header_number, "Enter valid number");
        fill(form, "Asha", "9876543210", "asha@shop", "Asha Mobiles", "Pune");
        assertFieldError(form, R.id.edt_header_email, "Enter valid email");
        fill(form, "Asha", "9876543210", "asha@shop.example", "  ", "Pune");
        assertFieldError(form, R.id.edt_header_shop, "Enter shop name");
        fill(form, "Asha", "9876543210", "asha@shop.example", "Asha Mobiles", "");
        assertFieldError(form, R.id.edt_header_city, "Enter City");
        // None of the rejected submits writes a nav_table row or starts an activity.
        assertEquals(0, DatabaseUtils.queryNumEntries(TestSupport.write(), "nav_table"));
        assertNull(shadowOf(form).getNextStartedActivity());

        // Once TestSupport.signedUp has run, a newly created form forwards straight to
        // MainActivity and finishes without any input.
        TestSupport.signedUp();
        HeaderDetailsActivity again = Robolectric.buildActivity(HeaderDetailsActivity.class).setup().get();
        assertStarted(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void acceptedTermsLeadHome() {
        // Without accepted terms, MainActivity opens TandCActivity and finishes.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(home, TandCActivity.class);
        assertTrue(home.isFinishing());

        TandCActivity terms = Robolectric.buildActivity(TandCActivity.class).setup().get();
        assertFalse(terms.isFinishing());
        // Accepting stores accepted under TandC, opens MainActivity and finishes, and a newly
        // built MainActivity then stays open.
        terms.findViewById(R.id.text_accept_tc).performClick();
        assertEquals("accepted", SharedPrefManager.getInstance(terms).getAddOrSell("TandC"));
        assertStarted(terms, MainActivity.class);
        assertTrue(terms.isFinishing());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    private static void fill(Activity a, String name, String mobile, String email, String shop, String city) {
        ((EditText) a.findViewById(R.id.edt_header_naem)).setText(name);
        ((EditText) a.findViewById(R.id.edt_header_number)).setText(mobile);
        ((EditText) a.findViewById(R.id.edt_header_email)).setText(email);
        ((EditText) a.findViewById(R.id.edt_header_shop)).setText(shop);
        ((EditText) a.findViewById(R.id.edt_header_city)).setText(city);
    }

    /**
     * Submits the form, then checks the error text on the given field and that the form did not
     * finish.
     */
    private static void assertFieldError(Activity a, int field, String error) {
        a.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(error, String.valueOf(((EditText) a.findViewById(field)).getError()));
        assertFalse(a.isFinishing());
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so a second call sees the next one; if
     * nothing was started, next is null and the comparison throws.
     */
    static void assertStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }
}
