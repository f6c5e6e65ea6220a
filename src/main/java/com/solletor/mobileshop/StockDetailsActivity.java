/*
 * Lists stock rows for one headset within a date range and lets the user edit or delete them.
 * onCreate reads the start_date, end_date and headset_name extras, queries DbHelper on an IO
 * thread, and fills the shared arrayList that the adapter then displays. Tapping a row opens
 * AddUserDetailsDialog with that row's values. The dialog writes changes through the activity's
 * DbHelper and writable database, patches arrayList in place, refreshes the adapter and sends a
 * local broadcast. Every Rx subscription goes into one CompositeDisposable that onDestroy
 * disposes.
 */
package com.solletor.mobileshop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class StockDetailsActivity extends AppCompatActivity {
    DbHelper dbHelper;
    RecyclerView rv_stocks_datails;
    String start_date,end_date,headset_name;
    /**
     * Backing list for the adapter. The same instance is handed to RecyclerViewAdapder in onNext,
     * so the dialog's edits to it show on screen after a notify call.
     */
    ArrayList<AddModel> arrayList;
    RecyclerViewAdapder adapder;
    /**
     * Collects the Rx subscriptions started here and in the dialog, so onDestroy can cancel them
     * together.
     */
    CompositeDisposable disposable=new CompositeDisposable();
    private SQLiteDatabase database_read;
    /**
     * Package-visible so the dialog can pass it to DbHelper's update and delete calls.
     */
    SQLiteDatabase database_write;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("My Stock");
        // Both database handles are opened once here and reused by the dialog for every write.
        dbHelper = DbHelper.getInstance(getApplicationContext());
        database_read=dbHelper.getReadableDatabase();
        database_write=dbHelper.getWritableDatabase();
        FrameLayout frameLayout= (FrameLayout) findViewById(R.id.container_trial);
        Utils.trialHeader(dbHelper,frameLayout,StockDetailsActivity.this);

        // The progress bar is hidden only by the load observer below, on success or on error.
        Utils.showProgressBar(this);

        arrayList=new ArrayList<>();
        rv_stocks_datails= (RecyclerView) findViewById(R.id.rv_stocks_datails);
        start_date=getIntent().getStringExtra("start_date");
        end_date=getIntent().getStringExtra("end_date");
        headset_name=getIntent().getStringExtra("headset_name");
        // Nothing is loaded when the headset_name extra is absent: the list stays empty and no
        // adapter is attached.
        if (headset_name!=null){
            // The query and the cursor walk run on Schedulers.io(), and the result is delivered
            // back on the main thread for the RecyclerView.
            disposable.add(Observable.fromCallable(() -> {
                Cursor cursor_headsets=dbHelper.getStocksAllByHeadsetDate(start_date,end_date,headset_name,dbHelper.getReadableDatabase());
                // Each cursor row becomes one AddModel. Columns are looked up by name, so the
                // query must return headset_name, price, imei, date and id.
                while (cursor_headsets.moveToNext()) {
                     String headset_name = cursor_headsets.getString(cursor_headsets.getColumnIndex("headset_name"));
                     String price = cursor_headsets.getString(cursor_headsets.getColumnIndex("price"));
                     String add_key_imei = cursor_headsets.getString(cursor_headsets.getColumnIndex("imei"));
                     String date = cursor_headsets.getString(cursor_headsets.getColumnIndex("date"));
                     String id = cursor_headsets.getString(cursor_headsets.getColumnIndex("id"));
                    AddModel model = new AddModel();
                    model.setAdd_key_imei(add_key_imei);
                    model.setPrice(price);
                    model.setDate(date);
                    model.setHeadset(headset_name);
                    model.setId(id);
                    arrayList.add(model);
                }
                cursor_headsets.close();
                // Returns the field itself, not a copy, so the adapter and the activity share one
                // list.
                return arrayList;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ArrayList<AddModel>>() {
                @Override
                public void onNext(ArrayList<AddModel> stockArrayList) {
                    // The layout manager and adapter are attached only once the data has arrived.
                    rv_stocks_datails.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager=new LinearLayoutManager(StockDetailsActivity.this);
                    rv_stocks_datails.setLayoutManager(linearLayoutManager);
                    adapder=new RecyclerViewAdapder(StockDetailsActivity.this,stockArrayList);
                    rv_stocks_datails.setAdapter(adapder);
                    Utils.hideProgressBar();
                }
                @Override
                public void onError(Throwable e) {
                    Utils.hideProgressBar();
                    Utils.customMessage(StockDetailsActivity.this, "Some Error Occur...");
                }
                @Override
                public void onComplete() {
                }
            }));
        }

    }

    /**
     * Binds AddModel rows to item_row_layout. It keeps the list reference it was given, so changes
     * to that list show only after a notify call.
     */
    public class RecyclerViewAdapder extends RecyclerView.Adapter<RecyclerViewAdapder.MyViewHolder>{
        Context context;
        ArrayList<AddModel> arrayListAdptr;
        public RecyclerViewAdapder(Context context,ArrayList<AddModel> arrayList){
            this.context=context;
            this.arrayListAdptr=arrayList;
        }
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_layout, parent, false);
            return new MyViewHolder(itemView);
        }
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Shows the price, date, headset name and IMEI; the id is not displayed and is used
            // only by the click handler.
            AddModel model=arrayListAdptr.get(position);
            holder.text_price.setText(model.getPrice());
            holder.text_date.setText(model.getDate());
            holder.text_mobile_name.setText(model.getHeadset());
            holder.text_imei.setText(model.getAdd_key_imei());
        }

        @Override
        public int getItemCount() {
            return arrayListAdptr.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
             TextView text_imei,text_date,text_mobile_name,text_price;
            public MyViewHolder(View view) {
                super(view);
                text_imei=view.findViewById(R.id.text_imei);
                text_date=view.findViewById(R.id.text_date);
                text_mobile_name=view.findViewById(R.id.text_mobile);
                text_price=view.findViewById(R.id.text_price);
                // getAdapterPosition() is read at click time, so the dialog gets the row's current
                // values even after earlier rows were removed.
                view.setOnClickListener(v -> addUsersDialog(arrayListAdptr.get(getAdapterPosition()).getAdd_key_imei(),arrayListAdptr.get(getAdapterPosition()).getHeadset(),
                        arrayListAdptr.get(getAdapterPosition()).getPrice(),arrayListAdptr.get(getAdapterPosition()).getDate(),arrayListAdptr.get(getAdapterPosition()).getId()));
            }
        }
    }

    /**
     * Passes one row's fields to the dialog as Bundle arguments under the keys that initView reads
     * back: imei, h_name, price, date and id.
     */
    public void addUsersDialog(String imei,String h_name,String price,String date,String id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        AddUserDetailsDialog addUsersDetailsDailog = new AddUserDetailsDialog();
        Bundle args=new Bundle();
        args.putString("imei",imei);
        args.putString("h_name",h_name);
        args.putString("price",price);
        args.putString("date",date);
        args.putString("id",id);
        addUsersDetailsDailog.setArguments(args);
        addUsersDetailsDailog.show(ft, "ADD_UPDATE_DIALOG");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sent after a successful edit or delete, so any receiver registered in this process for the
     * stock_modify_broadcast action can refresh.
     */
    final void sendBroadcastMessg(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("stock_modify_broadcast");
        localBroadcastManager.sendBroadcast(intent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending loads and list updates, so their callbacks don't run after the
        // activity is gone.
        if (disposable !=null && !disposable.isDisposed()){
            disposable.dispose();
        }
        Utils.freeMemory();
    }

    /**
     * Edit and delete dialog for one stock row. It keeps the row's imei, h_name and id from its
     * arguments, and reaches into the hosting StockDetailsActivity for the database, list, adapter
     * and disposable. It therefore works only when shown from that activity.
     */
    public static class AddUserDetailsDialog extends DialogFragment implements View.OnClickListener{
        String imei,h_name,cart,id;
        protected TextInputEditText edt_imei, edt_mob_name, edt_date, edt_price;
        protected ImageView ivClose;
        protected Button btnSave,btn_delete;
        protected View rootView;
        StockDetailsActivity mainActivity;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Tapping outside the dialog does not close it.
            getDialog().setCanceledOnTouchOutside(false);
            View view = inflater.inflate(R.layout.add_users_dialog_layout, container, false);
            initView(view);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_close) {
                dismiss();
            }else if (v.getId() == R.id.btn_save){
                if (checkValidation()) {
                    // Runs of whitespace inside the name collapse to one space, e.g. ' Blue   Buds
                    // 200 ' becomes 'Blue Buds 200'.
                    final String h_name=edt_mob_name.getText().toString().trim().replaceAll("\\s+"," ");
                    final String price=edt_price.getText().toString().trim();
                    final String date=edt_date.getText().toString().trim();
                    // When the screen lists more than one row, the user chooses between updating
                    // every listed row and updating only this one. With a single row the choice is
                    // skipped.
                    if (mainActivity.arrayList.size()>1){
                        new AlertDialog.Builder(mainActivity).setMessage("Change all?")
                                .setPositiveButton("Change All",(dialog, which) -> updateAllData(h_name,price,date))
                                .setNegativeButton("Change",(dialog, which) -> updateSingleData(h_name,price,date) )
                                .show();
                    }else {
                        updateSingleData(h_name,price,date);
                    }
                }
            }
            if (v.getId()==R.id.btn_delete){
                android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.showProgressDialog(mainActivity);
                               // Only the count returned by deleteRowAdd decides what follows.
                               // deleteRowAddSales is called with the same id, but its result is
                               // ignored.
                               int i=mainActivity.dbHelper.deleteRowAdd(id,mainActivity.database_write);
                                mainActivity.dbHelper.deleteRowAddSales(id,mainActivity.database_write);
                                if (i>0){
                                    // The list update is wrapped in an Observable that runs on the
                                    // main thread, so the adapter notifications happen on the UI
                                    // thread and onComplete closes the dialog afterwards.
                                    mainActivity.disposable.add(Observable.fromCallable(() -> {
                                        // Removes only the first row with this id.
                                        // notifyItemRangeChanged then rebinds every row from x to
                                        // the end after the shift.
                                        for (int x=0;x<mainActivity.arrayList.size();x++){
                                            if (mainActivity.arrayList.get(x).getId().equals(id)){
                                                mainActivity.arrayList.remove(x);
                                                mainActivity.adapder.notifyItemRemoved(x);
                                                mainActivity.adapder.notifyItemRangeChanged(x, mainActivity.arrayList.size());
                                                break;
                                            }
                                        }
                                        return "success";
                                    }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
                                        @Override
                                        public void onNext(String value) {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Utils.hideProgressDialog();
                                            dismiss();

                                        }

                                        @Override
                                        public void onComplete() {
                                            Utils.hideProgressDialog();
                                            dismiss();
                                            Utils.customMessage(mainActivity,"Deleted");
                                            mainActivity.sendBroadcastMessg();

                                        }
                                    }));
                                }else {
                                    // When no stock row was deleted, only the progress dialog is
                                    // hidden and the edit dialog stays open.
                                    Utils.hideProgressDialog();
                                }
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }

        /**
         * Writes the new name and price for this row's id through updateAdd and updateAddSales. It
         * then replaces the matching list entry with a fresh AddModel that keeps the original IMEI
         * and id.
         */
        private void updateSingleData(String h_name,String price,String date) {
            Utils.showProgressDialog(mainActivity);
            int i=mainActivity.dbHelper.updateAdd(id,h_name,price,mainActivity.database_write);
            mainActivity.dbHelper.updateAddSales(id,h_name,price,mainActivity.database_write);
            // Success is judged by updateAdd's count alone. On success the edit dialog closes at
            // once, while the progress dialog stays until the list update completes.
            if (i>0){
                dismiss();
                final AddModel model = new AddModel();
                model.setAdd_key_imei(imei);
                model.setPrice(price);
                model.setDate(date);
                model.setHeadset(h_name);
                model.setId(id);
                mainActivity.disposable.add(Observable.fromCallable(() -> {
                    for (int x=0;x<mainActivity.arrayList.size();x++){
                        // Matching by id rather than by position finds the right entry even after
                        // earlier rows were removed.
                        if (mainActivity.arrayList.get(x).getId().equals(id)){
                            mainActivity.arrayList.set(x,model);
                            mainActivity.adapder.notifyItemChanged(x);
                            mainActivity.adapder.notifyItemRangeChanged(x, mainActivity.arrayList.size());
                            break;
                        }
                    }
                    return "success";
                }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.hideProgressDialog();

                    }

                    @Override
                    public void onComplete() {
                        Utils.hideProgressDialog();
                        Utils.customMessage(mainActivity,"Successfully Updated");
                        mainActivity.sendBroadcastMessg();
                    }
                }));
            }else {
                // When no stock row was updated, the dialog stays open and an error message is
                // shown.
                Utils.hideProgressDialog();
                Utils.customMessage(mainActivity, "Some Error Occur...");
            }
        }

        /**
         * Applies the new name and price to every listed row with one pair of DbHelper calls. It
         * then rebuilds the list from the old rows, using the new values.
         */
        private void updateAllData(String h_name, String price, String date) {
            Utils.showProgressDialog(mainActivity);
            mainActivity.disposable.add(Observable.fromCallable(() -> {
                ArrayList<IdsModel> arrayListIds=new ArrayList<>();
                // Snapshot of the rows taken before the database calls. newRows reads IMEIs and
                // ids from it by index k, which lines up with arrayListIds because both come from
                // the same list in the same order.
                ArrayList<AddModel> oldRows=new ArrayList<>(mainActivity.arrayList);
                for (int x=0;x<mainActivity.arrayList.size();x++){
                    // Ids are copied out first for the database calls; the list itself is
                    // replaced on the main thread in onNext.
                    arrayListIds.add(new IdsModel(mainActivity.arrayList.get(x).getId()));
                }
                ArrayList<AddModel> newRows=new ArrayList<>();
                // ArrayList.toString() wraps the elements in brackets and separates them with ',
                // '. Stripping every [ and ] leaves a comma-separated string of each IdsModel's
                // own toString, e.g. 'A, B, C' for three ids if each prints its id.
                mainActivity.dbHelper.updateAddAllItems(h_name,price,arrayListIds.toString().replaceAll("\\[","").replaceAll("\\]",""),mainActivity.database_write);
                mainActivity.dbHelper.updateAddAllSales(h_name,price,arrayListIds.toString().replaceAll("\\[","").replaceAll("\\]",""),mainActivity.database_write);
                // Refills the list with as many rows as before, each keeping its own IMEI and id
                // and carrying the new name, price and date.
                for (int k=0;k<arrayListIds.size();k++){
                    AddModel addModel=new AddModel();
                    addModel.setPrice(price);
                    addModel.setDate(date);
                    addModel.setHeadset(h_name);
                    addModel.setAdd_key_imei(oldRows.get(k).getAdd_key_imei());
                    addModel.setId(oldRows.get(k).getId());
                    newRows.add(addModel);
                }
                return newRows;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ArrayList<AddModel>>() {
                @Override
                public void onNext(ArrayList<AddModel> newRows) {
                    // The list is cleared and refilled in place rather than reassigned, because
                    // the adapter holds this same instance.
                    mainActivity.arrayList.clear();
                    mainActivity.arrayList.addAll(newRows);
                    mainActivity.adapder.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    Log.d("errorrrr", " "+e.toString());
                    Utils.hideProgressDialog();
                    dismiss();
                }

                @Override
                public void onComplete() {
                    Utils.hideProgressDialog();
                    dismiss();
                    Utils.customMessage(mainActivity,"Successfully Updated");
                    mainActivity.sendBroadcastMessg();
                }
            }));
        }

        /**
         * Wires the click listeners and fills the four fields from the arguments. mainActivity is
         * set here, and both save and delete depend on it.
         */
        private void initView(View view) {
            ivClose = view.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);

            edt_imei=view.findViewById(R.id.edt_imei);
            edt_mob_name=view.findViewById(R.id.edt_mobile);
            edt_date=view.findViewById(R.id.edt_date);
            edt_price=view.findViewById(R.id.edt_price);
            mainActivity= (StockDetailsActivity) getActivity();
            Bundle bundle=this.getArguments();
            // Without arguments the fields stay blank, and imei, h_name and id stay null.
            if (bundle!=null){
                imei=bundle.getString("imei",null);
                h_name=bundle.getString("h_name",null);
                id=bundle.getString("id",null);
                String  price=bundle.getString("price",null);
                String date=bundle.getString("date",null);
                edt_imei.setText(imei);
                edt_price.setText(price);
                edt_date.setText(date);
                edt_mob_name.setText(h_name);
            }
            btnSave = view.findViewById(R.id.btn_save);
            btn_delete=view.findViewById(R.id.btn_delete);
            btnSave.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
        }

        /**
         * Checks the fields in the same order twice: IMEI, name, date, price. The first pass sets
         * valid, and the second puts focus and an error on the first empty field only. E.g. with
         * IMEI filled but name and price empty, only the name field gets the error and false is
         * returned.
         */
        private boolean checkValidation() {
            boolean valid = true;

            if (Utils.isEmpty(edt_imei)) {
                valid = false;
            }else if (Utils.isEmpty(edt_mob_name)) {
                valid = false;
            }else if (Utils.isEmpty(edt_date)){
                valid=false;
            }else if (Utils.isEmpty(edt_price)){
                valid=false;
            }

            if (!valid) {
                if (Utils.isEmpty(edt_imei)) {
                    edt_imei.requestFocus();
                    edt_imei.setError("IMEI Can't be Empty!");
                }else if (Utils.isEmpty(edt_mob_name)) {
                    edt_mob_name.requestFocus();
                    edt_mob_name.setError("Mobile Name can't be empty!");
                }else if (Utils.isEmpty(edt_date)){
                    edt_date.requestFocus();
                    edt_date.setError("Date can't be empty!");
                }else if (Utils.isEmpty(edt_price)){
                    edt_price.requestFocus();
                    edt_price.setError("Price can't be empty!");
                }
            }
            return valid;
        }
    }
}
