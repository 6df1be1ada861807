package mobile.app.wasabee;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import backend.WasabeeBackend;

/** Another user's phone, talking to the backend stand-in over HTTP as its app would. */
final class OtherPhone {

    final String msisdn;
    private final String mToken;
    private final String mRegistrationId;

    OtherPhone(WasabeeBackend backend, String msisdn) throws Exception {
        this.msisdn = msisdn;
        backend.validateDevice("device-" + msisdn, msisdn);
        mToken = backend.newToken(msisdn);
        mRegistrationId = "push-" + msisdn;
        call("POST", "/api/1.0/register/gcm", new JSONObject().put("gcm", mRegistrationId).toString());
    }

    /** Sends the request with the phone's token; returns the answer's body, or throws on an error status. */
    String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wasabee.host") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + mToken);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** Sends a message envelope (as MessagingParamsEncoder builds it) to the number. */
    void send(JSONObject envelope, String to) throws Exception {
        call("POST", "/api/1.0/messages/" + to, envelope.toString());
    }

    /** The envelopes that the push network has for this phone now. */
    List<JSONObject> receive() throws Exception {
        JSONArray messages = new JSONObject(call("GET", "/push/" + mRegistrationId, null)).getJSONArray("messages");
        List<JSONObject> envelopes = new ArrayList<JSONObject>();
        for (int i = 0; i < messages.length(); i++) {
            envelopes.add(new JSONObject(messages.getString(i)));
        }
        return envelopes;
    }
}
