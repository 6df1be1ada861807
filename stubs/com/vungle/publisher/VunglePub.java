// Stand-in for the Vungle ad SDK (not served by any registry): initialises, shows no ads.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();
    private final AdConfig mGlobalAdConfig = new AdConfig();
    private String mAppId;
    private boolean mPaused;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, String appId) {
        mAppId = appId;
        return true;
    }

    public AdConfig getGlobalAdConfig() {
        return mGlobalAdConfig;
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }
}
