/*
 * A preference screen built from R.xml.pref_settings that shows each stored text setting (notes,
 * thank-you message, CGST, SGST, subject) as its own summary, or a prompt when the setting is
 * blank. onResume fills every summary once; after that, a change listener updates them while the
 * screen is visible. Tapping the shop-details entry opens a dialog, and tapping the email entry
 * starts account selection in the host activity. When a local "custom_email_broadcast" arrives,
 * the email entry's summary is redrawn with the stored account name. The receiver stays registered
 * from onCreate to onDestroy, and the change listener from onResume to onPause.
 */
package com.solletor.mobileshop;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The fragment-constructor lint check is silenced because the constructor the app calls takes the
 * host activity; the framework recreates the fragment through the empty one.
 */
@SuppressLint("ValidFragment")
public class MainSettingsFragment extends PreferenceFragment {

    /**
     * Host activity, set through the constructor or, when recreated, in onCreate; used for its
     * support fragment manager and for choosing the email account.
     */
    SettingsActivity activity;


    /**
     * Used when the app creates the fragment itself, so the host is known before onCreate runs.
     */
    public MainSettingsFragment(SettingsActivity main_activity) {

        this.activity = main_activity;
    }

    public MainSettingsFragment() {
    }

    /**
     * Created in onCreate and registered in onResume, so it relies on the lifecycle calling
     * onCreate first; registering it while it is still null would fail.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only null when the framework rebuilt the fragment through the empty constructor. The
        // cast means the host must be a SettingsActivity, or a ClassCastException is thrown.
        if (activity == null) activity = (SettingsActivity) getActivity();

        // Must come before the findPreference calls below, which would otherwise return null and
        // throw on setOnPreferenceClickListener.
        addPreferencesFromResource(R.xml.pref_settings);

        // The action string must match what the sender broadcasts; the unregister in onDestroy
        // pairs with this call.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("custom_email_broadcast"));

        findPreference("key_shop_details").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the host's support fragment manager because the dialog is a support
                // DialogFragment, which this framework PreferenceFragment cannot show through its
                // own manager.
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                DialogFragment dialogFragment = new SettingsActivity.AddUserDetailsDialogShop();
                dialogFragment.show(fragmentTransaction, "auto");
                // Returning true marks the click as handled.
                return true;
            }
        });


        findPreference("key_pref_edit_email").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Account selection finishes outside this fragment; the summary is only refreshed
                // when the broadcast reaches the receiver below.
                activity.chooseAccount();

                return true;
            }
        });


        // Each watched key is checked in turn. If the new value trims to empty, the summary
        // becomes a prompt; otherwise it shows the untrimmed value. For example, "  " for
        // key_note1 gives "Click here to enter note", and "Thank you " for key_thnx_msg is shown
        // as typed. Keys not listed here leave the screen unchanged.
        preferenceChangeListener =new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("key_note1")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter note");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }

                if (key.equals("key_note2")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter note");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }


                if (key.equals("key_note3")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter note");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }



                if (key.equals("key_thnx_msg")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter message");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }

                if (key.equals("key_cgst")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter cgst");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }

                if (key.equals("key_sgst")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter sgst");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }

                // Acts only when the switch is turned on and no account name is stored; turning it
                // off, or turning it on with an account already chosen, shows nothing.
                if (key.equals("key_pref_email")) {
                    Boolean connectionPref = sharedPreferences.getBoolean(key, false);
                    if (connectionPref) {

                        String accntName = SharedPrefManager.getInstance(getActivity()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
                        if (accntName == null) {
                            Utils.customMessage(getActivity(), "Select your email account to send mails");
                        }

                    }
                }

                if (key.equals("key_subject")) {
                    Preference connectionPref = findPreference(key);
                    String connectionPrefString = sharedPreferences.getString(key, "");
                    if (connectionPrefString.trim().isEmpty()) {
                        connectionPref.setSummary("Click here to enter subject");

                    } else {
                        connectionPref.setSummary(connectionPrefString);
                    }
                }
            }
        };
    }

    /**
     * Built as a field initializer, so it exists before onCreate registers it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter already limits delivery to this action; the check repeats it inside
            // onReceive.
            if (intent.getAction().equals("custom_email_broadcast")) {

                emailLogin();
            }
        }
    };

    /**
     * Reads the stored account name through SharedPrefManager and shows it, or a prompt when it is
     * null. Called from onResume and from the broadcast. It uses the activity field, so it must
     * not run before onCreate has set that field.
     */
    public void emailLogin(){
        Preference connectionPref = findPreference("key_pref_edit_email");

        String accntName = SharedPrefManager.getInstance(activity.getApplicationContext()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
        if (accntName != null) {
            connectionPref.setSummary(accntName);
        } else {
            connectionPref.setSummary("Click here to select email account");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Edits made while the screen is paused never reach the listener, so every summary is
        // re-read below each time the screen resumes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        Preference note1Pref = findPreference("key_note1");
        String note1Str = getPreferenceScreen().getSharedPreferences().getString("key_note1", "");
        if (note1Str.trim().isEmpty()) {
            note1Pref.setSummary("Click here to enter note");

        } else {

            note1Pref.setSummary(note1Str);
        }

        Preference note2Pref = findPreference("key_note2");
        // The default here is the prompt itself. A missing key therefore yields non-empty text and
        // takes the else branch, which shows the same "Click here to enter note"; only a stored
        // blank string reaches the first branch.
        String note2Str = getPreferenceScreen().getSharedPreferences().getString("key_note2", "Click here to enter note");
        if (note2Str.trim().isEmpty()) {
            note2Pref.setSummary("Click here to enter note");

        } else {

            note2Pref.setSummary(note2Str);
        }

        Preference note3Pref = findPreference("key_note3");
        String note3Str = getPreferenceScreen().getSharedPreferences().getString("key_note3", "Click here to enter note");
        if (note3Str.trim().isEmpty()) {
            note3Pref.setSummary("Click here to enter note");

        } else {

            note3Pref.setSummary(note3Str);
        }

        Preference thanxPref = findPreference("key_thnx_msg");
        // Same pattern as key_note2: a missing key shows the message prompt through the else
        // branch.
        String thanxStr = getPreferenceScreen().getSharedPreferences().getString("key_thnx_msg", "Click here to enter message");
        if (thanxStr.trim().isEmpty()) {
            thanxPref.setSummary("Click here to enter message");

        } else {

            thanxPref.setSummary(thanxStr);
        }

        Preference cgstPref = findPreference("key_cgst");
        String cgstStr = getPreferenceScreen().getSharedPreferences().getString("key_cgst", "");
        if (cgstStr.trim().isEmpty()) {
            cgstPref.setSummary("Click here to enter cgst");

        } else {

            cgstPref.setSummary(cgstStr);
        }

        Preference subjkectPref = findPreference("key_subject");
        String subjectStr = getPreferenceScreen().getSharedPreferences().getString("key_subject", "");
        if (subjectStr.trim().isEmpty()) {
            subjkectPref.setSummary("Click here to enter subject");

        } else {

            subjkectPref.setSummary(subjectStr);
        }


        Preference sgstPref = findPreference("key_sgst");
        String sgstStr = getPreferenceScreen().getSharedPreferences().getString("key_sgst", "");
        if (sgstStr.trim().isEmpty()) {
            sgstPref.setSummary("Click here to enter sgst");

        } else {

            sgstPref.setSummary(sgstStr);
        }

        // Brings the email summary up to date, since an account may have been chosen while the
        // screen was paused.
        emailLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener never fires while the screen is
        // not visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
}
