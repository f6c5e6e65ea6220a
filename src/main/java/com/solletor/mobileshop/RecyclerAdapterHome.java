/*
 * Shows the home screen tiles, one per HomeModel, each with an icon, a category label and a click
 * action supplied by the model.
 */
package com.solletor.mobileshop;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerAdapterHome extends RecyclerView.Adapter<RecyclerAdapterHome.MyViewHolder> {

    MainActivity activity ;
    ArrayList<HomeModel> arrayListAdptr;

    /**
     * Keeps a reference to the given list, so later changes to it show once the adapter is
     * notified.
     */
    RecyclerAdapterHome(MainActivity activity, ArrayList<HomeModel> arrayList){
        this.activity = activity;
        this.arrayListAdptr = arrayList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_home, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder,int position) {
        holder.iv_icon.setImageResource(arrayListAdptr.get(position).getResource());
        holder.text_icon.setText(arrayListAdptr.get(position).getCategory());
        // The click action comes from the model and is set on every bind, so a recycled tile
        // always gets the handler of the item it now shows.
        holder.itemView.setOnClickListener(arrayListAdptr.get(position).getClickListener());
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView text_icon;
        ImageView iv_icon;
        public MyViewHolder(View v) {
            super(v);

            this.text_icon = v.findViewById(R.id.text_icon);
            this.iv_icon = v.findViewById(R.id.iv_icon);
        }
    }

    @Override
    public int getItemCount() {
        return arrayListAdptr.size();
    }
}
