// Stand-in for Fabric: accepts the crash-reporting kits and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns nothing; Fabric's with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
