// Stand-in for the push-box ad SDK's request builder (an ad SDK is not rebuilt): remembers when an
// ad was last shown.
package mobile.app.wasabee;

import android.content.Context;

public class AdRequestBuilder {

    public static void saveLastShownDate(Context context) {
        context.getSharedPreferences("ads", Context.MODE_PRIVATE).edit()
                .putLong("lastShown", System.currentTimeMillis()).apply();
    }
}
