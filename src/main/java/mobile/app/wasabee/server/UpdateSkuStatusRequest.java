/*
 * Sends an SKU status change with MSISDN-based X-API headers. Here the secret header is derived
 * from a small JSON document of purchase id, SKU and status, not from the MSISDN.
 */
package mobile.app.wasabee.server;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.SecurityUtils;

import org.json.JSONObject;

public class UpdateSkuStatusRequest extends JsonObjectRequest {
    /**
     * These two values are meant for the status argument.
     */
    public static final String SKU_STATUS_CONSUMED = "consumed";
    public static final String SKU_STATUS_PENDING = "pending";

    private String mUserMsisdn;
    private String mSku;
    private String mUuid;
    private String mStatus;

    public UpdateSkuStatusRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject>
            listener, Response.ErrorListener errorListener, String userMsisdn, String uuid, String sku, String status) {
        super(method, url, jsonRequest, listener, errorListener);

        this.mUserMsisdn = userMsisdn;
        this.mUuid = uuid;
        this.mSku = sku;
        this.mStatus = status;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("X-API-Date", DateTimeUtils.getJavaScriptFriendlyDateString());
        params.put("X-API-Authentication-Id", this.mUserMsisdn);
        // The secret is recomputed on every getHeaders call from the constructor's uuid, sku and
        // status, independent of the jsonRequest body sent to the server.
        params.put("X-API-Authentication-Secret", SecurityUtils.getBase64String(createBodyJson(this.mUuid, this.mSku, this.mStatus), "a_secret_key"));
        return params;
    }

    private String createBodyJson(String uuid, String sku, String status) {
        JsonObject json = new JsonObject();
        // Gson's JsonObject keeps insertion order, so uuid "u1", sku "s1" and status "consumed"
        // give {"_id":"u1","sku":"s1","status":"consumed"}. Reordering these lines changes the
        // string passed to getBase64String.
        json.addProperty("_id", uuid);
        json.addProperty("sku", sku);
        json.addProperty("status", status);
        Log.d("JSON", "JSON CREATE BODY  " + json.toString());
        return json.toString();
    }
}
