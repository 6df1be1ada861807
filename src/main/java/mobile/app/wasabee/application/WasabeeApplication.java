package mobile.app.wasabee.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import mobile.app.wasabee.service.WasabeeService;

/**
 * The application: keeps its instance and the Volley request queue that all server calls share.
 */
public class WasabeeApplication extends Application {

    public static final String TAG = "WasabeeApplication";

    private static WasabeeApplication sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        try {
            startService(new Intent(this, WasabeeService.class));
        } catch (IllegalStateException e) {
            // Started in the background (by a sync or an alarm), the app may not start services
            // from API 26; the service then runs from the next start in the foreground.
            Log.w(TAG, "Service not started in the background", e);
        }
    }

    public static WasabeeApplication getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag == null || tag.isEmpty() ? TAG : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
