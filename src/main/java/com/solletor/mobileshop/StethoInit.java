/*
 * Application subclass that sets up app-wide services when the process starts: Utils, Crashlytics
 * through Fabric, Firebase Realtime Database offline persistence, and Stetho with dumpapp and the
 * WebKit inspector. The dumpapp plugin provider copies Stetho's default plugins into its own list.
 */
package com.solletor.mobileshop;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.google.firebase.database.FirebaseDatabase;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class StethoInit extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        Fabric.with(this, new Crashlytics());
        // Firebase's setPersistenceEnabled throws if the database instance has already been used,
        // so that failure is caught and printed and startup continues.
        try {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(
                        new SampleDumperPluginProvider(this))
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                .build());
    }

    private static class SampleDumperPluginProvider implements DumperPluginsProvider {
        private final Context mContext;

        public SampleDumperPluginProvider(Context context) {
            mContext = context;
        }

        @Override
        public Iterable<DumperPlugin> get() {
            ArrayList<DumperPlugin> plugins = new ArrayList<>();
            // Builds the plugin list from Stetho's defaults for the context stored in the
            // constructor.
            for (DumperPlugin plugin : Stetho.defaultDumperPluginsProvider(mContext).get()) {
                plugins.add(plugin);
            }
            return plugins;
        }
    }



}
