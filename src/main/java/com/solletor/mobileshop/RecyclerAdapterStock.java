/*
 * Lists stock rows, a handset name and a count, for StocksActivity, and shows the first match of
 * the activity's search text in bold black. The activity's search_text, intent_data and date
 * fields are read on every bind and click, so they must be set before the list is bound. A click
 * opens StockDetailsActivity or SoldActivity, depending on intent_data. Both get the start date,
 * end date and handset name, which are the three extras SoldActivity needs before it loads
 * anything.
 */
package com.solletor.mobileshop;

import android.content.Intent;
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

public class RecyclerAdapterStock extends RecyclerView.Adapter<RecyclerAdapterStock.MyViewHolder> {

    /**
     * Typed as StocksActivity rather than Context because the adapter reads its fields
     * search_text, intent_data, string_start_date and string_end_date.
     */
    private StocksActivity activity;
    ArrayList<StockModel> arrayListAdptr;

    public RecyclerAdapterStock(StocksActivity activity, ArrayList<StockModel> arrayListAdptr) {
        this.activity = activity;
        this.arrayListAdptr = arrayListAdptr;
    }

    @Override
    public RecyclerAdapterStock.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_stock, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerAdapterStock.MyViewHolder holder, int position) {

        StockModel stockModel = arrayListAdptr.get(position);
        SpannableString spannableString = new SpannableString(stockModel.getHeadset_name());
        // Both sides are lowercased for a case-insensitive match, and the index is applied to the
        // original text, e.g. "Galaxy A10" with search "a1" gives index 7, so "A1" is highlighted.
        hightLightText(spannableString, stockModel.getHeadset_name().toLowerCase().indexOf(activity.search_text.toLowerCase()), activity.search_text);
        holder.text_headset.setText(spannableString);

        // The same highlighting runs on the count, so a search for a digit also marks matching
        // quantities.
        SpannableString spannableString1 = new SpannableString(stockModel.getCount());
        hightLightText(spannableString1, stockModel.getCount().toLowerCase().indexOf(activity.search_text.toLowerCase()), activity.search_text);
        holder.text_qty.setText(spannableString1);
    }

    /**
     * Highlights only the first occurrence, and only when indexOfText is at least 0; indexOf
     * returns -1 when there is no match.
     */
    private void hightLightText(SpannableString spannableString, int indexOfText, String search_text) {

        if (indexOfText >= 0) {
            // The end index is start plus the search length, so both spans cover exactly the
            // matched characters.
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), indexOfText, indexOfText + search_text.length(), 0);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexOfText, indexOfText + search_text.length(), 0);
        }
    }

    @Override
    public int getItemCount() {
        return arrayListAdptr.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView text_headset, text_qty;

        public MyViewHolder(View itemView) {
            super(itemView);

            text_headset = (TextView) itemView.findViewById(R.id.text_stock_headset);
            text_qty = (TextView) itemView.findViewById(R.id.text_stock_qty);

            itemView.setOnClickListener(view -> {
                // intent_data picks the target screen; for any value other than "stocks" or "sold"
                // a click does nothing.
                if (activity.intent_data.equals("stocks")) {
                    Intent i = new Intent(activity, StockDetailsActivity.class);
                    i.putExtra("start_date", activity.string_start_date);
                    i.putExtra("end_date", activity.string_end_date);
                    // The handset is looked up by the position at click time, not at bind time.
                    i.putExtra("headset_name", arrayListAdptr.get(getAdapterPosition()).getHeadset_name());
                    activity.startActivity(i);
                } else if (activity.intent_data.equals("sold")) {
                    Intent i = new Intent(activity, SoldActivity.class);
                    i.putExtra("start_date", activity.string_start_date);
                    i.putExtra("end_date", activity.string_end_date);
                    i.putExtra("headset_name", arrayListAdptr.get(getAdapterPosition()).getHeadset_name());
                    activity.startActivity(i);
                }
            });
        }
    }
}
