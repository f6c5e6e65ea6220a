/*
 * Shows contact records from the local database in a RecyclerView, loading them a page at a time
 * as the user scrolls down. Each page is read and decrypted on an io thread, then appended to
 * arrayList on the main thread, which the adapter reads directly. offset, isLoading, isScrolling
 * and previousTotal together decide when the next page is requested. Subscriptions live in one
 * CompositeDisposable that is cleared in onDestroy.
 */
package com.solletor.mobileshop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ReadContactsActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    ArrayList<ContactModel> arrayList;
    SQLiteDatabase database;
    DbHelper dbHelper;
    String search_text = "";
    CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Cleared by the first page, so the progress bar is hidden only once.
     */
    boolean isFirstRv = true;
    /**
     * Set while a fetch is in flight and cleared in onNext or onError, so no second request starts
     * before the current one settles.
     */
    boolean isScrolling = false;
    int count = 0;
    private int previousTotal = 0;
    private boolean isLoading = true;
    /**
     * The next page is requested once the last visible item is within 20 items of the end of the
     * list.
     */
    private int viewThreshold = 20;
    private int visibleItemCount, totalItemCount, pastVisibleItems, offset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_contacts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arow);
        getSupportActionBar().setTitle("Enquiry");

        arrayList = new ArrayList<>();
        recyclerView = findViewById(R.id.rv_contacts);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The progress bar stays up until the first page arrives or the fetch fails.
        Utils.showProgressBar(ReadContactsActivity.this);
        dbHelper = DbHelper.getInstance(getApplicationContext());
        database = dbHelper.getReadableDatabase();
        recyclerView.setAdapter(new ContactsAdapter());
        fetchData();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    // isLoading starts true and turns false only once the item count has grown
                    // past previousTotal, meaning a page has arrived. Example: the first 20 rows
                    // give total 20 > 0, so previousTotal becomes 20; with 8 children and first
                    // visible 0, 20 - 8 = 12 <= 0 + 20, so offset 20 is fetched. A page with no
                    // rows never raises the total, so paging stops there.
                    if (isLoading && totalItemCount > previousTotal) {
                        isLoading = false;
                        previousTotal = totalItemCount;
                    }
                    if (!isLoading && !isScrolling && (totalItemCount - visibleItemCount) <= (pastVisibleItems + viewThreshold)) {
                        isScrolling = true;
                        offset += 20;
                        fetchData();
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Appends the page at offset, decrypted, on an io thread.
     */
    void fetchData() {
        disposable.add(Observable.fromCallable(() -> {
            // search_text is passed as both filter arguments, and the offset is passed as a
            // string.
            Cursor c = dbHelper.getFilteredContacts(search_text, search_text, String.valueOf(offset), database);
            ArrayList<ContactModel> page = new ArrayList<>();
            while (c.moveToNext()) {
                page.add(new ContactModel(Utils.decrypt(c.getString(c.getColumnIndex("headset"))),
                        Utils.decrypt(c.getString(c.getColumnIndex("name")))));
            }
            c.close();
            return page;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<ContactModel>>() {
                    @Override
                    public void onNext(ArrayList<ContactModel> page) {
                        // The old size is the insert start; for example 20 existing plus 20 new
                        // gives notifyItemRangeInserted(20, 20).
                        count = arrayList.size();
                        arrayList.addAll(page);
                        recyclerView.getAdapter().notifyItemRangeInserted(count, page.size());
                        if (isFirstRv) {
                            isFirstRv = false;
                            Utils.hideProgressBar();
                        }
                        isScrolling = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Nothing is appended, so the item count stays the same and isLoading, set
                        // by the scroll listener, keeps further pages from being requested.
                        Utils.hideProgressBar();
                        isScrolling = false;
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.text_contact_name.setText(arrayList.get(position).getName());
            holder.text_contact_number.setText(arrayList.get(position).getNumber());
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text_contact_name, text_contact_number;

            MyViewHolder(View v) {
                super(v);
                text_contact_name = v.findViewById(R.id.text_contact_name);
                text_contact_number = v.findViewById(R.id.text_contact_number);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Consumes every menu item, including ones other than home.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes pending fetches, so onNext never touches the views after the activity
        // is destroyed.
        disposable.clear();
    }
}
