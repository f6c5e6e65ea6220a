/*
 * Lists sales history entries, each recorded as added or sold, with its price in one of two
 * columns, its handset and IMEI, and its date, highlighting the activity's search text. Binding
 * picks the column and the highlight colour from the entry's status. A long press asks for
 * confirmation, deletes the entry from the matching database table through a writable connection
 * opened once in the constructor, and removes it from the list.
 */
package com.solletor.mobileshop;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerAdapterHistory extends RecyclerView.Adapter<RecyclerAdapterHistory.MyViewHolder> {
    
    private SalesHistoryActivity activity;
    ArrayList<SalesHistory> arrayListAdptr;
    /**
     * Opened once for each adapter and reused for every delete.
     */
    private SQLiteDatabase database_write;

    RecyclerAdapterHistory(SalesHistoryActivity activity, ArrayList<SalesHistory> arrayList) {
        this.activity = activity;
        this.arrayListAdptr = arrayList;
        database_write = activity.dbHelper.getWritableDatabase();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        SalesHistory model = arrayListAdptr.get(position);

        // Status "added" puts the price in the added column with one colour; any other status uses
        // the sold column with another. The other column is cleared, since a recycled holder may
        // still show an earlier entry's price.
        if (model.getStatus().equals("added")) {
            SpannableString price = new SpannableString(model.getPrice());
            int startindex = model.getPrice().toLowerCase().indexOf(activity.search_text.toLowerCase());
            hightLightTextPrice(price, startindex, activity.search_text,Color.parseColor("#4c3c74"));
            holder.text_added.setText(price);
            holder.text_sold.setText("");
        } else {
            SpannableString price1 = new SpannableString(model.getPrice());
            int startindex1 = model.getPrice().toLowerCase().indexOf(activity.search_text.toLowerCase());
            hightLightTextPrice(price1, startindex1, activity.search_text,Color.parseColor("#015501"));
            holder.text_sold.setText(price1);
            holder.text_added.setText("");
        }

        // Handset and IMEI share one view, separated by a newline, and the search runs over the
        // joined text. For example, handset ABC and IMEI 123 give ABC\n123, where a search for 123
        // matches at index 4, spanning 4 to 7.
        SpannableString spannableName = new SpannableString(model.getHeadset()+"\n"+model.getImei());
        int startindex = (model.getHeadset()+"\n"+model.getImei()).toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableName, startindex, activity.search_text);
        holder.text_mobile.setText(spannableName);

        SpannableString spannableDate = new SpannableString(model.getDate());
        int startindex3 = model.getDate().toLowerCase().indexOf(activity.search_text.toLowerCase());
        hightLightText(spannableDate, startindex3, activity.search_text);
        holder.text_date.setText(spannableDate);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text_date, text_mobile, text_added, text_sold;

        public MyViewHolder(View v) {
            super(v);
            this.text_date = v.findViewById(R.id.text_history_date);
            this.text_mobile = v.findViewById(R.id.text_history_mobiles);
            this.text_added = v.findViewById(R.id.text_history_addedd);
            this.text_sold = v.findViewById(R.id.text_history_sold);

            // Returns false so the long press is not consumed. The delete happens only when Yes is
            // tapped.
            v.setOnLongClickListener(view -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage("Do you really want to delete?");
                dialog.setPositiveButton("Yes", (dialogInterface, i) -> {
                    // position is no longer available from the holder once the removal is notified
                    int position = getAdapterPosition();
                    // Only "added" and "sold" entries are deleted, each from its own table by id.
                    // Any other status closes the dialog with nothing removed.
                    if (arrayListAdptr.get(getAdapterPosition()).getStatus().equals("added")) {
                        activity.dbHelper.deleteAddSalesRow(arrayListAdptr.get(getAdapterPosition()).getId(), database_write);
                        arrayListAdptr.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds the rows after the removed one so their positions are current.
                        // The range count is taken from the activity's list size.
                        notifyItemRangeChanged(position, activity.arrayList.size());
                        Utils.customMessage(activity,"Deleted");
                    } else if (arrayListAdptr.get(getAdapterPosition()).getStatus().equals("sold")) {
                        activity.dbHelper.deleteSoldSalesRow(arrayListAdptr.get(getAdapterPosition()).getId(), database_write);
                        arrayListAdptr.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, activity.arrayList.size());
                        Utils.customMessage(activity,"Deleted");
                    }
                });
                dialog.setNegativeButton("No", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                dialog.show();
                return false;
            });
        }
    }

    private void hightLightText(SpannableString spannableName, int startindex, String search_text) {
        if (startindex >= 0) {
            spannableName.setSpan(new ForegroundColorSpan(Color.BLACK),
                    startindex, startindex + search_text.length(), 0);
            spannableName.setSpan(new StyleSpan(Typeface.BOLD),
                    startindex, startindex + search_text.length(), 0);
        }
    }
    /**
     * Same as hightLightText, but with a colour chosen by the caller so the price highlight can
     * match its column.
     */
    private void hightLightTextPrice(SpannableString spannableName, int startindex, String search_text, int color) {
        if (startindex >= 0) {
            spannableName.setSpan(new ForegroundColorSpan(color),
                    startindex, startindex + search_text.length(), 0);
            spannableName.setSpan(new StyleSpan(Typeface.BOLD),
                    startindex, startindex + search_text.length(), 0);
        }
    }
    
    @Override
    public int getItemCount() {
        return arrayListAdptr.size();
    }
}
