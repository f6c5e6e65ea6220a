// Stand-in for Stetho (debugging bridge): supplies the web inspector's modules; there are none.
package com.facebook.stetho;

/**
 * Declares no get method, unlike Stetho's interface.
 */
public interface InspectorModulesProvider {
}
