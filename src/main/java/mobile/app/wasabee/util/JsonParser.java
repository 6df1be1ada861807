package mobile.app.wasabee.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import mobile.app.wasabee.server.RequestConstants;

/**
 * Reads the server's answers into the stored settings.
 */
public class JsonParser {

    /** Stores the settings that the server keeps for the user; a key it doesn't send is left as it is. */
    public static void parsePreferencesFromServer(Context context, JSONObject preferences) throws JSONException {
        PreferencesManager manager = PreferencesManager.getInstance(context);
        if (preferences.has(RequestConstants.NOTIFICATIONS_PREF)) {
            manager.setNotificationsEnabled(preferences.getBoolean(RequestConstants.NOTIFICATIONS_PREF));
        }
        if (preferences.has(RequestConstants.DAILY_REWARDS_NOTIFICATION_ENABLED)) {
            manager.setDailyRewardsNotificationEnabled(preferences.getBoolean(RequestConstants.DAILY_REWARDS_NOTIFICATION_ENABLED));
        }
        String[] credits = {RequestConstants.LEVEL1_CREDITS, RequestConstants.LEVEL2_CREDITS, RequestConstants.LEVEL3_CREDITS};
        for (int level = 1; level <= credits.length; level++) {
            if (preferences.has(credits[level - 1])) {
                manager.setMultilevelLevelCredits(level, preferences.getInt(credits[level - 1]));
            }
        }
    }
}
