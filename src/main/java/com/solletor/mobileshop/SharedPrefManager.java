/*
 * Wraps SharedPreferences behind one process-wide instance. Each method group opens its own named
 * preference file in private mode, so equal keys in different groups never collide. Writes use
 * apply, which updates memory at once and writes to disk in the background, so callers get no
 * write result. Ordered string lists are stored as a single JSON array string, because a string
 * set keeps no order.
 */
package com.solletor.mobileshop;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPrefManager {

    private static SharedPrefManager mInstance;
    /**
     * The context is static; getInstance builds only once, so the first caller's context stays in
     * use unless the public constructor is called again and overwrites it.
     */
    private static Context mContext;

    /**
     * The first four strings name preference files used below; BACKUP is a key inside
     * background_backup_prefs.
     */
    public static final String SHARED_PREFS = "prefs";
    public static final String SHARED_PREFS_SET = "prefs_set";
    public static final String SHARED_PREFS_QR = "qr_prefs";
    public static final String BACKGROUND_BACKUP_PREFS = "background_backup_prefs";
    public static final String PREF_ACCOUNT_NAME = "accountName";
    public static final String ADD_OR_SELL = "add_or_sell";
    public static final String TANDC = "TandC";
    public static final String IS_SYNC_PAYMENT = "isSyncPayment";
    public static final String SOLD_OR_SSTOCKS = "sold_or_stocks";


    public static final String ACCOUNT_EMAIL = "account_email";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";


    public static final String BACKUP = "backup";
    public static final String SEVENTH_DAY = "seventh_day";

    public static final String CAMERA_PER = "camera_per";

    // Backup
    public static final String BACKUP_LOCAL_TIME = "backup_local_time";
    public static final String BACKUP_LOCAL_SIZE = "backup_local_size";
    public static final String BACKUP_DRIVE_TIME = "backup_drive_time";
    public static final String BACKUP_DRIVE_SIZE = "backup_drive_size";

    public SharedPrefManager(Context context) {
        mContext = context;
    }

    public static SharedPrefManager getInstance(Context context) {

        // The first call creates the instance and later calls return that same one.
        if (mInstance == null) {

            synchronized (SharedPrefManager.class) {
                mInstance = new SharedPrefManager(context);
            }
        }
        return mInstance;
    }

    /*
        Add or sell prefs
     */
    public boolean setAddOrSell(String key, String value) {

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS_QR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();

        // Always returns true, since apply reports no outcome.
        return true;
    }

    public String getAddOrSell(String key) {

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS_QR, Context.MODE_PRIVATE);
        // Returns null when the key was never saved.
        return prefs.getString(key, null);
    }

    /*
        Set <> prefs
     */
    public void setNotes(Set<String> set) {

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS_SET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The whole set is stored under the one fixed key "notes_set", replacing any earlier set.
        editor.putStringSet("notes_set", set);
        editor.apply();
    }

    public Set<String> getNotes() {

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS_SET, Context.MODE_PRIVATE);
        // Returns null if no set was ever saved; callers should copy the returned set before
        // changing it.
        return prefs.getStringSet("notes_set", null);
    }

    /*
        Shared prefs
     */
    public void saveOrderedCollection(ArrayList<String> items, String key) {
        // Built from the list, the array keeps its order, e.g. ["b","a"] is saved as the string
        // ["b","a"] and loads back in the same order.
        JSONArray array = new JSONArray(items);

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, array.toString());
        editor.apply();
    }

    public ArrayList<String> loadOrderedCollection(String key) {

        ArrayList<String> orderedCollection = new ArrayList<>();

        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        JSONArray array = null;
        try {
            // The "[]" default makes a missing key load as an empty list.
            array = new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < array.length(); i++) {

            try {
                // Each element is cast to String, matching what saveOrderedCollection writes.
                orderedCollection.add((String) array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return orderedCollection;
    }

    /*
        Background backup prefs
     */
    public void setBackgroungBackup(long lastBackup) {
        SharedPreferences prefs = mContext.getSharedPreferences(BACKGROUND_BACKUP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(BACKUP, lastBackup);
        editor.apply();
    }

    public long getBackgroungBackup() {
        SharedPreferences prefs = mContext.getSharedPreferences(BACKGROUND_BACKUP_PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(BACKUP, 0L);
    }
}
