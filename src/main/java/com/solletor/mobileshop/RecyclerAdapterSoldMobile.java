/*
 * Shows sold handsets in a list, one row per SoldModel with its price, date, name and IMEI, and
 * lets a long press delete a row. Each view holder's long-press listener opens a confirmation
 * dialog. On "Yes" the row is deleted from the local database by its IMEI, a local broadcast
 * announces the deletion, and then the backing list and the adapter are updated. The adapter keeps
 * the caller's list reference, so removals here also shrink the caller's list.
 */
package com.solletor.mobileshop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerAdapterSoldMobile extends RecyclerView.Adapter<RecyclerAdapterSoldMobile.MyViewHolder> {

    Context context;
    /**
     * This is the caller's own list instance, not a copy; dialogue removes entries from it
     * directly.
     */
    ArrayList<SoldModel> arrayListAdptr;

    public RecyclerAdapterSoldMobile(Context context, ArrayList<SoldModel> arrayListAdptr) {
        this.context = context;
        this.arrayListAdptr = arrayListAdptr;
    }


    @NonNull
    @Override
    public RecyclerAdapterSoldMobile.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_layout, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerAdapterSoldMobile.MyViewHolder holder, int position) {

        // position always indexes arrayListAdptr directly, and getItemCount keeps it in range.
        SoldModel soldModel = arrayListAdptr.get(position);
        holder.text_price.setText(soldModel.getPrice());
        holder.text_date.setText(soldModel.getDate());
        holder.text_mobile_name.setText(soldModel.getHeadset());
        holder.text_imei.setText(soldModel.getImei_key());
    }

    @Override
    public int getItemCount() {
        return arrayListAdptr.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView text_imei, text_price, text_date, text_mobile_name;

        public MyViewHolder(View itemView) {
            super(itemView);

            text_imei = (TextView) itemView.findViewById(R.id.text_imei);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            text_mobile_name = (TextView) itemView.findViewById(R.id.text_mobile);
            text_price = (TextView) itemView.findViewById(R.id.text_price);

            // Returning false leaves the long click unconsumed, so other handlers on the view
            // still get it.
            itemView.setOnLongClickListener(v -> {

                // getAdapterPosition is read at click time, so rows shifted by earlier deletions
                // still map to their current model.
                dialogue(arrayListAdptr.get(getAdapterPosition()).getImei_key(), getAdapterPosition());
                return false;
            });
        }
    }

    /**
     * Nothing is deleted until the user picks "Yes"; "No" only dismisses the dialog.
     */
    private void dialogue(String imeiNumber, int position) {

        new AlertDialog.Builder(context)
                .setMessage("Are you sure, you want to delete?")
                .setPositiveButton("Yes", (dialog, which) -> {

                    DbHelper db = DbHelper.getInstance(context);
                    // The database row goes first, then the broadcast lets listeners reload, then
                    // the in-memory list is updated.
                    db.deleteRowSold(db.getWritableDatabase(), imeiNumber);
                    sendBroadcastMessg();
                    arrayListAdptr.remove(position);
                    notifyItemRemoved(position);
                    // Rebinds the rows after the removed one so their positions refresh, e.g.
                    // removing position 2 of 5 leaves 4 items and rebinds from index 2.
                    notifyItemRangeChanged(position, arrayListAdptr.size());

                    Utils.customMessage(context, "Deleted");

                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss()).show();
    }

    private void sendBroadcastMessg() {
        // Receivers must register for exactly "sold_delete_broadcast"; a local broadcast stays
        // inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("sold_delete_broadcast"));
    }
}
