/*
 * Shows the shop details stored in the local database as a list, and lets the user add, edit or
 * delete entries and mark one entry as active. It also sets up a Google account for sending mail
 * through the Gmail API. onCreate builds the toolbar, list, credential and main settings fragment,
 * then fn_address loads every row from DbHelper.getInformation into arrayList, which the nested
 * adapter renders. Both dialog fragments reach that arrayList and adapter through the hosting
 * activity: the edit dialog patches or removes one element in place, while the add dialog clears
 * the list and reloads it. getResultsFromApi, chooseAccount and onActivityResult form a loop that
 * re-checks Play Services and the chosen account until both are in place, and MakeRequestTask
 * builds, encodes and sends a MIME message with the stored account.
 */
package com.solletor.mobileshop;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Path of a file that MakeRequestTask.createEmail attaches to outgoing mail; the empty default
     * means no attachment part is added.
     */
    public String fileName = "";
    /**
     * Singleton database helper, also used by the adapter's tap handler to write which entry is
     * active.
     */
    DbHelper dbHelper;
    RecyclerView rv_settings;
    /**
     * Backing list for the adapter; the dialog fragments read and modify it directly through the
     * activity, so its indices must stay aligned with adapter positions.
     */
    ArrayList<SettingsAddrsModel> arrayList;
    RecyclerAdapterSettingsAddrs adapterSettingsAddrs;
    GoogleAccountCredential mCredential;
    /**
     * Request codes tell the results apart in onActivityResult and onRequestPermissionsResult, so
     * each must be distinct within this activity.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 22;
    private static final int REQUEST_AUTHORIZATION = 37;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 24;
    /**
     * The credential asks only for the send scope, which matches the single messages().send call
     * in MakeRequestTask.
     */
    private static final String[] SCOPES = {GmailScopes.GMAIL_SEND};
    /**
     * Kept in a field so that onActivityResult can call emailLogin on it once an account has been
     * picked.
     */
    MainSettingsFragment mainSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Settings");
        rv_settings = findViewById(R.id.rv_settings);
        arrayList = new ArrayList<>();
        dbHelper = DbHelper.getInstance(getApplicationContext());

        Utils.trialHeader(dbHelper,findViewById(R.id.container_trial),SettingsActivity.this);

        // Fixed size tells RecyclerView that content changes don't alter the view's own bounds, so
        // it can skip re-measuring the container on each notify call.
        rv_settings.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rv_settings.setLayoutManager(layoutManager);
        // The divider takes its orientation from the layout manager, so the lines fall between the
        // vertical rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_settings.getContext(),
                ((LinearLayoutManager) layoutManager).getOrientation());
        rv_settings.addItemDecoration(dividerItemDecoration);

        // The credential starts with no account; the account picker result in onActivityResult
        // fills it in. The back-off makes the client library retry failed token requests with
        // growing delays.
        mCredential = GoogleAccountCredential.usingOAuth2(
                SettingsActivity.this, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        mainSettingsFragment = new MainSettingsFragment(SettingsActivity.this);
        // The platform fragment manager is used for the main fragment, while addDialog shows its
        // dialogs through getSupportFragmentManager.
        getFragmentManager().beginTransaction().add(R.id.frame_container_settings, mainSettingsFragment).commit();
        // Runs after the layout manager is attached, so the adapter that fn_address sets can lay
        // out straight away.
        fn_address();
    }

    /**
     * Advances the Gmail setup by one step per call: Play Services first, then an account. Each
     * branch leaves the activity, and onActivityResult calls back in here when that step finishes.
     * Once both are satisfied, the method returns without doing anything further.
     */
    void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    // A declined or failed Play Services fix only shows a message; the setup loop
                    // stops until something calls getResultsFromApi again.
                    Utils.customMessage(SettingsActivity.this, "This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.");
                } else {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    // The picker returns the chosen account under AccountManager.KEY_ACCOUNT_NAME;
                    // a missing extra leaves the credential unchanged.
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The name is saved first so that MakeRequestTask can read it back as the
                        // From address. It is then set on the credential, so the following
                        // getResultsFromApi call passes the account check instead of reopening the
                        // picker.
                        SharedPrefManager.getInstance(getApplicationContext()).setAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME, accountName);
                        mCredential.setSelectedAccountName(accountName);
                        mainSettingsFragment.emailLogin();
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Reached after the consent screen started from MakeRequestTask.onCancelled; a
                // refusal is ignored and nothing is retried.
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    /**
     * The picker is shown only when GET_ACCOUNTS is already granted. Otherwise a dialog explains
     * the need and requests the permission, and onRequestPermissionsResult calls this method again
     * on a grant. Choosing Cancel just dismisses the dialog and ends the flow.
     */
    void chooseAccount() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult((mCredential.newChooseAccountIntent()),
                    REQUEST_ACCOUNT_PICKER);
        } else {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage("You must allow contact permission to send emails!")
                    .setPositiveButton("Okay", (dialog, which) -> {
                        ActivityCompat.requestPermissions(SettingsActivity.this,
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                REQUEST_PERMISSION_GET_ACCOUNTS);
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss()).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the GET_ACCOUNTS request is handled. The results array is empty when the request is
        // interrupted, so the length is checked before index 0 is read.
        switch (requestCode) {
            case REQUEST_PERMISSION_GET_ACCOUNTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseAccount();
                } else {
                    Toast.makeText(SettingsActivity.this, "contact permission not granted", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; every other status, including one the user
     * could fix, counts as unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * The error dialog appears only when the status is one the user can resolve; for any other
     * status nothing is shown and setup simply stops.
     */
    private void acquireGooglePlayServices() {
        final GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    /**
     * The dialog reports back under REQUEST_GOOGLE_PLAY_SERVICES, so onActivityResult can resume
     * setup. It is also used by MakeRequestTask.onCancelled.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                SettingsActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    /**
     * Appends one SettingsAddrsModel per row from getInformation to arrayList, then attaches a new
     * adapter over that list. It doesn't clear arrayList first, so a caller that reloads must
     * clear it, as AddUserDetailsDialogShop does. A new adapter also resets row_index to -1 and
     * status to true.
     */
    public void fn_address() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.getInformation(sqLiteDatabase);
        // The cursor starts before the first row, so an empty table skips the loop and the list
        // shows no rows.
        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String shop_name = cursor.getString(cursor.getColumnIndex("shop_name"));
            // Every column, including id, is read as a string; later lookups compare ids with
            // equals on these strings.
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String gstin = cursor.getString(cursor.getColumnIndex("gstin"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            SettingsAddrsModel settingsAddrsModel = new SettingsAddrsModel();
            settingsAddrsModel.setAddress(address);
            settingsAddrsModel.setEmail(email);
            settingsAddrsModel.setMobile(mobile);
            settingsAddrsModel.setGstin(gstin);
            settingsAddrsModel.setStatus(status);
            settingsAddrsModel.setShop_name(shop_name);
            settingsAddrsModel.setId(id);
            arrayList.add(settingsAddrsModel);
            Log.d("mjjjjj", " " + address + "\n" + mobile + "\n" + email + "\n\n" + shop_name);
        }
        // The models hold their own strings, so the cursor can be closed before the adapter is
        // built.
        cursor.close();
        // Stored in a field so the dialog fragments can send change notifications to the current
        // adapter.
        adapterSettingsAddrs = new RecyclerAdapterSettingsAddrs(SettingsActivity.this, arrayList);
        rv_settings.setAdapter(adapterSettingsAddrs);
    }

    /**
     * Binds each SettingsAddrsModel to a row with a radio button that marks one entry as the
     * active shop. Two fields decide which button is checked: row_index, the position last tapped
     * in this adapter instance, and status, which stays true until the first tap so that the
     * stored "active" flag sets the initial check.
     */
    public class RecyclerAdapterSettingsAddrs extends RecyclerView.Adapter<RecyclerAdapterSettingsAddrs.MyViewHolder> {
        Context context;
        /**
         * -1 matches no position, so before any tap no row is checked through row_index.
         */
        int row_index = -1;
        ArrayList<SettingsAddrsModel> arrayListAdptr;
        /**
         * While true, any row whose stored status is "active" is also checked; the first tap sets
         * it to false for the life of this adapter.
         */
        boolean status = true;

        public RecyclerAdapterSettingsAddrs(Context context, ArrayList<SettingsAddrsModel> arrayList) {
            this.context = context;
            // The list is kept by reference, so changes made by the activity or the dialogs show
            // up once the adapter is notified.
            this.arrayListAdptr = arrayList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_address, parent, false);
            return new MyViewHolder(vi);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final SettingsAddrsModel model = arrayListAdptr.get(position);
            holder.tx_address.setText(model.getAddress());
            holder.tx_email.setText(model.getEmail());
            holder.tx_mobile.setText(model.getMobile());
            holder.tx_shop_name.setText(model.getShop_name());
            // getGstin must not be null here. Both dialogs store "" for a blank GSTIN, and that
            // case hides the container.
            if (!model.getGstin().isEmpty()) {
                holder.tx_gstin.setText(model.getGstin());
                holder.gstin_container.setVisibility(View.VISIBLE);
            } else {
                holder.gstin_container.setVisibility(View.GONE);
            }
            holder.iv_radiobutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the tapped position; notifyDataSetChanged below rebinds every row so
                    // that only this one ends up checked.
                    row_index = position;
                    status = false;
                    SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                    // If getSettingsStatus returns a row, setSettingsAddrsStatus runs first and
                    // this entry is marked only when it reports exactly 1. With no row, this entry
                    // is marked directly. Example: one row, upd is 1, so
                    // updateSettingsDb(model.getId()) runs; upd 0 or 2 marks nothing in the
                    // database while the button still shows checked.
                    Cursor cursor2 = dbHelper.getSettingsStatus(sqLiteDatabase);
                    if (cursor2.moveToFirst()) {
                        SQLiteDatabase sqLiteDatabase2 = dbHelper.getWritableDatabase();
                        long upd = dbHelper.setSettingsAddrsStatus(sqLiteDatabase2);
                        if (upd == 1) {
                            dbHelper.updateSettingsDb(sqLiteDatabase2, model.getId());
                        }
                    } else {
                        SQLiteDatabase sqLiteDatabase2 = dbHelper.getWritableDatabase();
                        dbHelper.updateSettingsDb(sqLiteDatabase2, model.getId());
                    }
                    cursor2.close();
                    // The models in arrayList keep their old status strings; with status now
                    // false, those strings no longer affect which row is checked.
                    notifyDataSetChanged();
                }
            });
            // Both branches set the state, so a recycled view can't keep the check left from a
            // previous row.
            if (row_index == position) {
                holder.iv_radiobutton.setChecked(true);
            } else {
                holder.iv_radiobutton.setChecked(false);
            }
            // Applied after the row_index test, so before any tap the stored "active" row is
            // checked even though row_index is still -1.
            if (status && model.getStatus().equals("active")) {
                holder.iv_radiobutton.setChecked(true);
            }
            // A long press opens the edit dialog with this row's values; returning false reports
            // the long press as not consumed.
            holder.itemView.setOnLongClickListener(v -> {
                addDialog(model.getShop_name(), model.getMobile(), model.getEmail(), model.getAddress(), model.getId(), model.getGstin(), model.getStatus());
                return false;
            });
        }


        @Override
        public int getItemCount() {
            return arrayListAdptr.size();
        }


        /**
         * Looks up the row's views once per inflated item, so onBindViewHolder only sets values.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tx_shop_name, tx_address, tx_mobile, tx_email, tx_gstin;
            RadioButton iv_radiobutton;
            LinearLayout gstin_container;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                tx_shop_name = itemView.findViewById(R.id.tx_shop_name);
                tx_address = itemView.findViewById(R.id.tx_address);
                tx_mobile = itemView.findViewById(R.id.tx_mobile);
                tx_email = itemView.findViewById(R.id.tx_email);
                tx_gstin = itemView.findViewById(R.id.tx_gstin);
                gstin_container = itemView.findViewById(R.id.gstin_container);
                iv_radiobutton = itemView.findViewById(R.id.iv_radiobutton);
            }
        }

    }

    /**
     * The values travel as fragment arguments, which the framework keeps when the fragment is
     * recreated. The keys must match those read in AddUserDetailsDialogSettings.initView.
     */
    private void addDialog(String shop, String mob, String email, String address, String id, String gstin, String status) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AddUserDetailsDialogSettings addUserDetailsDialogSettings = new AddUserDetailsDialogSettings();
        Bundle args = new Bundle();
        args.putString("shop", shop);
        args.putString("mob", mob);
        args.putString("email", email);
        args.putString("address", address);
        args.putString("id", id);
        args.putString("gstin", gstin);
        args.putString("status", status);
        addUserDetailsDialogSettings.setArguments(args);
        addUserDetailsDialogSettings.show(ft, "ADD_UPDATE_DIALOG");
    }


    /**
     * Edits or deletes one stored shop entry identified by id_dial. initView copies the fragment
     * arguments into the fields and takes the hosting activity. onClick then writes through
     * DbHelper and patches the matching element of the activity's arrayList, so the list updates
     * without a full reload.
     */
    public static class AddUserDetailsDialogSettings extends DialogFragment implements View.OnClickListener {
        protected ImageView ivClose;
        protected TextInputEditText edt_shop;
        protected TextInputEditText edt_mob;
        protected Button btn_delete;
        protected TextInputEditText edt_email;
        protected TextInputEditText edt_address;
        protected TextInputEditText edt_dial_gstin;
        protected Button btnSave;
        /**
         * Row id taken from the arguments; it is used for the database update or delete and for
         * finding the list element with equals.
         */
        String id_dial;
        /**
         * Copied into the rebuilt model, so saving new details keeps the entry's active or
         * inactive status.
         */
        String act_status;
        DbHelper dbHelper_dial;
        SettingsActivity settingsActivity;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Called in onCreate, before the dialog exists, so the no-title style and the Holo
            // light dialog theme apply when it is built.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // getDialog is non-null because the fragment is shown as a dialog. Outside taps don't
            // dismiss it; only the close button, a successful save or a confirmed delete do.
            getDialog().setCanceledOnTouchOutside(false);

            View view = inflater.inflate(R.layout.add_users_dialog_layout_settings, container, false);

            initView(view);

            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_close) {
                dismiss();
            } else if (v.getId() == R.id.btn_save) {
                if (checkValidation()) {
                    SQLiteDatabase sqLiteDatabase = dbHelper_dial.getWritableDatabase();
                    long updateRow = 0;
                    // A blank GSTIN is stored as "", which keeps getGstin non-null for the
                    // adapter's isEmpty check. Email, mobile and GSTIN are trimmed before saving,
                    // while shop name and address are saved as typed.
                    if (edt_dial_gstin.getText().toString().trim().isEmpty()) {
                        updateRow = dbHelper_dial.updateEditSettingsDb(edt_shop.getText().toString(), edt_email.getText().toString().trim(), edt_address.getText().toString(), edt_mob.getText().toString().trim(), sqLiteDatabase, id_dial, "");
                    } else {
                        updateRow = dbHelper_dial.updateEditSettingsDb(edt_shop.getText().toString(), edt_email.getText().toString().trim(), edt_address.getText().toString(), edt_mob.getText().toString().trim(), sqLiteDatabase, id_dial, edt_dial_gstin.getText().toString().trim());
                    }
                    // The list changes only when the update reports at least one affected row;
                    // otherwise the dialog stays open with the typed values.
                    if (updateRow > 0) {
                        dismiss();
                        // Linear search by id; break stops at the first match, so only one element
                        // is replaced.
                        for (int i = 0; i < settingsActivity.arrayList.size(); i++) {
                            if (settingsActivity.arrayList.get(i).getId().equals(id_dial)) {
                                // A new model replaces the old one, built from the current field
                                // values, with the GSTIN handled as on save.
                                SettingsAddrsModel updateSettingModel = new SettingsAddrsModel();
                                updateSettingModel.setShop_name(edt_shop.getText().toString());
                                updateSettingModel.setAddress(edt_address.getText().toString());
                                updateSettingModel.setEmail(edt_email.getText().toString());
                                if (edt_dial_gstin.getText().toString().trim().isEmpty()) {
                                    updateSettingModel.setGstin("");
                                } else {
                                    updateSettingModel.setGstin(edt_dial_gstin.getText().toString().trim());
                                }
                                updateSettingModel.setMobile(edt_mob.getText().toString());
                                updateSettingModel.setId(id_dial);
                                updateSettingModel.setStatus(act_status);

                                settingsActivity.arrayList.set(i, updateSettingModel);
                                settingsActivity.adapterSettingsAddrs.notifyItemChanged(i);
                                // The range notification from i also rebinds the rows after it.
                                settingsActivity.adapterSettingsAddrs.notifyItemRangeChanged(i, settingsActivity.arrayList.size());
                                break;
                            }
                        }
                    }
                }
            }
            // Tested with a separate if, but a view has a single id, so at most one branch runs
            // per click.
            if (v.getId() == R.id.btn_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure, you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SQLiteDatabase sqLiteDatabase2 = dbHelper_dial.getWritableDatabase();
                                long del = dbHelper_dial.deleteEditSettings(sqLiteDatabase2, id_dial);
                                // Only a result of exactly 1 closes the dialog and removes the
                                // entry from the list; any other count leaves both unchanged.
                                if (del == 1) {
                                    dismiss();
                                    for (int i = 0; i < settingsActivity.arrayList.size(); i++) {
                                        if (settingsActivity.arrayList.get(i).getId().equals(id_dial)) {
                                            settingsActivity.arrayList.remove(i);
                                            // After notifyItemRemoved, the range notification
                                            // rebinds the shifted rows, so the positions their tap
                                            // handlers capture match the list again.
                                            settingsActivity.adapterSettingsAddrs.notifyItemRemoved(i);
                                            settingsActivity.adapterSettingsAddrs.notifyItemRangeChanged(i, settingsActivity.arrayList.size());
                                            break;
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();

                            }
                        });
                builder.show();
            }

        }

        /**
         * Must run before any click, because it sets dbHelper_dial and settingsActivity, which
         * onClick uses. The activity cast means this dialog works only when SettingsActivity hosts
         * it.
         */
        private void initView(View view) {
            ivClose = view.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);
            edt_shop = view.findViewById(R.id.edt_dial_shop_name);
            edt_dial_gstin = view.findViewById(R.id.edt_dial_gstin);
            edt_email = view.findViewById(R.id.edt_dial_email);
            edt_mob = view.findViewById(R.id.edt_dial_mobile);
            edt_address = view.findViewById(R.id.edt_dial_address);
            dbHelper_dial = DbHelper.getInstance(getContext());
            settingsActivity = (SettingsActivity) getActivity();

            Bundle bundle = getArguments();
            // With no arguments the fields stay blank and id_dial stays null.
            if (bundle != null) {

                String shop = bundle.getString("shop", null);
                String mob = bundle.getString("mob", null);
                String email = bundle.getString("email", null);
                String address = bundle.getString("address", null);
                String gstin = bundle.getString("gstin", null);
                id_dial = bundle.getString("id", null);
                act_status = bundle.getString("status", null);

                edt_shop.setText(shop);
                edt_address.setText(address);
                edt_mob.setText(mob);
                edt_dial_gstin.setText(gstin);
                edt_email.setText(email);
            }

            btnSave = view.findViewById(R.id.btn_save);
            btn_delete = view.findViewById(R.id.btn_delete);
            btnSave.setOnClickListener(this);
            btn_delete.setOnClickListener(this);

        }


        /**
         * Checks shop, mobile, email and address in that order, flags only the first one
         * Utils.isEmpty reports, and moves focus to it. GSTIN is optional.
         */
        private boolean checkValidation() {
            if (Utils.isEmpty(edt_shop)) {
                edt_shop.requestFocus();
                edt_shop.setError("IMEI Can't be Empty!");
                return false;

            }
            if (Utils.isEmpty(edt_mob)) {
                edt_mob.requestFocus();
                edt_mob.setError("Mobile Name can't be empty!");
                return false;

            }
            if (Utils.isEmpty(edt_email)) {
                edt_email.requestFocus();
                edt_email.setError("Date can't be empty!");
                return false;

            }
            if (Utils.isEmpty(edt_address)) {
                edt_address.requestFocus();
                edt_address.setError("Price can't be empty!");
                return false;

            }
            return true;
        }

    }


    /**
     * Adds a new detail to user_table. It enforces the size limit in onClick and reloads the activity's
     * list after each save.
     */
    public static class AddUserDetailsDialogShop extends DialogFragment implements View.OnClickListener {
        protected ImageView ivClose;
        protected TextInputEditText edt_shop, edt_gstin;
        protected TextInputEditText edt_mob;
        protected TextInputEditText edt_email;
        protected TextInputEditText edt_address;
        protected Button btnSave;
        DbHelper dbHelper;
        SettingsActivity settingsActivity;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Light_Dialog;
            setStyle(style, theme);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * Holds the inflated layout that onCreateView returns.
         */
        View rootView;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            getDialog().setCanceledOnTouchOutside(false);

            rootView = inflater.inflate(R.layout.add_users_dialog_layout_shop, container, false);
            // Set before initView, so the DbHelper is ready before any button can be clicked.
            dbHelper = DbHelper.getInstance(getContext());
            initView(rootView);
            return rootView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_close) {
                dismiss();
            } else if (v.getId() == R.id.btn_save_shop) {
                String s_name = edt_shop.getText().toString();
                String s_email = edt_email.getText().toString();
                String s_mob = edt_mob.getText().toString();
                String s_addrs = edt_address.getText().toString();
                if (TextUtils.isEmpty(s_name)) {
                    edt_shop.setError("Enter Shop Name");
                    edt_shop.requestFocus();
                } else if (TextUtils.isEmpty(s_email)) {
                    edt_email.setError("Enter Email");
                    edt_email.requestFocus();
                } else if (TextUtils.isEmpty(s_mob)) {
                    edt_mob.setError("Enter Mobile Number");
                    edt_mob.requestFocus();
                } else if (TextUtils.isEmpty(s_addrs)) {
                    edt_address.setError("Enter Address");
                } else {
                    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                    // queryNumEntries counts every row of user_table. Six or more rows (count > 5)
                    // trigger the confirmation; otherwise the entry is inserted at once.
                    long count = DatabaseUtils.queryNumEntries(sqLiteDatabase,
                            "user_table");
                    if (count > 5) {
                        // Saving a new detail when the list is full drops the oldest one
                        new AlertDialog.Builder(settingsActivity)
                                .setTitle("Only seven shop details are allowed.")
                                .setMessage("Do you want to delete the last detail and save this detail?")
                                .setPositiveButton("Yes", (dialog, which) -> {
                                    // Yes inserts the new row as "inactive" before deleting
                                    // anything, so the table briefly holds count + 1 rows.
                                    // Example: count 6 gives 7 rows, and the delete below brings
                                    // it back to 6.
                                    dbHelper.addInformation(s_name, s_email, s_addrs, s_mob, edt_gstin.getText().toString().trim().isEmpty() ? "" : edt_gstin.getText().toString().trim(), sqLiteDatabase, "inactive");
                                    Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
                                    edt_address.getText().clear();
                                    edt_mob.getText().clear();
                                    edt_email.getText().clear();
                                    edt_email.getText().clear();
                                    edt_shop.getText().clear();
                                    dismiss();
                                    // fn_address appends to arrayList, so it is cleared first to
                                    // avoid duplicate rows.
                                    settingsActivity.arrayList.clear();
                                    settingsActivity.fn_address();

                                    // Queried after the insert; the row deleted is whichever one
                                    // getInformation returns first, so it depends on that query's
                                    // order.
                                    SQLiteDatabase sqLiteDatabase3 = dbHelper.getReadableDatabase();
                                    Cursor cursor_del = dbHelper.getInformation(sqLiteDatabase3);
                                    if (cursor_del.moveToFirst()) {
                                        int index = cursor_del.getColumnIndex("id");
                                        int userId = cursor_del.getInt(index);
                                        // The delete uses the writable sqLiteDatabase from the
                                        // enclosing scope. userId is turned into a string to match
                                        // the string ids read by fn_address, for example 4 becomes
                                        // "4".
                                        dbHelper.deleteFirstRow(sqLiteDatabase, String.valueOf(userId));
                                        // The list was just rebuilt by fn_address and still holds
                                        // the deleted row, so it is removed here and the new
                                        // adapter is notified.
                                        for (int i = 0; i < settingsActivity.arrayList.size(); i++) {
                                            if (settingsActivity.arrayList.get(i).getId().equals(String.valueOf(userId))) {
                                                settingsActivity.arrayList.remove(i);
                                                settingsActivity.adapterSettingsAddrs.notifyItemRemoved(i);
                                                settingsActivity.adapterSettingsAddrs.notifyItemRangeChanged(i, settingsActivity.arrayList.size());
                                                break;
                                            }
                                        }
                                    }
                                    cursor_del.close();
                                }).setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
                    } else {
                        // Only the very first entry (count 0) is stored as "active", so the
                        // adapter's initial check lands on it; later entries start as "inactive".
                        String status = count < 1 ? "active" : "inactive";
                        dbHelper.addInformation(s_name, s_email, s_addrs, s_mob, edt_gstin.getText().toString().trim().isEmpty() ? "" : edt_gstin.getText().toString().trim(), sqLiteDatabase, status);
                        Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
                        edt_address.getText().clear();
                        edt_mob.getText().clear();
                        edt_email.getText().clear();
                        edt_email.getText().clear();
                        edt_shop.getText().clear();
                        dismiss();
                        // Reloading replaces the adapter, which also clears any selection made by
                        // tapping.
                        settingsActivity.arrayList.clear();
                        settingsActivity.fn_address();
                    }

                }
            }
        }

        /**
         * Also takes the hosting activity through a cast, so this dialog works only when
         * SettingsActivity hosts it.
         */
        private void initView(View view) {
            ivClose = view.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);
            edt_shop = view.findViewById(R.id.edt_shop_name);
            edt_email = view.findViewById(R.id.edt_email);
            edt_address = view.findViewById(R.id.edt_address);
            edt_mob = view.findViewById(R.id.edt_mobile);
            edt_gstin = view.findViewById(R.id.edt_gstin);
            settingsActivity = (SettingsActivity) getActivity();
            btnSave = view.findViewById(R.id.btn_save_shop);
            btnSave.setOnClickListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the toolbar's back arrow set up in onCreate; it finishes the activity,
        // and all other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one message through the Gmail API on a background thread with the given credential.
     * doInBackground catches every exception, stores it in mLastError and cancels the task.
     * onPostExecute then receives the message id, or onCancelled turns the error into a Play
     * Services dialog, an authorization request or a message. As an inner class, it calls the
     * activity's methods directly.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, String> {
        private Gmail mService = null;
        private Exception mLastError = null;
        private SettingsActivity activity;

        MakeRequestTask(SettingsActivity activity, GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The Gmail client runs over Android's HTTP transport with Jackson JSON, and the
            // credential supplies the OAuth token for each request.
            mService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getResources().getString(R.string.app_name))
                    .build();
            // The activity reference is used only by createEmail, to read fileName.
            this.activity = activity;
        }

        /**
         * Background task to call Gmail API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which is
                // how the stored error reaches the UI thread.
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Sends a test email from the selected account.
         *
         * @return id of the sent message, or an empty string if the email could not be built.
         * @throws IOException
         */
        private String getDataFromApi() throws IOException {
            // "me" tells the Gmail API to act for the authenticated account. The From address is
            // the account name that onActivityResult saved.
            String user = "me";
            String userID = null;
            String from = SharedPrefManager.getInstance(getApplicationContext()).getAddOrSell(SharedPrefManager.PREF_ACCOUNT_NAME);
            String to = "owner@mail.example";
            String subject = "test";
            String body = "hieeeeeeeeeee";
            try {
                MimeMessage mimeMessage = createEmail(to, from, subject, body);
                userID = sendMessage(mService, user, mimeMessage);
            } catch (MessagingException e) {
                e.printStackTrace();
                userID = "";
            }
            return userID;
        }

        private String sendMessage(Gmail service,
                                   String userId,
                                   MimeMessage email)
                throws MessagingException, IOException {
            Message message = createMessageWithEmail(email);
            // execute blocks until the API replies, so this call must stay off the main thread.
            message = service.users().messages().send(userId, message).execute();

            System.out.println("Message id: " + message.getId());
            System.out.println(message.toPrettyString());
            return message.getId();
        }

        private MimeMessage createEmail(String to,
                                        String from,
                                        String subject,
                                        String bodyText)
                throws MessagingException {
            Properties props = new Properties();
            // The session with empty properties is used only to build the MIME structure; delivery
            // goes through the Gmail API call in sendMessage.
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage email = new MimeMessage(session);
            InternetAddress tAddress = new InternetAddress(to);

            email.setFrom(new InternetAddress(from));
            email.addRecipient(javax.mail.Message.RecipientType.TO, tAddress);
            email.setSubject(subject);

            // The text part is always added first, and the attachment, if any, follows it in the
            // same multipart.
            Multipart multipart = new MimeMultipart();
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setText(bodyText);
            multipart.addBodyPart(mimeBodyPart);

            // An empty fileName adds no attachment. Otherwise the full path is used both as the
            // data source and as the attachment's file name.
            if (!activity.fileName.equals("")) {
                MimeBodyPart attachPart = new MimeBodyPart();
                String attFile = activity.fileName;
                FileDataSource source = new FileDataSource(attFile);
                attachPart.setDataHandler(new DataHandler(source));
                attachPart.setFileName(attFile);
                multipart.addBodyPart(attachPart);
            }

            email.setContent(multipart);
            return email;
        }

        private Message createMessageWithEmail(MimeMessage email)
                throws MessagingException, IOException {
            // The Gmail raw field takes the complete serialized message, encoded as URL-safe
            // base64 without chunking.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            email.writeTo(byteArrayOutputStream);
            String encodedEmail = Base64.encodeBase64URLSafeString(byteArrayOutputStream.toByteArray());
            Message message = new Message();
            message.setRaw(encodedEmail);
            return message;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts. The progress dialog is
            // hidden in both onPostExecute and onCancelled, so it closes on every outcome.
            Utils.showProgressDialog(SettingsActivity.this);
        }

        @Override
        protected void onPostExecute(String output) {
            Utils.hideProgressDialog();
            // null and "" both count as no result; any other value is the sent message's id and is
            // shown as-is.
            if (output == null || output.length() == 0) {
                Utils.customMessage(SettingsActivity.this, "No results returned.");
            } else {
                Utils.customMessage(SettingsActivity.this, output);
            }
        }

        @Override
        protected void onCancelled() {
            Utils.hideProgressDialog();
            if (mLastError != null) {
                // A Play Services problem opens the error dialog, whose result returns to
                // onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // A missing authorization opens the consent screen; an OK result under
                    // REQUEST_AUTHORIZATION runs getResultsFromApi again.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            SettingsActivity.REQUEST_AUTHORIZATION);
                } else {
                    Utils.customMessage(SettingsActivity.this, "The following error occurred:\n"
                            + mLastError);
                    Log.v("Error", "" + mLastError);
                }
            } else {
                // A null mLastError means the task was cancelled without an exception from
                // doInBackground.
                Utils.customMessage(SettingsActivity.this, "Request Cancelled.");
            }
        }
    }
}
