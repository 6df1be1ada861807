// Stand-in for the AppLovin ad SDK (not served by any registry): records that it was initialised.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static boolean sInitialized;

    public static void initializeSdk(Context context) {
        sInitialized = true;
    }
}
