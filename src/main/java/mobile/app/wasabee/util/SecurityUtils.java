package mobile.app.wasabee.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodings that the server protocol needs: base64 message texts and the keyed request secret.
 */
public class SecurityUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encodeMessageToBase64(String text) {
        return Base64.encodeToString((text == null ? "" : text).getBytes(UTF_8), Base64.NO_WRAP);
    }

    /** The HMAC-SHA256 of the data under the key, in base64. */
    public static String getBase64String(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal((data == null ? "" : data).getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
