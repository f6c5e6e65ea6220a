/*
 * Loader callbacks that mirror the device's phone contacts into the app database. Loader id 1
 * queries the display name and number of each phone row. When the load finishes, an io-thread task
 * compares the stored contact count with the cursor's row count. When they differ, it deletes the
 * stored contacts and inserts every row again, with both fields passed through Utils.encrypt. The
 * subscription is held in a field and disposed once it completes or fails.
 */
package com.solletor.mobileshop;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class BackGroundContacts implements LoaderManager.LoaderCallbacks<Cursor> {

    Context context;
    /**
     * Holds the latest sync subscription; each finished load replaces it.
     */
    Disposable disposable;


    BackGroundContacts(Context context) {
        this.context = context;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id gets null, so only id 1 is served.
        if (id == 1) {

            return new CursorLoader(context,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.DATA1}, null, null, null);



        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The loader's cursor is read on the io thread; the loader owns it and closes it.
        disposable = Observable.fromCallable(() -> {
            DbHelper dbHelper = DbHelper.getInstance(context);
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor1 = dbHelper.contactCounts(database);

            // Re-import the contacts only when the stored count differs
            if (cursor1.moveToFirst()) {
                // Example: 40 stored and 42 on the device triggers a full rewrite; when the count
                // query returns no row, the sync is skipped entirely.
                int counts = cursor1.getInt(0);

                if (counts != cursor.getCount()) {
                    // Clearing first keeps the table from holding the old and the new copy
                    // together.
                    dbHelper.deleteContacts(dbHelper.getWritableDatabase());

                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                        // Name and number are both encrypted before they are stored.
                        dbHelper.insertContacts(Utils.encrypt(name), Utils.encrypt(phoneNumber), dbHelper.getWritableDatabase());
                    }
                }
            }
            cursor1.close();
            // The returned value is only a marker; onNext ignores it.
            return "success";
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {

                                   @Override
                                   public void onNext(String s) {

                                   }

                                   @Override
                                   public void onError(Throwable e) {

                                       // The null check guards the field before the finished
                                       // subscription is disposed.
                                       if (disposable != null) {
                                           if (!disposable.isDisposed()) {
                                               disposable.dispose();
                                           }
                                       }

                                   }

                                   @Override
                                   public void onComplete() {

                                       if (disposable != null) {
                                           if (!disposable.isDisposed()) {
                                               disposable.dispose();
                                           }
                                       }

                                   }

                               }



                );

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
