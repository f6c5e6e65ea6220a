// Stand-in for Stetho (debugging bridge): supplies dumpapp plugins.
package com.facebook.stetho;

import com.facebook.stetho.dumpapp.DumperPlugin;

public interface DumperPluginsProvider {

    Iterable<DumperPlugin> get();
}
