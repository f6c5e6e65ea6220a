/*
 * Shows notes in a list, binding each NotesModel's text and count into a row inflated from
 * item_note.
 */
package com.solletor.mobileshop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerAdapterNotes extends RecyclerView.Adapter<RecyclerAdapterNotes.MyViewHolder> {

    Context context;
    ArrayList<NotesModel> arrayListAdptr;

    /**
     * Keeps a reference to the given list, so the adapter shows whatever it holds the next time
     * rows are bound.
     */
    public RecyclerAdapterNotes(Context context, ArrayList<NotesModel> arrayList){
        this.context = context;
        this.arrayListAdptr = arrayList;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_note, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rows only display data; no click handling is attached here.
        NotesModel model = arrayListAdptr.get(position);
        holder.text_notes.setText(model.getNotes());
        holder.text_note_count.setText(model.getCount());
    }

    @Override
    public int getItemCount() {
        // The count follows the list passed to the constructor.
        return arrayListAdptr.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView text_notes,text_note_count;
        public MyViewHolder(View v) {
            super(v);
            this.text_notes = v.findViewById(R.id.text_notes);
            this.text_note_count = v.findViewById(R.id.text_note_count);

        }
    }
}
