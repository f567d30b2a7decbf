// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): remembers that it was
// set up; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static boolean initialized;

    public static void with(Context context, Crashlytics kit) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
