/*
 * Collects an email and a password with confirmation in a title-less dialog, checks them, stores
 * both through SharedPrefManager under its EMAIL and PASSWORD keys, then sends the local broadcast
 * custom_email_broadcast and closes. The stores come before the broadcast, so any receiver
 * registered for that action can read the saved values. The fields and click listeners are bound
 * in initView, which onCreateView calls.
 */
package com.solletor.mobileshop;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class AddUserDetailsDialogEmailAuth extends DialogFragment implements View.OnClickListener {
    protected TextInputEditText edt_email, edt_pass, edt_confirm_pass;
    protected Button btnSave;
    protected View rootView;
    protected ImageView ivClose;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to happen before the dialog's content is set, and the dialog that
        // super.onCreateDialog returns has no content yet.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background lets the inflated layout's own background show; the
        // soft keyboard is kept hidden when the dialog opens.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_users_dialog_layout_email_auth, container, false);
        initView(view);

        return view;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.iv_close) {
            this.dismiss();
        } else if (view.getId() == R.id.btn_add_login) {

            String email = edt_email.getText().toString().trim();
            String pass = edt_pass.getText().toString().trim();
            String confirmPass = edt_confirm_pass.getText().toString().trim();

            // The checks run in order, and the first failure marks its field and returns, so
            // nothing is stored or broadcast.
            if(TextUtils.isEmpty(email)){
                edt_email.setError("Enter email");
                edt_email.requestFocus();
                return;
            }
            if(TextUtils.isEmpty(pass)){
                edt_pass.setError("Enter password");
                edt_pass.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(confirmPass)){
                edt_confirm_pass.setError("Confirm password");
                edt_confirm_pass.requestFocus();
                return;
            }
            // Both values are trimmed before they are compared, so "abc " matches "abc". On a
            // mismatch the error goes on the password field and only the confirmation is cleared.
            if (!pass.equals(confirmPass)){
                edt_pass.setError("Password are not matching");
                edt_pass.requestFocus();
                edt_confirm_pass.getText().clear();
                return;
            }

            // The trimmed password, not the raw text, is what gets stored.
            SharedPrefManager.getInstance(getContext()).setAddOrSell(SharedPrefManager.EMAIL, email);
            SharedPrefManager.getInstance(getContext()).setAddOrSell(SharedPrefManager.PASSWORD, pass);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("custom_email_broadcast"));
            this.dismiss();
        }
    }

    private void initView(View view) {
        ivClose = (ImageView) view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        edt_email = (TextInputEditText) view.findViewById(R.id.edt_add_email);
        edt_pass = (TextInputEditText) view.findViewById(R.id.edt_add_pass);
        edt_confirm_pass = (TextInputEditText) view.findViewById(R.id.edt_confirm_add_pass);
        btnSave = (Button) view.findViewById(R.id.btn_add_login);
        btnSave.setOnClickListener(this);
    }
}
