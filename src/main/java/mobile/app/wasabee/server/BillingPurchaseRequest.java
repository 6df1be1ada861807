/*
 * Posts a purchase record to the server with a raw JSON string body. The purchase signature goes
 * in its own header, next to the stored bearer token and a language preference. The caller
 * supplies both the serialized JSON and the signature, and the class only carries them into the
 * request.
 */
package mobile.app.wasabee.server;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.util.PreferencesManager;

public class BillingPurchaseRequest extends StringRequest {
    private String mJsonParams;
    private String mPurchaseSignature;

    public BillingPurchaseRequest(String url, String jsonParams, String purchaseSignature, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.mPurchaseSignature = purchaseSignature;
        this.mJsonParams = jsonParams;
    }

    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        Map<String, String> params = new HashMap<>();
        // The token is read from preferences each time Volley builds headers, so a token stored
        // after construction is still used.
        params.put("Authorization", "Bearer " + PreferencesManager.getInstance(WasabeeApplication.getInstance().getContext()).getAuthToken());
        params.put("Accept-Language", Locale.getDefault().getLanguage() + ", en;q=0.7");
        params.put("signature", this.mPurchaseSignature);
        return params;
    }

    public byte[] getBody() throws AuthFailureError {
        String httpPostBody = this.mJsonParams;
        // The caller's JSON string is sent unchanged as bytes in the platform default charset.
        return httpPostBody.getBytes();
    }
}
