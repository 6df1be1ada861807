package mobile.app.wasabee.util;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import mobile.app.wasabee.server.JsonRequestManager;

/**
 * Reports a post-install event of an ad campaign to the ad service (the tracking pixel). Without
 * a campaign referrer there is nothing to attribute and nothing is sent.
 */
public class PostInstallationPixelTask extends AsyncTask<Void, Void, Integer> {

    private final String mPixelUrl;
    private final String mDeviceId;
    private final String mPackageName;
    private final String mCampaignReferrer;
    private final String mEvent;

    /**
     * @param pixelUrl the pixel's address, or null for the ad service's install pixel
     * @param deviceId the device id to report, or null for none
     * @param packageName the installed package to report, or null for none
     */
    public PostInstallationPixelTask(String pixelUrl, String deviceId, String packageName, String campaignReferrer, String event) {
        mPixelUrl = pixelUrl != null ? pixelUrl : JsonRequestManager.PUSH_OFFERWALL_APPS;
        mDeviceId = deviceId;
        mPackageName = packageName;
        mCampaignReferrer = campaignReferrer;
        mEvent = event;
    }

    /** Returns the HTTP status of the pixel, or -1 when nothing was sent. */
    @Override
    protected Integer doInBackground(Void... params) {
        if (mCampaignReferrer == null || mCampaignReferrer.isEmpty()) {
            return -1;
        }
        Uri.Builder uri = Uri.parse(mPixelUrl).buildUpon()
                .appendQueryParameter("referrer", mCampaignReferrer)
                .appendQueryParameter("event", mEvent);
        if (mDeviceId != null) {
            uri.appendQueryParameter("device_id", mDeviceId);
        }
        if (mPackageName != null) {
            uri.appendQueryParameter("package", mPackageName);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
