package com.solletor.mobileshop;

import android.database.sqlite.SQLiteDatabase;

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
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        setStatic(DbHelper.class, "instance", null);
        setStatic(SharedPrefManager.class, "mInstance", null);
        Cart.getContents().clear();
        MainActivity.notificationCountCartMain = 0;
        QrResultSellActivity.notificationCountCart = 0;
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

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
