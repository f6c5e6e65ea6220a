/*
 * Keeps static state shared by all callers: one progress bar, one progress dialog, the application
 * context and the cached AES key. Showing a new indicator therefore first removes the previous
 * one. init must run before encrypt or decrypt, because key() reads preferences through
 * appContext. Dates use "dd-MM-yyyy" in both directions with an English locale. The trial header
 * compares the stored expiry with today at day precision.
 */
package com.solletor.mobileshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens: messages, progress indicators, dates, the trial header and
 * the encryption of stored contacts.
 */
public class Utils {

    /**
     * Only one bar exists at a time; a second showProgressBar replaces the first, even when it
     * comes from another activity.
     */
    private static ProgressBar progressBar;
    private static ProgressDialog progressDialog;
    private static Context appContext;
    private static SecretKeySpec secretKey;

    /**
     * Keeps the application context whose private preferences hold the encryption key. Called
     * once from the Application's onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // Clears the cached key, so the next key() call reads the preferences again.
        secretKey = null;
    }

    public static void customMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds an indeterminate ProgressBar over the activity's content; a bar still shown is removed
     * first.
     */
    public static void showProgressBar(Activity activity) {
        hideProgressBar();
        // android.R.id.content is a FrameLayout, so Gravity.CENTER places the bar over the middle
        // of the whole content.
        FrameLayout content = activity.findViewById(android.R.id.content);
        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void hideProgressBar() {
        if (progressBar != null) {
            // The parent check covers a bar that was already removed from its parent.
            if (progressBar.getParent() != null) {
                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
            }
            // Resetting to null makes a second hide call a no-op.
            progressBar = null;
        }
    }

    public static void showProgressDialog(Context context) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        // The dialog cannot be cancelled by the user, so it stays until hideProgressDialog or
        // another showProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    public static boolean isEmpty(EditText editText) {
        // Whitespace-only input counts as empty.
        return editText.getText().toString().trim().isEmpty();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which yields false.
        return info != null && info.isConnected();
    }

    public static void freeMemory() {
        Runtime.getRuntime().gc();
    }

    /**
     * Gives "dd-MM-yyyy", e.g. "05-03-2026".
     */
    public static String convertDateToString(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date);
    }

    /**
     * Parses "dd-MM-yyyy", also unpadded ("5-3-2026") and at the start of a longer text such as
     * "05-03-2026 10:15:00". Text that is not such a date throws IllegalArgumentException.
     */
    public static Date convertStringToDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // Non-lenient parsing rejects out-of-range fields such as "32-01-2026" instead of rolling
        // them into February. parse(String) reads only from the start, which is why trailing time
        // text is accepted.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a dd-MM-yyyy date: " + text, e);
        }
    }

    /**
     * Shows the trial's state in the container: nothing once purchased or before the installation
     * date is stored, otherwise the days left or that the trial has ended. A tap opens
     * GooglePayActivity.
     */
    public static void trialHeader(DbHelper dbHelper, FrameLayout container, final Activity activity) {
        // Cleared first, so repeated calls never stack headers.
        container.removeAllViews();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor purchased = dbHelper.getPurchasedData(db);
        boolean isPurchased = purchased.moveToFirst();
        purchased.close();
        if (isPurchased) {
            return;
        }
        Cursor cursor = dbHelper.getInstallationDate(db);
        if (cursor.moveToFirst()) {
            // A malformed expiry_date throws IllegalArgumentException out of trialHeader.
            Date expiry = convertStringToDate(cursor.getString(cursor.getColumnIndex("expiry_date")));
            // Formatting and reparsing today drops the time of day, so both dates fall at midnight
            // and their difference is whole days.
            Date today = convertStringToDate(convertDateToString(new Date()));
            // Dividing by 86,400,000.0 and rounding absorbs an hour's daylight-saving shift.
            // Expiry 12-03-2026 and today 05-03-2026 give 7. On the expiry day itself the result
            // is 0, so the ended text shows.
            long days = Math.round((expiry.getTime() - today.getTime()) / (24 * 60 * 60 * 1000.0));
            TextView textView = new TextView(activity);
            if (days > 0) {
                textView.setText("Trial: " + days + (days == 1 ? " day" : " days") + " left. Tap to buy the full version.");
            } else {
                textView.setText("Your trial has ended. Tap to buy the full version.");
            }
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.rgb(198, 40, 40));
            textView.setGravity(Gravity.CENTER);
            // 8dp in pixels, e.g. density 2.0 gives 16 px.
            int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            textView.setOnClickListener(v -> activity.startActivity(new Intent(activity, GooglePayActivity.class)));
            container.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        cursor.close();
    }

    /**
     * AES (CBC, a random IV before the cipher text), Base64 text out. Null stays null.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A fresh 16-byte IV per call makes the same text encrypt differently each time. It is
            // placed in front of the cipher text, where decrypt reads it back.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Bytes 0-15 hold the IV and the rest hold the cipher text. A 5-byte text pads to one
            // 16-byte block, so the output is 32 bytes, 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any crypto failure becomes an unchecked IllegalStateException, so callers are not
            // forced to catch checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of encrypt.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV. Input shorter than 16 bytes, or input that is
            // not valid Base64, ends in IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(Arrays.copyOfRange(in, 16, in.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The AES key from the app's private preferences, made at random on first use.
     */
    private static synchronized SecretKeySpec key() {
        if (secretKey == null) {
            SharedPreferences preferences = appContext.getSharedPreferences("utils_key", Context.MODE_PRIVATE);
            String stored = preferences.getString("aes_key", null);
            if (stored == null) {
                // 16 random bytes give an AES-128 key.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                stored = Base64.encodeToString(bytes, Base64.NO_WRAP);
                // commit writes synchronously, so the key is stored before anything is encrypted
                // with it. Without this stored key, earlier cipher text cannot be decrypted.
                preferences.edit().putString("aes_key", stored).commit();
            }
            secretKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        return secretKey;
    }
}
