/*
 * Makes a new formatter on each call, so no SimpleDateFormat is shared between threads. The time
 * is formatted in the device's default time zone.
 */
package com.solletor.mobileshop.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current date and time as text, "dd-MM-yyyy HH:mm:ss".
 */
public class DateTime {

    public static String getCurrentDataTime() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
    }
}
