package mobile.app.wasabee.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobile.app.wasabee.listener.OnGcmRegisteredListener;

/**
 * Registers the app for push messages and keeps the registration id.
 */
public class OfferWallRegistrar {

    private static final String PREFERENCES_NAME = "gcm_registration";
    private static final String REGISTRATION_ID = "registrationId";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private OnGcmRegisteredListener mListener;

    public OfferWallRegistrar(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setOnRegisteredListener(OnGcmRegisteredListener listener) {
        mListener = listener;
    }

    /** The stored registration id, or null when the app isn't registered. */
    public String getRegistrationId() {
        return mPreferences.getString(REGISTRATION_ID, null);
    }

    public void registerInBackground(final String senderId) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(mContext).register(senderId);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String) {
                    mPreferences.edit().putString(REGISTRATION_ID, (String) result).apply();
                    if (mListener != null) {
                        mListener.OnGcmRegistered((String) result);
                    }
                } else if (mListener != null) {
                    mListener.OnGcmRegistrationError((Exception) result);
                }
            }
        }.execute();
    }
}
