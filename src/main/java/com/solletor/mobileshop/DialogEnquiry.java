/*
 * Collects an enquiry message, prefilled with the shop's details from the settings table, and
 * hands it to one of two senders. The SMS button checks a preference and the selected phone
 * numbers, then dismisses the dialog and opens an SMS app. The mail button checks the signed-in
 * account, a preference, the selected emails and connectivity, then dismisses the dialog and
 * builds a recipient string on an io thread. The mail itself is sent by the activity's
 * MakeRequestTask. The subscription is held in the activity's disposable, so it outlives this
 * dialog.
 */
package com.solletor.mobileshop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for writing an enquiry and sending it by SMS or Gmail to the contacts selected in the
 * host's listEnquiry. It reads the database, the selection, the login and the disposable container
 * from the EnquiryActivity passed to the constructor, or from its host when the framework recreates
 * it.
 */
@SuppressLint("ValidFragment")
public class DialogEnquiry extends DialogFragment {
    EditText edt_messages;
    ProgressBar progressBar;
    EnquiryActivity activity;

    /**
     * Keeps a direct reference to the host. The ValidFragment lint is suppressed because of this
     * constructor, and the field it sets is not restored when the framework recreates the
     * fragment; onCreate covers that case.
     */
    public DialogEnquiry(EnquiryActivity activity) {
        this.activity = activity;
    }

    /**
     * Used by the framework when it recreates the dialog; activity stays null until onCreate fills
     * it.
     */
    public DialogEnquiry() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated instances take the host instead, so the host must be an EnquiryActivity or
        // this cast throws.
        if (activity == null) activity = (EnquiryActivity) getActivity();
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A tap outside no longer closes the dialog, so a typed message is dropped only through
        // the close icon or back.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.send_enquiry_dialog, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        edt_messages = view.findViewById(R.id.edt_message);
        progressBar = view.findViewById(R.id.progressBar);
        // Only the first settings row is read; with no rows the message box starts empty.
        Cursor c = activity.dbHelper.getSettingsStatus(activity.database_read);
        if (c.moveToFirst()) {
            String shop_address = c.getString(c.getColumnIndex("address"));
            String contact = c.getString(c.getColumnIndex("mobile"));
            String email = c.getString(c.getColumnIndex("email"));
            String shop_name = c.getString(c.getColumnIndex("shop_name"));
            String gstin = c.getString(c.getColumnIndex("gstin"));
            // The shop details follow two line breaks, leaving the first lines free for the
            // message; an empty gstin adds nothing after the last line break.
            String data = "\n\n" + shop_name + "\n" + shop_address + "\n" + contact + "\n" + email + "\n" + (gstin.isEmpty() ? "" : gstin);
            edt_messages.setText(data);
        }
        c.close();

        view.findViewById(R.id.btn_send_msg).setOnClickListener(view1 -> {
            // Whitespace-only text counts as empty and puts an error on the field instead of
            // sending.
            if (!edt_messages.getText().toString().trim().isEmpty()) {
                sendAddOnMobile();
            } else {
                edt_messages.setError("Enter message");
            }
        });

        view.findViewById(R.id.btn_send_mail).setOnClickListener(view1 -> {
            if (!edt_messages.getText().toString().trim().isEmpty()) {
                sendAdOnEmail();
            } else {
                edt_messages.setError("Enter message");
            }
        });

        view.findViewById(R.id.iv_close).setOnClickListener(view1 -> dismiss());
    }

    private void sendSms() {
        // The number list's bracketed toString becomes the recipient part of the URI: for example
        // "[111, 222]" loses its brackets and its comma turns into a semicolon, giving "smsto:111;
        // 222".
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + activity.listEnquiry.getListNumbers()
                        .toString().replaceAll("\\[", "").replaceAll("\\]", "")
                        .replaceAll(",", ";")));
        // sms_body carries the whole text, shop details included.
        i.putExtra("sms_body", edt_messages.getText().toString());
        // With no app that handles smsto, the start throws and a message is shown instead.
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException exception) {
            Utils.customMessage(activity, "Sms App not found");
        }
    }

    private void sendMail() {
        // The subscription joins the activity's disposable, so it is cleared with the activity
        // rather than with this already dismissed dialog.
        activity.disposable.add(Observable.fromCallable(() -> {
            List<EmailModel> listRecipient = new ArrayList<>();
            for (String s : activity.listEnquiry.getListEmail()) {
                listRecipient.add(new EmailModel(s));
            }
            // Removing the brackets leaves the elements' toString values separated by ", ", the
            // comma-separated form that InternetAddress.parse splits in createEmail.
            return listRecipient.toString().replaceAll("\\[", "").replaceAll("\\]", "");
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String recipient) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // A missing key gives an empty subject.
                        String subject = sharedPreferences.getString("key_subject", "");

                        if (subject.isEmpty()) {
                            subject = "";
                        }

                        // A fresh task is built for each send because an AsyncTask instance can be
                        // executed only once; sendAdOnEmail has already returned when login_email
                        // is null, so makeRequestTask is always set here.
                        if (activity.login_email != null) {
                            activity.makeReqObj();
                        }

                        // The argument order recipient, subject, body matches strings[0],
                        // strings[1] and strings[2] in doInBackground.
                        activity.makeRequestTask.execute(recipient, subject, edt_messages.getText().toString());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private void sendAddOnMobile() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The preference counts as enabled when it has never been set.
        boolean show = sharedPreferences.getBoolean("key_pref_mobile", true);
        if (!show) {
            Utils.customMessage(activity, "Please enable mobile from settings");
            return;
        }

        if (!activity.listEnquiry.getListNumbers().isEmpty()) {
            // The dialog closes before the SMS app starts; sendSms still reads the text from
            // edt_messages afterwards.
            dismiss();
            sendSms();
        } else {
            Utils.customMessage(activity, "Select at least one contact");
        }
    }

    private void sendAdOnEmail() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        boolean show = sharedPreferences.getBoolean("key_pref_email", true);
        // Checks run in a fixed order: account, then email preference, then selected contacts,
        // then connectivity. The first one that fails shows its message and nothing is sent.
        if (activity.login_email == null) {
            Utils.customMessage(activity, "Please select your account from settings");
            return;
        }

        if (!show) {
            Utils.customMessage(activity, "Please enable email from settings");
            return;
        }

        if (!activity.listEnquiry.getListEmail().isEmpty()) {
            if (Utils.isOnline(activity)) {
                dismiss();
                sendMail();
            } else {
                Utils.customMessage(getActivity(), "Internet connection is required to send email");
            }
        } else {
            Utils.customMessage(activity, "Select at least one contact");
        }
    }
}
