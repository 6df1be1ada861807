/*
 * Sends an image as the raw request body while keeping CustomJsonObjectRequest's bearer token,
 * language header and 401 renewal. The JSON argument is still passed up, but the body override
 * replaces it.
 */
package mobile.app.wasabee.server;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * Used to send an image message to the server.
 */
public class PostImageRequest extends CustomJsonObjectRequest {

    private String mEncodedImage;

    public PostImageRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String encodedImage) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mEncodedImage = encodedImage;
    }

    @Override
    public byte[] getBody() {
        // The encoded image string is sent as bytes in the platform default charset.
        return mEncodedImage.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // The parent builds a new map on each call, so adding Content-Type here does not change
        // any shared state.
        headers.put("Content-Type", "image/png");

        return headers;
    }

}
