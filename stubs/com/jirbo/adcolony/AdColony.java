// Stand-in for the AdColony ad SDK (not served by any registry): keeps its configuration, shows no ads.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    private static String sAppId;
    private static String sCustomId;
    private static boolean sPaused;

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        sAppId = appId;
    }

    public static void setCustomID(String customId) {
        sCustomId = customId;
    }

    public static void pause() {
        sPaused = true;
    }

    public static void resume(Activity activity) {
        sPaused = false;
    }
}
