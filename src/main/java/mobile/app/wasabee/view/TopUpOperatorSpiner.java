package mobile.app.wasabee.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * The top-up screen's operator picker.
 */
public class TopUpOperatorSpiner extends AppCompatSpinner {

    public TopUpOperatorSpiner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
