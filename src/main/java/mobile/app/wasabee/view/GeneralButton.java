/*
 * A Button with no added behaviour; each constructor just forwards to the matching Button
 * constructor, so it works from code or layout XML.
 */
package mobile.app.wasabee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GeneralButton extends Button {

    public GeneralButton(Context context) {
        super(context);
    }

    public GeneralButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeneralButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
