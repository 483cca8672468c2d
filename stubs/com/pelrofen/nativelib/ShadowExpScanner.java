/*
 * Stand-in for the native engine libExpScanner, which is not part of the sources and can't be had.
 * A Robolectric shadow of ExpScanner, registered only in the tests' robolectric.properties.
 */
package com.pelrofen.nativelib;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ExpScanner.class)
public class ShadowExpScanner {

    /** The engine's code for a licence it does not accept. */
    static final int LICENSE_REFUSED = -10;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    /** Stands in for the engine's licence check: refuses whatever the key. */
    @Implementation
    protected static int InitEngine(Context context, String filePath, String[] pkgNames, String versionName, byte[] license) {
        return LICENSE_REFUSED;
    }

    /** Nothing to free. */
    @Implementation
    protected static void Destroy() {
    }
}
