/*
 * First-run profile form that collects name, phone, email, shop name and city, checks them, stores
 * them with DbHelper.inserNav and moves on to MainActivity. When getNav already returns a row,
 * onCreate forwards straight to MainActivity and finishes, so the form only appears until a
 * profile exists. The stored row is the one that the payment upload and the backup job later read
 * through getNav.
 */
package com.solletor.mobileshop;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class HeaderDetailsActivity extends AppCompatActivity implements View.OnClickListener{

    protected TextInputEditText edt_email,edt_mob,edt_name,edt_shop_name,edt_header_city;
    DbHelper dbHelper;
    String emailPattern="[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_header_details);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Digital Mobile Shop");
        // Must run after setTitle, because the title view is found by searching for the title
        // text.
        centerToolbarTitle(toolbar);

        dbHelper=DbHelper.getInstance(getApplicationContext());
        SQLiteDatabase sqLiteDatabaseNav=dbHelper.getReadableDatabase();
        Cursor cursor_nav=dbHelper.getNav(sqLiteDatabaseNav);
        // finish() does not end onCreate early; the rest of the method still runs before the
        // activity closes.
        if(cursor_nav.moveToFirst()){
            startActivity(new Intent(HeaderDetailsActivity.this,MainActivity.class));
            finish();
        }
        cursor_nav.close();

        edt_email=(TextInputEditText)findViewById(R.id.edt_header_email);
        edt_mob=(TextInputEditText)findViewById(R.id.edt_header_number);
        edt_name=(TextInputEditText)findViewById(R.id.edt_header_naem);
        edt_shop_name=(TextInputEditText)findViewById(R.id.edt_header_shop);
        edt_header_city = (TextInputEditText)findViewById(R.id.edt_header_city);

        findViewById(R.id.btn_header_submit).setOnClickListener(this);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_header_submit:
                String email=edt_email.getText().toString().trim();
                String mobile=edt_mob.getText().toString().trim();
                String name=edt_name.getText().toString().trim();
                String shopName=edt_shop_name.getText().toString().trim();
                String city = edt_header_city.getText().toString().trim();
                // Checks run in field order and stop at the first failure, which gets the error
                // and the focus; for example, an empty name together with a bad email only flags
                // the name.
                if(TextUtils.isEmpty(name)){
                    edt_name.setError("Enter name");
                    edt_name.requestFocus();
                }
                else if(!validCellPhone(mobile)){
                    edt_mob.setError("Enter valid number");
                    edt_mob.requestFocus();
                }
                else if(!isValidEmail(email)){
                    edt_email.setError("Enter valid email");
                    edt_email.requestFocus();
                }
                else if(TextUtils.isEmpty(shopName)){
                    edt_shop_name.setError("Enter shop name");
                    edt_shop_name.requestFocus();
                }
                else if (TextUtils.isEmpty(city)){
                    edt_header_city.setError("Enter City");
                    edt_header_city.requestFocus();
                }
                else {
                    SQLiteDatabase sqLiteDatabase=dbHelper.getWritableDatabase();
                    // The arguments go in the order name, email, shop name, mobile, city, which
                    // differs from the order of the checks above.
                    dbHelper.inserNav(name,email,shopName,mobile, city, sqLiteDatabase);
                    startActivity(new Intent(HeaderDetailsActivity.this,MainActivity.class));
                    // Finishing removes the form from the back stack, so pressing Back in
                    // MainActivity leaves the app.
                    finish();
                }
                break;
        }
    }

    public boolean validCellPhone(String number)
    {
        // matches() tests the whole string against Patterns.PHONE, which allows spaces, dashes,
        // dots, parentheses and a leading plus; the final group needs at least three characters,
        // so "12" fails and "123" passes.
        return android.util.Patterns.PHONE.matcher(number).matches();
    }
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Toolbar exposes no title view, so this searches its children for a view whose text equals
     * the title. If none is found, nothing changes.
     */
    private void centerToolbarTitle(@NonNull final Toolbar toolbar) {
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            final TextView titleTextView = (TextView) outViews.get(0);
            titleTextView.setGravity(Gravity.CENTER);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
            // Gravity alone would not centre a view that only wraps its text, so the view is
            // widened to the full bar first.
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
