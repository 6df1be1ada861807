/*
 * Holds one offer-wall entry's text, identifiers and credit amount, and fetches its logo bitmap in
 * the background so a list adapter can show it once it arrives. Callers fill the public fields or
 * use the constructor, then call loadImage with the adapter that displays the offer. The task
 * downloads mLogoUrl off the main thread, stores the bitmap in mImage and asks that adapter to
 * refresh. Until a download succeeds getImage returns null, so the adapter has to cope with a
 * missing image.
 */
package mobile.app.wasabee.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobile.app.wasabee.adapter.OfferwallAppAdapter;

public class AdwallOffer {

    public String mTitle, mDescription;
    public String mAdId, mLogoUrl, mCredits, mObjectiveUrl, mAppId, mAppRemains;
    public int mWeight;

    /**
     * Stays null until a download succeeds; a failed load leaves it null and only logs.
     */
    private Bitmap mImage;

    private OfferwallAppAdapter mAdapter;

    public AdwallOffer(){}

    public AdwallOffer(String title, String desc, String logo, String id, String appId, String creditNumber) {
        this.mTitle = title;
        this.mDescription = desc;
        this.mAdId = id;
        this.mLogoUrl = logo;
        this.mImage = null;
        this.mAppId = appId;
        this.mCredits = creditNumber;
    }

    public int getmWeight() {
        return this.mWeight;
    }

    public void setmWeight(int mWeight) {
        this.mWeight = mWeight;
    }
    public String getmAdId() {
        return this.mAdId;
    }

    public String getmCredits() {
        return this.mCredits;
    }

    public String getmAppId() {
        return this.mAppId;
    }

    public String getmLogoUrl() {
        return this.mLogoUrl;
    }

    public String getmDescription() {
        return this.mDescription;
    }

    public String getmTitle() {
        return this.mTitle;
    }

    public String getmObjectiveUrl() {
        return this.mObjectiveUrl;
    }

    public String getmAppRemains() {
        return this.mAppRemains;
    }

    public Bitmap getImage() {
        return this.mImage;
    }

    public OfferwallAppAdapter getAdapter() {
        return this.mAdapter;
    }

    public void setAdapter(OfferwallAppAdapter adapter) {
        this.mAdapter = adapter;
    }

    /**
     * Stores the adapter before starting the task, because the task notifies whatever mAdapter
     * holds when it finishes; a null or empty URL skips the download and leaves the image as it
     * was.
     */
    public void loadImage(OfferwallAppAdapter adapter) {
        this.mAdapter = adapter;
        if (null != this.mLogoUrl && !this.mLogoUrl.equals("")) {
            // Load offer image
            new ImageLoadTask().execute(this.mLogoUrl);
        }
    }

    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Ignores args and reads the URL again through getmLogoUrl; any exception is logged and
         * becomes a null result.
         */
        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap category = null;
            try {
                category = getBitmapFromURL(getmLogoUrl());
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                e.printStackTrace();
            }

            return category;

        }

        /**
         * Runs on the main thread, so this is where mImage is set and notifyDataSetChanged lets
         * the adapter redraw with the new image.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (null != bitmap) {
                mImage = bitmap;
                if (null != mAdapter) {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                Log.i("ImageLoadTask", "Failed to load " + getmTitle() + " image");
            }

            super.onPostExecute(bitmap);
        }

    }

    /**
     * Opens the connection, decodes the whole stream into a bitmap and closes both. Returns null
     * when an IOException occurs, and BitmapFactory also yields null for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
