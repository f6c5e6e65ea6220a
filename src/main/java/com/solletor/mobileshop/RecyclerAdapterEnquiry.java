/*
 * Shows enquiry records in a list with the search term highlighted, a checkbox on each row for
 * selecting it, and row actions for messaging and deleting. Selection state lives in
 * itemStateArray, keyed by each record's id. Every check or uncheck is copied into
 * activity.listEnquiry as the record's number and email, so the hosting EnquiryActivity can see
 * the chosen contacts. During binding, the checkAll, unCheckAll and onFirstAddUser flags decide
 * what state a record with no entry gets. The row buttons read the first settings row from the
 * database to build a shop signature and pass it to WhatsApp or an email app, and a long press
 * asks before deleting the record.
 */
package com.solletor.mobileshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;

public class RecyclerAdapterEnquiry extends RecyclerView.Adapter<RecyclerAdapterEnquiry.MyViewHolder> {

    EnquiryActivity activity;
    ArrayList<EnquiryModel> arrayListAdptr;
    /**
     * Checked state per record id, not per position, so a row keeps its tick when rows above it
     * are removed. An id with no entry reads as unchecked.
     */
    private SparseBooleanArray itemStateArray = new SparseBooleanArray();
    /**
     * Defaults applied while binding: when set, any id missing from itemStateArray is filled with
     * true (checkAll) or false (unCheckAll) the next time its row is bound.
     */
    private boolean unCheckAll = false, checkAll = false;
    /**
     * Holds the subscription from backGroundTAsk so that its completion callback can dispose it.
     */
    Disposable disposable = null;
    /**
     * Because of SNAP_TO_START, the target row is scrolled to the top of the list rather than to
     * the nearest edge.
     */
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * Adapter position of the last row that was checked. The scroller is sent there when the
     * selection is cleared, and it starts at the first row.
     */
    private int endPosition = 0;

    public RecyclerAdapterEnquiry(EnquiryActivity activity, ArrayList<EnquiryModel> arrayList) {
        this.activity = activity;
        this.arrayListAdptr = arrayList;

        smoothScroller = new LinearSmoothScroller(activity) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START; // Used for Vertical Snap
            }
        };
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_enquiry, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        EnquiryModel model = arrayListAdptr.get(position);
        SpannableString spannableName = new SpannableString(model.getName());
        int startindex = model.getName().toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableName, startindex, activity.search_text);
        holder.text_customer_name.setText(spannableName);

        SpannableString spannableEmail = new SpannableString(model.getEmail());
        int startindex1 = model.getEmail().toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableEmail, startindex1, activity.search_text);
        holder.text_customer_email.setText(spannableEmail);

        SpannableString spannableNumber = new SpannableString(model.getNumber());
        int startindex2 = model.getNumber().toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableNumber, startindex2, activity.search_text);
        holder.text_cust_mobile.setText(spannableNumber);

        SpannableString spannableDate = new SpannableString(model.getDate());
        int startindex3 = model.getDate().toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableDate, startindex3, activity.search_text);
        holder.text_date.setText(spannableDate);

        SpannableString spannableDescriptions = new SpannableString(model.getDescriptions());
        int startindex4 = model.getDescriptions().toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableDescriptions, startindex4, activity.search_text);
        holder.text_descriptions.setText(spannableDescriptions);

        // Only one record gets an explicit false entry here. The first bound record without an
        // entry clears activity.onFirst, so later rows skip this branch until the activity sets it
        // again.
        if (activity.onFirstAddUser) {
            if (activity.onFirst) {
                if (itemStateArray.indexOfKey(model.getId()) < 0) {
                    itemStateArray.put(model.getId(), false);
                    activity.onFirst = false;
                }
            }
        }

        // Existing entries are kept, so a record the user toggled keeps its own state while
        // checkAll fills in the rest.
        if (checkAll) {
            if (itemStateArray.indexOfKey(model.getId()) < 0) {
                itemStateArray.put(model.getId(), true);
            }
        }

        if (unCheckAll) {
            if (itemStateArray.indexOfKey(model.getId()) < 0) {
                itemStateArray.put(model.getId(), false);
            }
        }

        // The box is always set explicitly, since a recycled holder may still show the previous
        // record's tick.
        if (!itemStateArray.get(model.getId(), false)) {
            holder.num_checkbox.setChecked(false);
        } else {
            holder.num_checkbox.setChecked(true);
        }
    }

    /**
     * Holds one row's views and wires the row actions. The per-row listeners look up the record
     * through getAdapterPosition at click time, so they follow the row after insertions or
     * removals.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text_customer_name, text_cust_mobile, text_customer_email, text_date,text_descriptions;
        CheckBox num_checkbox;
        ImageView iv_watsapp, iv_email;

        public MyViewHolder(View v) {
            super(v);

            this.text_customer_name = v.findViewById(R.id.text_customer_name);
            this.text_cust_mobile = v.findViewById(R.id.text_cust_mobile);
            this.text_customer_email = v.findViewById(R.id.text_customer_email);
            this.text_date = v.findViewById(R.id.text_date);
            this.text_descriptions = v.findViewById(R.id.text_descriptions);
            this.num_checkbox = v.findViewById(R.id.num_checkbox);
            this.iv_watsapp = v.findViewById(R.id.iv_watsapp);
            this.iv_email = v.findViewById(R.id.iv_email);
            // The listener is registered on a view owned by the activity, so each new holder
            // replaces the previous one; it only touches adapter state, so whichever is registered
            // last behaves the same. It drops every stored selection, scrolls to the last checked
            // row, sets unCheckAll so rebinding fills false, and empties the activity's number
            // list.
            activity.text_select_all.setOnClickListener(view -> {
                activity.onFirstAddUser = false;
                itemStateArray.clear();
                try {
                    // An exception from here on skips the remaining steps in this block, but
                    // notifyDataSetChanged below still runs.
                    smoothScroller.setTargetPosition(endPosition);
                    activity.recyclerView.getLayoutManager()
                            .startSmoothScroll(smoothScroller);
                    unCheckAll = true;
                    checkAll = false;
                    activity.listEnquiry.getListNumbers().clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rebinds every row so that the cleared state array and the unCheckAll flag reach
                // the visible rows.
                notifyDataSetChanged();
            });
            num_checkbox.setOnClickListener(view -> {
                // A row being removed, or not yet laid out, has no position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Turns off the first-bind default once the user has ticked or unticked a row.
                activity.onFirstAddUser = false;
                // The stored state, not the checkbox's own toggle, decides the outcome. The box is
                // then set to match, and the number and email are added to or removed from
                // activity.listEnquiry together.
                if (!itemStateArray.get(arrayListAdptr.get(getAdapterPosition()).getId(), false)) {
                    // Remembered as the scroll target for the clear-selection action.
                    endPosition = getAdapterPosition();
                    num_checkbox.setChecked(true);
                    itemStateArray.put(arrayListAdptr.get(getAdapterPosition()).getId(), true);
                    activity.listEnquiry.insertNumber(arrayListAdptr.get(getAdapterPosition()).getNumber());
                    activity.listEnquiry.insertEmail(arrayListAdptr.get(getAdapterPosition()).getEmail());
                } else {
                    num_checkbox.setChecked(false);
                    activity.listEnquiry.deleteNumber(arrayListAdptr.get(getAdapterPosition()).getNumber());
                    activity.listEnquiry.deleteEmail(arrayListAdptr.get(getAdapterPosition()).getEmail());
                    itemStateArray.put(arrayListAdptr.get(getAdapterPosition()).getId(), false);
                }
            });
            // Returning false leaves the long press unconsumed after the delete dialog is shown.
            v.setOnLongClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                // The position at the time of the long press is passed to the dialog and used
                // unchanged when the user confirms.
                AlertDiolog(arrayListAdptr.get(getAdapterPosition()).getId(), arrayListAdptr.get(getAdapterPosition()).getNumber(), getAdapterPosition());
                return false;
            });
            iv_watsapp.setOnClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                //check in setting table for getting shop name & address
                Cursor cursor = activity.dbHelper.getSettingsStatus(activity.database_read);
                // Only the first settings row is read. With no row, the message is empty and
                // WhatsApp opens with just the number.
                if (cursor.moveToFirst()) {


                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    String shopName = cursor.getString(cursor.getColumnIndex("shop_name"));
                    String gstin = cursor.getString(cursor.getColumnIndex("gstin"));

                    // The message starts with two blank lines, then name, address, mobile and
                    // email on separate lines. The GSTIN line is added only when gstin is
                    // non-empty.
                    sendToWhatsApp(arrayListAdptr.get(getAdapterPosition()).getNumber(), "\n\n" + shopName + "\n" + address + "\n" + mobile + "\n" + email + (gstin.isEmpty() ? "" : ("\nGSTIN: " + gstin)));
                } else {
                    sendToWhatsApp(arrayListAdptr.get(getAdapterPosition()).getNumber(), "");
                }
                // Closed on both branches once the values have been copied out.
                cursor.close();
            });

            iv_email.setOnClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                //check in setting table for getting shop name & address
                Cursor cursor = activity.dbHelper.getSettingsStatus(activity.database_read);
                // Same settings lookup as the WhatsApp button. With no row, every signature field
                // is passed as an empty string.
                if (cursor.moveToFirst()) {


                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    String shopName = cursor.getString(cursor.getColumnIndex("shop_name"));
                    String gstin = cursor.getString(cursor.getColumnIndex("gstin"));
                    sendEmailByClient(arrayListAdptr.get(getAdapterPosition()).getEmail(), shopName, address, mobile, email, gstin);
                } else {
                    sendEmailByClient(arrayListAdptr.get(getAdapterPosition()).getEmail(), "", "", "", "", "");
                }
                cursor.close();
            });
        }
    }

    /**
     * Opens an app chooser for a mailto intent addressed to the record's email, with an empty
     * subject and the shop details as the body, one per line. A GSTIN line is added only when it
     * is non-empty. If nothing can handle the chooser, a toast is shown instead.
     */
    private void sendEmailByClient(String email, String shopName, String Address, String mobile, String email_1, String gstin) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        i.putExtra(Intent.EXTRA_TEXT, shopName + "\n" + Address + "\n" + mobile + "\n" + email_1 + (gstin.isEmpty() ? "" : ("\nGSTIN: " + gstin)));
        try {
            activity.startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a WhatsApp send URL with 91 prepended to the number and the message URL-encoded as
     * UTF-8, limited to the com.whatsapp package. If no installed activity resolves the intent,
     * nothing happens. Any exception thrown here is shown as a toast.
     */
    private void sendToWhatsApp(String phonenumber, String message) {
        PackageManager pm = activity.getPackageManager();
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        String url;
        try {
            url = "https://api.whatsapp.com/send?phone=91" + phonenumber + "&text=" + URLEncoder.encode(message, "UTF-8");
            goToMarket.setPackage("com.whatsapp");
            goToMarket.setData(Uri.parse(url));
            if (goToMarket.resolveActivity(pm) != null) {
                activity.startActivity(goToMarket);
            }
        } catch (Exception e) {
            Toast.makeText(activity, "" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks only the first match. A startindex of -1 from indexOf leaves the text plain; otherwise
     * the span covers search_text.length() characters from startindex.
     */
    private void hightLightText(SpannableString spannableName, int startindex, String search_text) {
        if (startindex >= 0) {
            spannableName.setSpan(new ForegroundColorSpan(Color.BLACK),
                    startindex, startindex + search_text.length(), 0);
            spannableName.setSpan(new StyleSpan(Typeface.BOLD),
                    startindex, startindex + search_text.length(), 0);
        }
    }

    /**
     * On Yes, deletes the record by id from the database and removes it from the list. It then
     * notifies the removal and the range from position onward, so the following rows rebind with
     * their shifted positions, and drops the number from activity.listEnquiry. No only dismisses
     * the dialog.
     */
    private void AlertDiolog(int id, String phoneNumber, int position) {
        new AlertDialog.Builder(activity)
                .setMessage("Are you sure you want to delete?")
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    activity.dbHelper.deleteEnquiryCustomers(String.valueOf(id), activity.database_write);
                    arrayListAdptr.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, arrayListAdptr.size());
                    activity.listEnquiry.deleteNumber(phoneNumber);
                }).setNegativeButton("No", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        }).show();
    }

    /**
     * Inserts the number of every record in activity.arrayList into activity.listEnquiry on an io
     * thread and delivers the result on the main thread. The stored subscription is disposed on
     * completion, and onNext and onError do nothing.
     */
    private void backGroundTAsk() {
        disposable = Observable.fromCallable(() -> {

            for (int i = 0; i < activity.arrayList.size(); i++) {
                EnquiryModel enquiryModel = activity.arrayList.get(i);
                activity.listEnquiry.insertNumber(enquiryModel.getNumber());
            }
            return "success";
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String file) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        if (disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // Counts the list given to the constructor, so removals made in the delete dialog change
        // the count directly.
        return arrayListAdptr.size();
    }
}
