// Stand-in for Stetho (debugging bridge): a dumpapp plugin.
package com.facebook.stetho.dumpapp;

/**
 * Has no getName or dump, unlike Stetho's interface.
 */
public interface DumperPlugin {
}
