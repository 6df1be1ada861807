package mobile.app.wasabee.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mobile.app.wasabee.server.RequestConstants;

/**
 * Keeps the referrer that the store hands over on install: the whole referrer for the campaign's
 * pixel, a "wasabee_<code>" referral for the multilevel network, and the "sid" (CPA) and
 * "rsassid" (offers) parameters.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        PreferencesManager preferences = PreferencesManager.getInstance(context);
        preferences.setCampaignReferrer(referrer);
        String decoded = Uri.decode(referrer);
        int start = decoded.indexOf(RequestConstants.REFERRER_KEYWORD);
        if (start >= 0) {
            int end = decoded.indexOf('&', start);
            preferences.setInstallReferrer(decoded.substring(start + RequestConstants.REFERRER_KEYWORD.length(),
                    end < 0 ? decoded.length() : end));
        }
        Uri parameters = Uri.parse("?" + decoded);
        if (parameters.getQueryParameter("sid") != null) {
            preferences.setCpaReferrer(parameters.getQueryParameter("sid"));
        }
        if (parameters.getQueryParameter("rsassid") != null) {
            preferences.setRSASSID(parameters.getQueryParameter("rsassid"));
        }
    }
}
