/*
 * Lets the user write one message and send it to the contacts selected in the billing activity's
 * cart, either as a text message through an external SMS app or as email through the activity's
 * request task. The message box is pre-filled from the first row of the shop settings table. Both
 * send buttons first check that the message is not blank, then the matching preference switch,
 * then that the cart holds at least one recipient, and only then close the dialog and hand the
 * message off. Email also needs a login email on the activity and a network connection, and its
 * recipient string is built on an io thread with the result delivered on the main thread.
 */
package com.solletor.mobileshop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * The constructor the app calls takes the CustomerBillActivity whose cart, disposable and request
 * task this dialog uses, so the lint check for fragment constructors is suppressed; the framework
 * recreates the dialog through the empty one.
 */
@SuppressLint("ValidFragment")
public class AddUserDetailsDialogMessage extends DialogFragment implements View.OnClickListener {

    protected ImageView ivClose;
    protected Button btnSms;
    protected TextInputEditText edt_message;
    /**
     * Set by the one-argument constructor, or taken from the host in onCreate when the framework
     * used the empty one; every send path reads the cart, disposable, login email and request task
     * from it.
     */
    CustomerBillActivity activity;
    /**
     * Filled by initView from the settings row; they stay null when the settings table has no row.
     */
    String shop_name, shop_address, email, mobile_num;
    protected Button btnMail;


    public AddUserDetailsDialogMessage(CustomerBillActivity activity) {
        this.activity = activity;

    }

    /**
     * Used when the framework recreates the fragment; the activity is then resolved in onCreate.
     */
    public AddUserDetailsDialogMessage() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a CustomerBillActivity; any other host throws
        // ClassCastException here.
        if (activity == null) activity = (CustomerBillActivity) getActivity();

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Touching outside does not close the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.add_users_dialog_layout_message, container, false);

        initView(rootView);

        return rootView;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {

            dismiss();

        } else if (v.getId() == R.id.btn_send_msg) {
            // A message of only whitespace counts as empty, so it sets an error on the field and
            // nothing is sent.
            if (!TextUtils.isEmpty(edt_message.getText().toString().trim())) {
                sendAddOnMobile();

            } else {
                edt_message.setError("Enter Message");
                edt_message.requestFocus();
            }

        } else {
            if (v.getId() == R.id.btn_send_mail) {
                if (!TextUtils.isEmpty(edt_message.getText().toString().trim())) {

                    sendAdOnEmail();

                } else {
                    edt_message.setError("Enter Message");
                    edt_message.requestFocus();

                }
            }
        }
    }

    private void sendSms() {
        // The cart's numbers become an smsto recipient list through their toString form: brackets
        // are dropped and commas become semicolons, so a toString of [111, 222] gives smsto:111;
        // 222, with the space kept.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                + activity.cart.contents_number().toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(",", ";")));
        intent.putExtra("sms_body", edt_message.getText().toString());
        // If no app handles ACTION_SENDTO, the user sees a message instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.customMessage(activity, "Sms App not found");
        }
    }

    private void sendMail() {
        activity.disposable.add(Observable.fromCallable(() -> {
            ArrayList<EmailModel> list = new ArrayList<>();
            // Each cart email is wrapped in an EmailModel, and the list's toString with its
            // brackets removed becomes one recipient string, whose exact form depends on
            // EmailModel.toString.
            for (String s : activity.cart.contents_email()) {
                list.add(new EmailModel(s));
            }
            return list.toString().replaceAll("\\[", "").replaceAll("\\]", "");
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

                        // The subject comes from the key_subject preference and is empty when that
                        // was never set.
                        String subject = sp.getString("key_subject", "");

                        if(subject.isEmpty()) subject="";

                        // makeReqObj runs only when a login email is set, before the request task
                        // starts.
                        if(activity.login_email!=null) activity.makeReqObj();

                        // The task receives its arguments in this order: recipient string,
                        // subject, message text.
                        activity.makeRequestTask.execute(s,subject,""+edt_message.getText().toString());

                    }


                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }


                })

        );
    }

    /**
     * Joins the recipients the same way as sendMail and passes them to SendMail; any exception
     * from building or starting it is printed and swallowed.
     */
    private void sendEmail(ArrayList<EmailModel> email_list, String subject, String edt_message_msg, String my_sender_email, String password) {


        try {
            new SendMail(getContext(), email_list.toString().replaceAll("\\[", "").replaceAll("\\]", "")
                    , subject, edt_message_msg, my_sender_email, password).execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    private void initView(View rootView) {
        ivClose = (ImageView) rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        edt_message = rootView.findViewById(R.id.edt_message);
        btnSms = (Button) rootView.findViewById(R.id.btn_send_msg);
        btnMail = (Button) rootView.findViewById(R.id.btn_send_mail);

        btnSms.setOnClickListener(this);
        btnMail.setOnClickListener(this);


        // Only the first settings row is read, and the cursor is closed whether or not a row
        // exists.
        DbHelper dbHelper = DbHelper.getInstance(getContext());
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = dbHelper.getSettingsStatus(database);
        // With no settings row the message is left empty for the user to type.
        if (cursor.moveToFirst()) {
            shop_address = cursor.getString(cursor.getColumnIndex("address"));
            mobile_num = cursor.getString(cursor.getColumnIndex("mobile"));
            email = cursor.getString(cursor.getColumnIndex("email"));
            shop_name = cursor.getString(cursor.getColumnIndex("shop_name"));

            // Pre-fill the message with the shop's signature
            edt_message.setText("\n\n" + shop_name + "\n" + shop_address + "\n" + mobile_num + "\n" + email);
        }

        cursor.close();

    }

    private void sendAddOnMobile() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The mobile switch counts as enabled when it was never set.
        boolean status_mob = sp.getBoolean("key_pref_mobile", true);

        if (!status_mob) {

            Utils.customMessage(activity, "Please enable mobile from settings");

        } else {
            if (!activity.cart.contents_number().isEmpty()) {
                // The dialog is dismissed before the SMS app is launched.
                dismiss();
                sendSms();

            } else {
                Utils.customMessage(activity, "Select at least one contact");
            }
        }


    }


    private void sendAdOnEmail() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The email switch also counts as enabled when it was never set.
        boolean status_email = sp.getBoolean("key_pref_email", true);


        // Checks run in this order: login email, email switch, at least one cart email, then
        // connectivity; the first check that fails shows its message and leaves the dialog open.
        if (activity.login_email == null) {

            Utils.customMessage(activity,"Please select your account from settings");

        } else {
            if (!status_email) {
                Utils.customMessage(activity, "Please enable email from settings");
            } else {
                if (!activity.cart.contents_email().isEmpty()) {

                    if(Utils.isOnline(activity)) {

                        dismiss();
                        sendMail();
                    }else {
                        Utils.customMessage(getActivity(),"Internet connection is required to send email");
                    }



                } else {

                    Utils.customMessage(activity, "Select at least one contact");
                }
            }
        }
    }
}
