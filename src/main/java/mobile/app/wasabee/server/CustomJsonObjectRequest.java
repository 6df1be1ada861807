/*
 * Wraps Volley JSON requests so each one carries the stored bearer token and an Accept-Language
 * header, and recovers from a 401 reply by fetching a fresh token and sending the request again.
 * Renewal starts either from deliverError, through JsonRequestManager, or from
 * parseNetworkResponse, by queueing a device login. Both paths take listeners from the same two
 * factory methods. The token kept in PreferencesManager is the state shared by the failed request,
 * the renewal and the retry.
 */
package mobile.app.wasabee.server;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.util.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for every request to the server.
 * Adds headers to the requests.
 * Adds support for 401 Unauthorized responses.
 * Renews token and resends requests after 401 error.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    /**
     * Method, URL, body and both listeners are kept so the renewal success listener can rebuild an
     * identical request.
     */
    private int mMethod;
    private String mUrl;

    protected PreferencesManager mPreferencesManager;
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;
    private JSONObject mJsonRequest;

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mMethod = method;
        mUrl = url;
        mJsonRequest = jsonRequest;
        mListener = listener;
        mErrorListener = errorListener;
        mPreferencesManager = PreferencesManager.getInstance(WasabeeApplication.getInstance().getContext());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        Log.d("CustomObjectRequest " + c.getTime(), mUrl );


    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        String token = mPreferencesManager.getAuthToken();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        // The device language is sent first, with English as a lower-weight fallback, e.g. "de,
        // en;q=0.7" for a German locale.
        headers.put("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7");
        return headers;
    }

    @Override
    public void deliverError(VolleyError error) {
        try {
            // A null networkResponse means no HTTP reply arrived, as with a timeout. Only a real
            // 401 status starts renewal, and every other error goes straight to the caller's error
            // listener.
            if(error.networkResponse != null && error.networkResponse.statusCode == 401){
                // The original listeners are not called here; the caller hears back through the
                // retry or through the renewal error listener.
                JsonRequestManager.getInstance(WasabeeApplication.getInstance().getApplicationContext()).createAuthenticationRequest(createAuthenticationRequestSuccessListener(), createAuthenticationRequestErrorListener());
            } else {
                super.deliverError(error);
            }
        } catch (Exception e){
            Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // A 401 reaching parsing is answered by queueing a device login whose body carries the
        // device id and, when one is stored, the MSISDN.
        if(response.statusCode == 401){
            JSONObject deviceInfoObj = new JSONObject();
            try {
                deviceInfoObj.put("device_id", mPreferencesManager.getUserDeviceId());

                String msisdn = mPreferencesManager.getUserMsisdn();

                if(msisdn != null && !msisdn.isEmpty()){
                    deviceInfoObj.put(RequestConstants.MSISDN, msisdn);
                }
            } catch (JSONException e) {
                Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
                e.printStackTrace();
            }

            // A plain JsonObjectRequest is used, so the login itself gets no token header or 401
            // handling from this class.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/auth/local/device", deviceInfoObj, createAuthenticationRequestSuccessListener(), createAuthenticationRequestErrorListener());
            WasabeeApplication.getInstance().addToRequestQueue(jsonRequest, "WasabeeApplication");
            return null;
        }
        return super.parseNetworkResponse(response);
    }

    /**
     * When new token is obtained, create the same request with the same parameters and send it to server
     *
     */
    protected Response.Listener<JSONObject> createAuthenticationRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A reply without a "token" key throws here and is only logged, so no retry is
                    // queued.
                    String token = jsonObject.getString("token");
                    String prefToken = PreferencesManager.getInstance(WasabeeApplication.getInstance().getContext()).getAuthToken();
                    // The token is stored and the request retried only when the reply holds a
                    // non-empty token that differs from the stored one; a reply repeating the
                    // stored token queues nothing.
                    if((prefToken == null || !prefToken.equals(token)) && token != null && !token.isEmpty()){
                        PreferencesManager.getInstance(WasabeeApplication.getInstance().getContext()).setAuthToken(token);
                        // A new request object is queued instead of re-adding this one, and its
                        // getHeaders reads the token just saved.
                        WasabeeApplication.getInstance().addToRequestQueue(new CustomJsonObjectRequest(mMethod, mUrl, mJsonRequest, mListener, mErrorListener), "WasabeeApplication");
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }

    protected Response.ErrorListener createAuthenticationRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // No new token: the original request fails with the renewal's error
                mErrorListener.onErrorResponse(volleyError);
            }
        };
    }
}
