/*
 * Builds avatar placeholders for contacts: a color from a fixed palette chosen by a numeric id,
 * and up to two uppercase initials taken from a display name. Ids outside the palette's index
 * range are mapped back into it through an MD5 digest of their decimal text, so a given id gets
 * the same color every time.
 */
package mobile.app.wasabee.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AvatarIconUtils {

    /**
     * Used to define contacts colors.
     */
    private static int[] arrColors = {
            -6845836, -1743531, -609448, -5914576, -16740995,
            -357299, -12350037, -4219905
    };


    /**
     * Ids from 0 to 7 come back unchanged. Any other id has its decimal string hashed, and the
     * result is the digest byte at abs(id % 16), made unsigned, modulo 8. For id 20 that is digest
     * byte 4, and for id -5 it is byte 5.
     */
    public static int getColorIndex(int identifier) {
        if (identifier < 0 || identifier >= arrColors.length) {
            try {
                String strId = "";
                if (identifier >= 0)
                    strId = String.format(Locale.US, "%d", identifier);
                else
                    strId = String.format(Locale.US, "%d", identifier);

                if (strId.length() > 15)
                    strId = strId.substring(0, 15);

                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(strId.getBytes());
                int val = digest[Math.abs(identifier % 16)];
                if (val < 0)
                    val = val + 256;
                identifier = Math.abs(val) % arrColors.length;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                e.printStackTrace();
                identifier = identifier % arrColors.length;
            }
        }
        return identifier;
    }

    public static int getColorForId(int index) {
        return arrColors[getColorIndex(index)];
    }

    /**
     * With two or more space-separated words, the result is the first letters of the first two
     * words, after apostrophes and parentheses are removed. A single word gives the first two
     * letters of the unmodified name, with accents stripped. Any digit, a one-character name, or
     * an exception gives an empty string; a null name or an empty word from doubled spaces both
     * end in the catch.
     */
    public static String getContactInitials(String name) {
        String res = name;
        try {
            String[] splitName = name.replaceAll("'", "").replaceAll("[()]", "").split(" ");

            if (splitName.length > 1) {
                res = (splitName[0].substring(0, 1) + splitName[1].substring(0, 1)).toUpperCase();

                if (res.matches(".*[0-9].*"))
                    res = "";
            } else {
                if (name.length() < 2)
                    res = "";
                else {
                    if (name.matches(".*[0-9].*"))
                        res = "";
                    else
                        res = StringUtils.stripAccents(name.substring(0, 2).toUpperCase());
                }
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            res = "";
        }
        return res;
    }
}
