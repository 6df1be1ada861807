package mobile.app.wasabee.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import mobile.app.wasabee.R;

/**
 * One full-screen image per page, for the conversation's image viewer.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final ArrayList<String> mImageUris;
    private final boolean mDecodeOffUiThread;

    /**
     * @param decodeOffUiThread true when memory is short: the images are then decoded in the
     *                          background and scaled to the screen
     */
    public CustomPagerAdapter(Context context, ArrayList<String> imageUris, boolean decodeOffUiThread) {
        mContext = context;
        mImageUris = imageUris;
        mDecodeOffUiThread = decodeOffUiThread;
    }

    @Override
    public int getCount() {
        return mImageUris.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mContext).inflate(R.layout.fragment_screen_slide_page, container, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.slider_imageview);
        Uri uri = Uri.parse(mImageUris.get(position));
        if (mDecodeOffUiThread) {
            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            int height = mContext.getResources().getDisplayMetrics().heightPixels;
            Glide.with(mContext).load(uri).override(width, height).fitCenter().into(imageView);
        } else {
            imageView.setImageURI(uri);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
