/*
 * Collects a new enquiry in a dialog and writes it through the host EnquiryActivity's helper and
 * write database. It then resets the host's paging fields and asks the host to load the first page
 * for its current search text before closing. The host reference comes from the constructor or,
 * when the framework recreates the fragment through the empty constructor, from getActivity() in
 * onCreate. Either way the host must be an EnquiryActivity, or the cast fails.
 */
package com.solletor.mobileshop;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solletor.mobileshop.Utility.DateTime;

/**
 * Dialog for adding an enquiry: name and mobile are required, a blank email is stored as "Not
 * Provided". After saving, the host's list is reloaded from the first page, newest first.
 */
@SuppressLint("ValidFragment")
public class AddDialogEnquiry extends DialogFragment implements View.OnClickListener {
    /**
     * Bound in onCreateView; onClick and checkValidation read them, so they are only usable while
     * the dialog's view exists.
     */
    TextInputEditText edt_name, edt_mobile, edt_email, edt_description;
    EnquiryActivity activity;

    public AddDialogEnquiry(EnquiryActivity activity) {
        this.activity = activity;
    }

    /**
     * The framework calls this no-argument constructor when it recreates the fragment; activity is
     * then filled in by onCreate.
     */
    public AddDialogEnquiry() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) activity = (EnquiryActivity) getActivity();
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A tap outside the dialog does not close it, so typed input is only discarded through
        // iv_close.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.add_enquiry_dialog_layout, container, false);
        edt_name = view.findViewById(R.id.edt_name);
        edt_mobile = view.findViewById(R.id.edt_mobile);
        edt_email = view.findViewById(R.id.edt_email);
        edt_description = view.findViewById(R.id.edt_description);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
        } else if (v.getId() == R.id.btn_save) {
            // Validation stops at the first blank required field, so nothing is written while the
            // trimmed name or mobile is empty. Email and description may be blank.
            if (checkValidation()) {
                String email = edt_email.getText().toString().trim();
                if (email.isEmpty()) email = "Not Provided";
                activity.dbHelper.insertEnquiryCustomers(edt_name.getText().toString().trim(),
                        edt_mobile.getText().toString().trim(), email,
                        edt_description.getText().toString().trim(), DateTime.getCurrentDataTime(),
                        activity.database_write);

                // The paging state starts again as for a new search, and the first page is loaded.
                activity.isLoading = true;
                activity.isFirstScroll = true;
                activity.pastVisibleItems = 0;
                activity.visibleItemCount = 0;
                activity.totalItemCount = 0;
                activity.previousTotal = 0;
                // With offset 0, getFilteredEnquiry is asked for the first page; the offset is
                // passed to it as a string.
                activity.offset = 0;
                Utils.showProgressBar(activity);
                activity.fetchData(activity.dbHelper.getFilteredEnquiry(activity.search_text,
                        String.valueOf(activity.offset), activity.database_read));
                // Dismissed only after the insert and the reload request, so the host's list is
                // already refreshing when the dialog disappears.
                dismiss();
            }
        }
    }

    private boolean checkValidation() {
        if (Utils.isEmpty(edt_name)) {
            edt_name.requestFocus();
            edt_name.setError("Name Can't be Empty!");
            return false;
        }
        if (Utils.isEmpty(edt_mobile)) {
            edt_mobile.requestFocus();
            edt_mobile.setError("Mobile Number can't be empty!");
            return false;
        }
        return true;
    }
}
