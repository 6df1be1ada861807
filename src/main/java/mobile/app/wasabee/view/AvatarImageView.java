/*
 * An ImageView that turns any bitmap passed to setImageBitmap into the round drawable built by
 * WasabeeUtils.getRoundDrawable, using the context kept by whichever constructor ran.
 */
package mobile.app.wasabee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import mobile.app.wasabee.util.WasabeeUtils;

public class AvatarImageView extends ImageView {

    private Context mContext;

    public AvatarImageView(Context context) {
        super(context);
        mContext = context;
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Goes through setImageDrawable so the raw square bitmap is never shown.
        super.setImageDrawable(WasabeeUtils.getRoundDrawable(mContext, bm));
    }
}
