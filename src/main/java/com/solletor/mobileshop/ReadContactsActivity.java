package com.solletor.mobileshop;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

/**
 * "Enquiry" screen listing ContactModel entries from the app database.
 */
public class ReadContactsActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    ArrayList<ContactModel> arrayList;
    SQLiteDatabase database;
    DbHelper dbHelper;
    String search_text = "";
    CompositeDisposable disposable = new CompositeDisposable();
    boolean isFirstRv = true;
    boolean isScrolling = false;
    int count = 0;
    private int previousTotal = 0;
    private boolean isLoading = true;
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
        // The list's own size does not depend on its contents, so item changes skip a full
        // re-layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The progress bar is shown before the database is opened.
        Utils.showProgressBar(ReadContactsActivity.this);
        dbHelper = DbHelper.getInstance(getApplicationContext());
        // A read-only handle is enough for listing.
        database = dbHelper.getReadableDatabase();
    }

}
