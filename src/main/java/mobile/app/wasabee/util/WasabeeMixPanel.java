package mobile.app.wasabee.util;

import android.content.Context;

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
        MixpanelAPI.getInstance(context, MIXPANEL_TOKEN).track(event, properties);
    }
}
