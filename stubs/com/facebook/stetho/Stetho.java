// Stand-in for Stetho (debugging bridge): accepts its set-up and serves nothing.
package com.facebook.stetho;

import android.content.Context;

import com.facebook.stetho.dumpapp.DumperPlugin;

import java.util.Collections;

public class Stetho {

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    public static void initialize(Initializer initializer) {
    }

    public static DumperPluginsProvider defaultDumperPluginsProvider(Context context) {
        return () -> Collections.<DumperPlugin>emptyList();
    }

    public static InspectorModulesProvider defaultInspectorModulesProvider(Context context) {
        return new InspectorModulesProvider() {
        };
    }

    public static class InitializerBuilder {

        /**
         * The enable methods drop their provider, where Stetho's builder keeps it for initialize
         * to start.
         */
        public InitializerBuilder enableDumpapp(DumperPluginsProvider provider) {
            return this;
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider provider) {
            return this;
        }

        public Initializer build() {
            return new Initializer();
        }
    }

    public static class Initializer {
    }
}
