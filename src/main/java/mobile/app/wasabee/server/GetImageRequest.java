/*
 * Downloads and decodes an image through Volley's ImageRequest, authenticating with the user's
 * MSISDN in custom X-API headers rather than a bearer token.
 */
package mobile.app.wasabee.server;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.SecurityUtils;

public class GetImageRequest extends ImageRequest {
    private String mUserMsisdn;

    public GetImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener, String userMsisdn) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
        this.mUserMsisdn = userMsisdn;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        // All three headers are rebuilt on every getHeaders call, so the date is current for each
        // attempt. The secret header comes from SecurityUtils.getBase64String applied to the
        // MSISDN and a constant key string.
        params.put("X-API-Date", DateTimeUtils.getJavaScriptFriendlyDateString());
        params.put("X-API-Authentication-Id", this.mUserMsisdn);
        params.put("X-API-Authentication-Secret", SecurityUtils.getBase64String(this.mUserMsisdn, "a_secret_key"));
        return params;
    }
}
