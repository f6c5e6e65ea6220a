/*
 * Test helpers for the app's Robolectric tests. reset runs first: it puts RxJava's io and Android
 * main-thread schedulers on trampoline and nulls the DbHelper and SharedPrefManager instance
 * fields. It also empties the cart, zeroes both badge counters and wipes the in-process Firebase
 * tree. signedUp then writes a profile row and the terms flag through those same singletons. db
 * and write reach DbHelper through the Robolectric application, and laidOut gives a RecyclerView a
 * real size so its rows exist.
 */
package com.solletor.mobileshop;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up: rx work runs inside the call, and the app's static state (kept by Robolectric from
 * one test to the next) starts empty.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void reset() {
        // Trampoline runs each task on the calling thread, so io and main-thread work has finished
        // by the time the call that started it returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // The fields are named as strings, so a rename in DbHelper or SharedPrefManager makes
        // setStatic throw an AssertionError.
        setStatic(DbHelper.class, "instance", null);
        setStatic(SharedPrefManager.class, "mInstance", null);
        Cart.getContents().clear();
        MainActivity.notificationCountCartMain = 0;
        QrResultSellActivity.notificationCountCart = 0;
        // Null at the empty root path makes the FirebaseDatabase stub drop its whole tree.
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    /** A stored profile and accepted terms: the app goes straight to its home screen. */
    static void signedUp() {
        db().inserNav("Asha", "asha@shop.example", "Asha Mobiles", "9876543210", "Pune", write());
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setAddOrSell("TandC", "accepted");
    }

    static DbHelper db() {
        return DbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static SQLiteDatabase write() {
        return db().getWritableDatabase();
    }

    /** The list measured and laid out 480 wide, so that its rows have views. */
    static RecyclerView laidOut(RecyclerView list, int height) {
        // EXACTLY specs fix the size whatever the content wants, so the list has room to create
        // row views before layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing field, fails the test at once instead of
            // leaving stale state.
            throw new AssertionError(e);
        }
    }
}
