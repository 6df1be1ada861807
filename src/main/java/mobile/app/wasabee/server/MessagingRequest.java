/*
 * Sends a pre-built message string as the raw body of a Volley string request, with the stored
 * token as a bearer Authorization header. The server's reply reaches the listener as a string.
 */
package mobile.app.wasabee.server;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.util.PreferencesManager;

/**
 * Implement a messaging request - sms or text.
 * Adds token headers to every message.
 */
public class MessagingRequest extends StringRequest {

    private PreferencesManager mPreferencesManager;
    private String mMessageBody;

    public MessagingRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                            String messageBody) {
        super(method, url, listener, errorListener);
        this.mMessageBody = messageBody;
        mPreferencesManager = PreferencesManager.getInstance(WasabeeApplication.getInstance().getContext());
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        String token = mPreferencesManager.getAuthToken();
        Map<String, String> headers = new HashMap<>();
        // Only the Authorization header is set: unlike CustomJsonObjectRequest, there is no
        // Accept-Language header and no 401 renewal.
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;
        try {
            // The body is encoded as UTF-8 explicitly; a null body makes getBytes throw, which is
            // caught and logged.
            body = mMessageBody.getBytes("UTF-8");
        } catch (Exception e){
            Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
            e.printStackTrace();
        }

        if (body == null) {
            // Falls back to Volley's default body, which is built from getParams() and is null
            // when no params are given.
            body = super.getBody();
        }

        return body;
    }
}
