package mobile.app.wasabee.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public class WasabeeTextUtils {

    public static String trimEnd(String str) {
        int len = str.length();
        int st = 0;
        char val[] = str.toCharArray();
        while ((st < len) && (val[len - 1] <= ' ')) {
            len--;
        }
        return str.substring(st, len);
    }

    public static SpannableString formatExceededSmsLengthString(String txtMessage) {

        SpannableString spanText = new SpannableString(txtMessage);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(158, 0, 0));
        // Highlight everything past the 140th character
        spanText.setSpan(fcs, 140, txtMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new UnderlineSpan(), 140, txtMessage.length(), 0);

        return spanText;
    }

    public static SpannableString getLastSeenSpannableString(String strLastSeen, String unixTimeStamp) {
        String timestamp = strLastSeen + " " + DateTimeUtils.getInstance().getTimestampLastSeen(unixTimeStamp);
        SpannableString lastSeenString = new SpannableString(timestamp);
        lastSeenString.setSpan(new StyleSpan(Typeface.ITALIC), 0, timestamp.length(), 0);
        lastSeenString.setSpan(new RelativeSizeSpan(.80f), 0, timestamp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return lastSeenString;
    }

    public static SpannableString getTypingSpannableString(String typingString) {
        SpannableString lastSeenString = new SpannableString(typingString);
        lastSeenString.setSpan(new StyleSpan(Typeface.ITALIC), 0, typingString.length(), 0);
        lastSeenString.setSpan(new RelativeSizeSpan(.80f), 0, typingString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return lastSeenString;
    }

    public static SpannableString getTypingSpannableStringGreen(String typingString) {
        SpannableString lastSeenString = getTypingSpannableString(typingString);
        lastSeenString.setSpan(new ForegroundColorSpan(Color.rgb(134, 158, 47)), 0, typingString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return lastSeenString;
    }
}
