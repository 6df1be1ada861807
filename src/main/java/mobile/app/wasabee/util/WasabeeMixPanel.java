package mobile.app.wasabee.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the registration funnel's steps to the analytics service.
 */
public class WasabeeMixPanel {

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public enum TrackTypes {
        TrackFunnel
    }

    public static void TrackDataPoint(Context context, TrackTypes type, String event, String value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", type.name());
            properties.put("value", value);
        } catch (JSONException e) {
            return;
        }
        // mixpanel-android 4.6.4 reads its debug flag with "flags &= FLAG_DEBUGGABLE", which clears
        // the app's other ApplicationInfo flags (FLAG_INSTALLED among them); they are put back.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int flags = applicationInfo.flags;
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        applicationInfo.flags = flags;
        mixpanel.track(event, properties);
    }
}
