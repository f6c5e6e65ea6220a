/*
 * Lists the shop's added mobiles from the local SQLite store in a RecyclerView, filters them
 * through the toolbar search, and lets a tapped row be edited or deleted in a dialog. Rows are
 * read on an io thread into a fresh list, then copied on the main thread into arrayList, the one
 * list the adapter reads, so that list is only changed on the main thread. Each search keystroke
 * runs filterData with the lowercased text, while search_text keeps the raw text that
 * onBindViewHolder highlights. The nested dialog reaches back into the activity's dbHelper,
 * database_write, arrayList, adapder and compositeDisposable, so it has to be shown by this
 * activity. Every subscription goes into compositeDisposable, which onDestroy clears.
 */
package com.solletor.mobileshop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class AddMobilesActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{


    TextView header_email;
    TextView header_shop_name;
    RecyclerView recyclerView;
    /**
     * Shared backing list: the adapter keeps this same instance, so changing it in place and then
     * calling a notify method is enough to update the screen.
     */
    ArrayList<AddModel>arrayList;
    RecyclerViewAdapder adapder;

    /**
     * Raw text of the latest search, empty until the user types; onBindViewHolder bolds its first
     * case-insensitive match in each of the four fields.
     */
    String search_text="";
    DbHelper dbHelper;
    /**
     * Holds every query, update and delete subscription so that onDestroy can cancel them
     * together.
     */
    CompositeDisposable compositeDisposable  = new CompositeDisposable();
    /**
     * Both handles come from the same DbHelper instance; reads go through database_read and the
     * dialog writes through database_write.
     */
    private SQLiteDatabase database_read;
    SQLiteDatabase database_write;
    private DatabaseReference firebaseDatabase_update;
    /**
     * Never cleared, so onMainActivityData always creates and attaches a new adapter.
     */
    private boolean isFirstRv=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_molbiles);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Added Mobiles");

        // The helper and both handles are opened before onMainActivityData, whose callable uses
        // them on an io thread.
        dbHelper = DbHelper.getInstance(getApplicationContext());
        database_read = dbHelper.getReadableDatabase();
        database_write = dbHelper.getWritableDatabase();
        arrayList = new ArrayList<>();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // An empty adapter is attached right away so the list has one before the first query
        // returns; onMainActivityData then attaches a new adapter around the same list.
        adapder = new RecyclerViewAdapder(this, arrayList);
        recyclerView.setAdapter(adapder);


        FrameLayout container = (FrameLayout) findViewById(R.id.container_trial);
        Utils.trialHeader(dbHelper, container, AddMobilesActivity.this);

        // Initial load of every row.
        onMainActivityData();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem notNotification = menu.findItem(R.id.action_notifications);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem sortItem = menu.findItem(R.id.action_sort);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItem notAdd = menu.findItem(R.id.action_add);
        // The shared main menu is reused here; of the five items looked up, only search stays
        // visible.
        notAdd.setVisible(false);
        sortItem.setVisible(false);
        filterItem.setVisible(false);
        notNotification.setVisible(false);
        // The SearchView comes from the search item's action view, and its text changes are routed
        // to onQueryTextChange.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(AddMobilesActivity.this);
        return true;
    }
    /**
     * Runs on every change, including clearing the box to an empty string; search_text keeps the
     * typed casing for highlighting, and only the lowercased copy goes to the database query.
     */
    public boolean onQueryTextChange(String newText) {

        search_text = newText;
        newText = newText.toLowerCase();
        filterData(newText);
        return true;
    }

    /**
     * Empties the visible list at once so old rows disappear while the query runs, then reads the
     * matches on an io thread into a separate list, so arrayList is never touched off the main
     * thread.
     */
    private void filterData(String query) {
        Utils.showProgressBar(AddMobilesActivity.this);
        if(!arrayList.isEmpty()){
            arrayList.clear();
            adapder.notifyDataSetChanged();
        }
        compositeDisposable.add(Observable.fromCallable(() -> {
            ArrayList<AddModel> rows = new ArrayList<>();
            // getColumnIndex returns -1 for a column that is absent, so the cursor returned here
            // must carry all five column names read below.
            Cursor cursor = dbHelper.getAddAllFilter(query, database_read);
            while (cursor.moveToNext()) {
                String mobile = cursor.getString(cursor.getColumnIndex("headset_name"));
                String imei = cursor.getString(cursor.getColumnIndex("imei"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String price = cursor.getString(cursor.getColumnIndex("price"));

                AddModel model = new AddModel();
                model.setHeadset(mobile);
                model.setAdd_key_imei(imei);
                model.setDate(date);
                model.setPrice(price);
                model.setId(cursor.getString(cursor.getColumnIndex("id")));
                rows.add(model);
            }
            // An exception inside the loop jumps past this close and straight to onError.
            cursor.close();
            return rows;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<AddModel>>() {
                    // Runs on the main thread because of observeOn, which is what allows the
                    // adapter to be notified here.
                    @Override
                    public void onNext(ArrayList<AddModel> rows) {
                        // The rows go into the list instance the adapter holds, so
                        // notifyDataSetChanged alone shows them.
                        arrayList.clear();
                        arrayList.addAll(rows);
                        adapder.notifyDataSetChanged();
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {}
                }));
    }
    @Override
    public boolean onQueryTextSubmit(String query) {return false;}

    /**
     * Passes the tapped row's five values as fragment arguments under the keys initView reads
     * back; the fragment is shown under the tag ADD_UPDATE_DIALOG.
     */
    public void addUsersDialog(String imei, String h_name, String price, String date, String id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        AddUserDetailsDialog dialogFragment = new AddUserDetailsDialog ();
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);
        bundle.putString("h_name", h_name);
        bundle.putString("price", price);
        bundle.putString("date", date);
        bundle.putString("id", id);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(ft, "ADD_UPDATE_DIALOG");
    }

    /**
     * Edit-or-delete dialog for one row. It is a static nested class so the framework can recreate
     * it without an outer instance, and it reaches the activity through getActivity() instead.
     */
    public static class AddUserDetailsDialog extends DialogFragment implements View.OnClickListener {
        protected TextInputEditText edt_imei, edt_mob_name, edt_price, edt_date;
        protected Button btnSave,btn_delete;
        protected View rootView;
        protected ImageView ivClose;
        AddMobilesActivity mainActivity;
         /**
          * IMEI as passed in the arguments; on save this value, not the edited text field, goes
          * into the refreshed model.
          */
         String imei;
         /**
          * id is the row key that updates and deletes match on, both in the database and in
          * arrayList.
          */
         String id, cart;
        Dialog dialog;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Style and theme are set in onCreate, before the dialog is built, so they take
            // effect.
            int style = DialogFragment.STYLE_NO_TITLE;
            int theme = android.R.style.Theme_Holo_Light_Dialog;
            setStyle(style, theme);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Tapping outside does not close the dialog; it closes only through iv_close, a
            // completed save or a completed delete.
            getDialog().setCanceledOnTouchOutside(false);

            View view = inflater.inflate(R.layout.add_users_dialog_layout, container, false);
            initView(view);

            return view;
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.iv_close) {
                this.dismiss();
            } else if (view.getId() ==R.id.btn_save) {
                if (checkValidation()) {

                    // Only the mobile name and the price are written to the database. The IMEI the
                    // dialog opened with and the date as typed go into the refreshed model.
                    Utils.showProgressDialog(mainActivity);
                    // Collapses runs of whitespace, for example "  Galaxy   S9 " becomes "Galaxy
                    // S9".
                    String mobilename = edt_mob_name.getText().toString().trim().replaceAll("\\s+", " ");
                    String price = edt_price.getText().toString().trim();
                    String date = edt_date.getText().toString().trim();

                    // The count that updateAdd returns decides success; updateAddSales gets the
                    // same id, name and price, but its result is not read.
                    int row = mainActivity.dbHelper.updateAdd( id, mobilename, price,mainActivity.database_write);
                    mainActivity.dbHelper.updateAddSales( id, mobilename, price,mainActivity.database_write);

                    if (row > 0) {
                        AddModel model = new AddModel();
                        model.setPrice(price);
                        model.setDate(date);
                        model.setHeadset(mobilename);
                        model.setAdd_key_imei(imei);
                        model.setId(id);

                        // subscribeOn(mainThread) keeps this callable on the UI thread, because it
                        // edits arrayList and calls adapter notify methods. It replaces the entry
                        // whose id matches, for example an id found at position 2 gives set(2,
                        // model) and notifyItemChanged(2). If no entry matches, nothing changes,
                        // but onComplete still runs.
                        mainActivity.compositeDisposable.add(Observable.fromCallable(() -> {
                                    for (int i=0; i < mainActivity.arrayList.size(); i++){
                                        if(mainActivity.arrayList.get(i).getId().equals(id)){
                                            mainActivity.arrayList.set(i, model);
                                            mainActivity.adapder.notifyItemChanged(i);
                                            mainActivity.adapder.notifyItemRangeChanged(i, mainActivity.arrayList.size());
                                            break;
                                        }
                                    }
                                    return "success";
                                })
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableObserver<String>() {
                                    @Override
                                    public void onNext(String value) { }

                                    @Override
                                    public void onError(Throwable e) {
                                        Utils.hideProgressDialog();
                                        AddUserDetailsDialog.this.dismiss();
                                    }

                                    @Override
                                    public void onComplete() {
                                        Utils.hideProgressDialog();
                                        AddUserDetailsDialog.this.dismiss();
                                        Utils.customMessage(mainActivity, "Successfully Updated");
                                    }
                                }));
                    }
                    else {
                        // When no row changed, the dialog stays open with its edits, so the user
                        // can try again.
                        Utils.hideProgressDialog();
                        Utils.customMessage(getContext(), "Some Error Occur...");
                    }
                }
            }
            // A separate if, not an else-if; the view ids differ, so at most one branch runs.
            // Deleting asks for confirmation first.
            if (view.getId() ==R.id.btn_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure, you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.showProgressDialog(mainActivity);

                                 // The click parameter named id shadows the field, so the row key
                                 // must be read as AddUserDetailsDialog.this.id.
                                 int res = mainActivity.dbHelper.deleteRowAdd(AddUserDetailsDialog.this.id, mainActivity.database_write);
                                 mainActivity.dbHelper.deleteRowAddSales(AddUserDetailsDialog.this.id, mainActivity.database_write);

                                // Only a result of exactly one deleted row counts as success; any
                                // other value only closes the progress dialog and leaves the list
                                // and this dialog as they were.
                                if (res ==1 ) {
                                    mainActivity.compositeDisposable.add(Observable.fromCallable(() -> {
                                        for (int i=0; i<mainActivity.arrayList.size(); i++){
                                            if(mainActivity.arrayList.get(i).getId().equals(AddUserDetailsDialog.this.id)){
                                                // The entry is removed by id and notifyItemRemoved
                                                // is called at its index, so the row animates out;
                                                // for example, removing index 3 from 10 entries
                                                // leaves 9, and rows after it move up.
                                                mainActivity.arrayList.remove(i);
                                                mainActivity.adapder.notifyItemRemoved(i);
                                                mainActivity.adapder.notifyItemRangeChanged(i, mainActivity.arrayList.size());
                                                break;
                                            }
                                        }
                                        return "success";
                                    })
                                            .subscribeOn(AndroidSchedulers.mainThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeWith(new DisposableObserver<String>() {
                                                @Override
                                                public void onNext(String valueStr) { }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Utils.hideProgressDialog();
                                                    AddUserDetailsDialog.this.dismiss();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    Utils.hideProgressDialog();
                                                    AddUserDetailsDialog.this.dismiss();
                                                    Utils.customMessage(mainActivity, "Deleted");
                                                }
                                            }));
                                }else {
                                    Utils.hideProgressDialog();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
        /**
         * The cast means this dialog only works inside an AddMobilesActivity. Without arguments,
         * the fields stay blank and imei and id remain null.
         */
        private void initView(View view) {
            ivClose = (ImageView) view.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);

            edt_imei = (TextInputEditText)view.findViewById(R.id.edt_imei);
            edt_mob_name = (TextInputEditText)view.findViewById(R.id.edt_mobile);
            edt_date = (TextInputEditText)view.findViewById(R.id.edt_date);
            edt_price  = (TextInputEditText)view.findViewById(R.id.edt_price);

            mainActivity = (AddMobilesActivity) getActivity();
            Bundle bundle = getArguments();
            if(bundle!=null){
                imei = bundle.getString("imei", null);
                id= bundle.getString("id", null);

                String h_name = bundle.getString("h_name", null);
                String price = bundle.getString("price", null);
                String date = bundle.getString("date", null);

                edt_imei.setText(imei);
                edt_price.setText(price);
                edt_date.setText(date);
                edt_mob_name.setText(h_name);
            }

            btnSave = (Button) view.findViewById(R.id.btn_save);
            btn_delete = (Button) view.findViewById(R.id.btn_delete);
            btnSave.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
        }
        /**
         * Checks in the order IMEI, name, date, price; the first empty field gets focus and an
         * error, and the rest are not checked. The IMEI must be present even though save does not
         * write it.
         */
        private boolean checkValidation() {

            if (Utils.isEmpty(edt_imei)) {
                edt_imei.requestFocus();
                edt_imei.setError("IMEI Can't be Empty!");
                return false;
            } else if (Utils.isEmpty(edt_mob_name)) {
                edt_mob_name.requestFocus();
                edt_mob_name.setError("Mobile Name can't be empty!");
                return false;
            } else if (Utils.isEmpty(edt_date)) {
                edt_date.requestFocus();
                edt_date.setError("Date can't be empty!");
                return false;
            }
            else if (Utils.isEmpty(edt_price)) {
                edt_price.requestFocus();
                edt_price.setError("Price can't be empty!");
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home arrow enabled in onCreate just finishes the activity.
            case android.R.id.home:
                AddMobilesActivity.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Unfiltered counterpart of filterData: the same io-thread cursor read and main-thread copy
     * into arrayList, but over getAddAll and with no search term.
     */
    private void onMainActivityData() {
        Utils.showProgressBar(AddMobilesActivity.this);
        // Cleared without a notify call; onNext attaches an adapter built around the refilled
        // list.
        arrayList.clear();

        compositeDisposable.add(Observable.fromCallable(() -> {
            ArrayList<AddModel> rows = new ArrayList<>();
            Cursor cursor = dbHelper.getAddAll( database_read);
            while (cursor.moveToNext()) {
                String mobile = cursor.getString(cursor.getColumnIndex("headset_name"));
                String imei = cursor.getString(cursor.getColumnIndex("imei"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String price = cursor.getString(cursor.getColumnIndex("price"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                AddModel model = new AddModel();
                model.setHeadset(mobile);
                model.setAdd_key_imei(imei);
                model.setDate(date);
                model.setPrice(price);
                model.setId(id);
                rows.add(model);
            }
            cursor.close();
            return rows;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<AddModel>>() {
                    @Override
                    public void onNext(ArrayList<AddModel> rows) {
                        arrayList.clear();
                        arrayList.addAll(rows);
                        // The adapter is built around the activity's arrayList itself.
                        if (isFirstRv){
                            adapder = new RecyclerViewAdapder(AddMobilesActivity.this, arrayList);
                            recyclerView.setAdapter(adapder);
                        }
                        else{
                            adapder.notifyDataSetChanged();
                        }

                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.hideProgressBar();
                    }

                    @Override
                    public void onComplete() {}
                }));
    }
    /**
     * An inner class, not a static one, so it can call the activity's addUsersDialog and read
     * search_text. arrayListAdptr is the activity's arrayList instance, not a copy.
     */
    public class RecyclerViewAdapder extends RecyclerView.Adapter<RecyclerViewAdapder.MyViewHolder> {
        Context context;
        ArrayList<AddModel> arrayListAdptr;

        public RecyclerViewAdapder(Context context, ArrayList<AddModel> arrayList) {

            this.context = context;
            this.arrayListAdptr = arrayList;
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView text_mobile_name, text_imei,text_price, text_date;

            public MyViewHolder(View itemView) {

                super(itemView);
                text_imei = (TextView) itemView.findViewById(R.id.text_imei);
                text_date = (TextView) itemView.findViewById(R.id.text_date);
                text_mobile_name = (TextView) itemView.findViewById(R.id.text_mobile);
                text_price = (TextView) itemView.findViewById(R.id.text_price);

                // The position is read when the row is clicked, not when it is bound, so it still
                // names the right entry after rows above it have been removed or replaced.
                itemView.setOnClickListener(v -> addUsersDialog(arrayListAdptr.get(MyViewHolder.this.getAdapterPosition()).getAdd_key_imei(),arrayListAdptr.get(MyViewHolder.this.getAdapterPosition()).getHeadset(),arrayListAdptr.get(MyViewHolder.this.getAdapterPosition()).getPrice(),arrayListAdptr.get(MyViewHolder.this.getAdapterPosition()).getDate(),arrayListAdptr.get(MyViewHolder.this.getAdapterPosition()).getId()));
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_layout, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            // The same search_text is matched in the name, IMEI, price and date, so a row found by
            // any one of those fields shows that match in bold.
            AddModel model = arrayListAdptr.get(position);

            SpannableString spannableString1 = new SpannableString(model.getHeadset());
            hightLightText(spannableString1, model.getHeadset().toLowerCase().indexOf(search_text.toLowerCase()), search_text);
            holder.text_mobile_name.setText(spannableString1);

            SpannableString spannableString2 = new SpannableString(model.getAdd_key_imei());
            hightLightText(spannableString2, model.getAdd_key_imei().toLowerCase().indexOf(search_text.toLowerCase()), search_text);
            holder.text_imei.setText(spannableString2);

            SpannableString spannableString3 = new SpannableString(model.getPrice());
            hightLightText(spannableString3, model.getPrice().toLowerCase().indexOf(search_text.toLowerCase()), search_text);
            holder.text_price.setText(spannableString3);

            SpannableString spannableString4 = new SpannableString(model.getDate());
            hightLightText(spannableString4, model.getDate().toLowerCase().indexOf(search_text.toLowerCase()), search_text);
            holder.text_date.setText(spannableString4);
        }
        /**
         * Bolds and blackens the query length starting at the match. For example, with "Galaxy S9"
         * and the search "s9", the lowercase index is 7 and the span covers 7 to 9. A negative
         * index leaves the text plain, and an empty query gives index 0 and a span that covers no
         * characters.
         */
        private void hightLightText(SpannableString spannableString, int indexofQuery, String query) {
            if (indexofQuery >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), indexofQuery, query.length() + indexofQuery, 0);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexofQuery, query.length() + indexofQuery, 0);

            }
        }
        @Override
        public int getItemCount() {

            // Size of the shared list, so any in-place change must be followed by a notify call
            // before the list draws again.
            return arrayListAdptr.size();
        }
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        // clear() disposes the pending subscriptions, so their callbacks no longer touch the list
        // or views after the activity is destroyed, and the container itself stays usable.
        if(compositeDisposable != null && !compositeDisposable.isDisposed())compositeDisposable.clear();
        Utils.freeMemory();
    }
}
