/*
 * Shows the stored user profile (name, email, shop name, number) read from the first row that
 * DbHelper.getNav returns. The edit icon opens a nested dialog pre-filled through fragment
 * arguments. Saving validates the fields, updates that row by its id, reloads the activity's
 * views, sends a local "custom_profile_broadcast" and shows a toast. If there is no profile row,
 * the activity finishes with a message.
 */
package com.solletor.mobileshop;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity {
    TextView text_email, text_mob, text_name, text_shop;
    ImageView tool_iv_edit;
    /**
     * Filled by profile_data and handed to the edit dialog as arguments; they stay null until a
     * row has been read.
     */
    String name, email, user_number, id, shop_name;


    DbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null, because the toolbar was installed as the action bar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("My Profile"); // for set actionbar title
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        text_email = (TextView) findViewById(R.id.profile_email);
        text_mob = (TextView) findViewById(R.id.profile_numb);
        text_name = (TextView) findViewById(R.id.profile_name);
        text_shop = (TextView) findViewById(R.id.profile_shop_name);
        // Forwards the click to the private onClick below.
        findViewById(R.id.tool_iv_edit).setOnClickListener(view -> onClick(view));

        // Must run after the title is set, because it finds the title view by searching for its
        // current text.
        centerToolbarTitle(toolbar);
        dbHelper = DbHelper.getInstance(getApplicationContext());
        profile_data();

    }

    /**
     * Only the edit icon is handled. The dialog gets the values from the last profile_data call.
     */
    private void onClick(View v) {

        if (v.getId() == R.id.tool_iv_edit) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            DialogFragment dialogFragment = new AddUserDetailsDialogProfile();

            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("shop_name", shop_name);
            bundle.putString("email", email);
            bundle.putString("number", user_number);
            bundle.putString("id", id);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fragmentTransaction, "add");
        }
    }

    private void profile_data() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the first row of the returned cursor is used.
        Cursor cursor = dbHelper.getNav(db);

        if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 for a missing column, and getString would then throw.
            name = cursor.getString(cursor.getColumnIndex("user_name"));
            email = cursor.getString(cursor.getColumnIndex("user_email"));
            shop_name = cursor.getString(cursor.getColumnIndex("shop_name"));
            user_number = cursor.getString(cursor.getColumnIndex("user_number"));
            id = cursor.getString(cursor.getColumnIndex("id"));
            text_shop.setText(shop_name);
            text_name.setText(name);
            text_mob.setText(user_number);
            text_email.setText(email);
        } else {
            // finish does not end this method. With no row, name stays null, so the logo step
            // below is skipped and the cursor is still closed.
            finish();
            Utils.customMessage(ProfileActivity.this, "Set Account first");
        }

        // Logo shows the first letter of the name, when there is one
        if (name != null && !name.isEmpty()) {
            TextView tv = (TextView) findViewById(R.id.text_profile_logo);
            tv.setText(name.substring(0, 1).toUpperCase());
        }
        cursor.close();

    }

    /**
     * Declared as a static nested class with a public no-argument constructor so the framework can
     * recreate it. The cast in initView means it must be hosted by a ProfileActivity.
     */
    public static class AddUserDetailsDialogProfile extends DialogFragment implements View.OnClickListener {
        protected ImageView ivClose;
        protected TextInputEditText edt_dial_number, edt_dial_name, edt_dial_email, edt_dial_shop;
        protected Button btnSave;
        String row_id;
        DbHelper dbHelper;
        ProfileActivity profileActivity;


        public AddUserDetailsDialogProfile() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shows the dialog without a title bar, using the Holo light dialog theme.
            int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Light_Dialog;
            setStyle(style, theme);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            // Touches outside the dialog do not dismiss it, so it closes only through the close
            // icon or a successful save.
            getDialog().setCanceledOnTouchOutside(false);
            View view = inflater.inflate(R.layout.add_users_dialog_layout_profile, container, false);
            dbHelper = DbHelper.getInstance(getContext());
            initView(view);

            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_close) {
                dismiss();
            } else if (v.getId() == R.id.btn_save) {
                if (checkValidation()) {

                    // Number and email are trimmed; shop name and name are stored exactly as
                    // typed.
                    String number = edt_dial_number.getText().toString().trim();
                    String email = edt_dial_email.getText().toString().trim();
                    String shop_name = edt_dial_shop.getText().toString();
                    String name = edt_dial_name.getText().toString();


                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Updates the row whose id came in through the arguments. Only a positive
                    // result counts as success; otherwise the dialog stays open and shows nothing.
                    long l = dbHelper.updateNav(name, email, shop_name, number, db, row_id);

                    if (l > 0) {
                        // Refreshes the activity's text views and cached fields before dismissing,
                        // so reopening the dialog shows the new values; the broadcast then tells
                        // any listening screens that the profile changed.
                        profileActivity.profile_data();
                        dismiss();
                        // Create intent
                        Intent intent = new Intent("custom_profile_broadcast");
                        // Broadcast the intent
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);


                        Toast.makeText(profileActivity, "Successfully Updated", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        private void initView(View view) {
            ivClose = (ImageView) view.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);

            edt_dial_number = (TextInputEditText) view.findViewById(R.id.edt_number);

            edt_dial_name = (TextInputEditText) view.findViewById(R.id.edt_name);
            edt_dial_email = (TextInputEditText) view.findViewById(R.id.edt_email);
            edt_dial_shop = (TextInputEditText) view.findViewById(R.id.edt_shop);

            // Throws a ClassCastException if the dialog is shown from any other activity.
            profileActivity = (ProfileActivity) getActivity();

            btnSave = (Button) view.findViewById(R.id.btn_save);
            btnSave.setOnClickListener(this);

            // A missing key becomes an empty string, so row_id is "" when no id was passed.
            Bundle bundle = getArguments();
            if (bundle != null) {
                row_id = bundle.getString("id", "");
                String name = bundle.getString("name", "");
                String shop = bundle.getString("shop_name", "");
                String number = bundle.getString("number", "");
                String email = bundle.getString("email", "");

                edt_dial_shop.setText(shop);
                edt_dial_email.setText(email);
                edt_dial_name.setText(name);
                edt_dial_number.setText(number);

            }
        }

        /**
         * consist of validation rules for details field
         */
        private boolean checkValidation() {

            // Fields are checked in order and only the first empty one is flagged; for example, an
            // empty name and an empty number mark only the name.
            if (Utils.isEmpty(edt_dial_name)) {
                edt_dial_name.requestFocus();
                edt_dial_name.setError("Name Can't be Empty!");
                return false;
            } else if (Utils.isEmpty(edt_dial_number)) {
                edt_dial_number.requestFocus();
                edt_dial_number.setError("Mobile Number can't be empty!");
                return false;
            } else if (Utils.isEmpty(edt_dial_email)) {
                edt_dial_email.requestFocus();
                edt_dial_email.setError("Email can't be empty!");
                return false;
            } else if (Utils.isEmpty(edt_dial_shop)) {
                edt_dial_shop.requestFocus();
                edt_dial_shop.setError("Shop Name can't be empty!");
                return false;
            }
            return true;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home id is the toolbar's back arrow, which closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finds the toolbar's title view by its text, makes it full width and centers its text. If
     * nothing matches, the toolbar is left alone.
     */
    static void centerToolbarTitle(@NonNull final Toolbar toolbar) {
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        // Finds views whose text contains the title, ignoring case; the first match is taken to be
        // the title view.
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            final TextView titleTextView = (TextView) outViews.get(0);
            titleTextView.setGravity(Gravity.CENTER);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            toolbar.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.freeMemory();
    }
}
