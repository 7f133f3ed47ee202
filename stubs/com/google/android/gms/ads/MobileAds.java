// Stand-in for Google Mobile Ads' MobileAds (the SDK's entry point): ads are not served here, so
// initializing does nothing and the SDK's debug menu has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {}

    /** Starts the SDK once per process; here it only records that it was asked to. */
    public static void initialize(Context context) {
        initialized = true;
    }

    /** The SDK's ad-inspection menu for an ad unit: with no SDK here, it is logged instead. */
    public static void openDebugMenu(Context context, String adUnitId) {
        Log.i("MobileAds", "debug menu for ad unit " + adUnitId + " (no ads SDK; initialized: " + initialized + ")");
    }
}
