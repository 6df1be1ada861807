// Stand-in for the push-box ad SDK's banner view (an ad SDK is not rebuilt): shows no ad.
package mobile.app.wasabee;

import android.content.Context;
import android.view.View;

public class BannerAdView extends View {

    Thread updateThread;

    public BannerAdView(Context context) {
        super(context);
    }

    void updateAd() {
    }
}
