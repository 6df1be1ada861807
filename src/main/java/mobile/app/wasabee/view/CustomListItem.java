package mobile.app.wasabee.view;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer.
 */
public class CustomListItem {

    private final String mText;
    private final String mName;
    private final Drawable mImageDrawable;

    public CustomListItem(String text, String name, Drawable imageDrawable) {
        mText = text;
        mName = name;
        mImageDrawable = imageDrawable;
    }

    public String getText() {
        return mText;
    }

    public Drawable getImageDrawable() {
        return mImageDrawable;
    }
}
