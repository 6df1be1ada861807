/*
 * Fetches the user's pending SKUs with MSISDN-based X-API headers. The reply body is a JSON array,
 * which is adapted to the JSONObject type that JsonObjectRequest listeners expect.
 */
package mobile.app.wasabee.server;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.SecurityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingSkusRequest extends JsonObjectRequest {
    private String mUserMsisdn;

    public PendingSkusRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String userMsisdn) {
        super(method, url, jsonRequest, listener, errorListener);

        this.mUserMsisdn = userMsisdn;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("X-API-Date", DateTimeUtils.getJavaScriptFriendlyDateString());
        // The MSISDN identifies the user, and the secret header is derived from it by
        // SecurityUtils.getBase64String with a constant key. The date is regenerated on each call.
        params.put("X-API-Authentication-Id", this.mUserMsisdn);
        params.put("X-API-Authentication-Secret", SecurityUtils.getBase64String(this.mUserMsisdn, "a_secret_key"));
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONArray jsonArray = new JSONArray(jsonString);
            JSONObject jsonObject = new JSONObject();
            // The array is wrapped under "response", e.g. a body [{"sku":"a"}] reaches the
            // listener as {"response":[{"sku":"a"}]}.
            jsonObject.put("response", jsonArray);
            result = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
            result = Response.error(new ParseError(e));
        }
        return result;
    }
}
