package mobile.app.wasabee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads images off the UI thread into ImageViews, keeping the recent ones in memory; subclasses
 * say how an image is made from its data.
 */
public abstract class ImageLoader {

    private final int mImageSize;
    private final LruCache<Object, Bitmap> mCache = new LruCache<Object, Bitmap>(50);
    private final Object mPauseLock = new Object();
    private boolean mPauseWork;

    public ImageLoader(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    /** Makes the bitmap for the data, on a background thread; null when there is none. */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return mImageSize;
    }

    protected void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void loadImage(final Object data, final ImageView imageView) {
        if (data == null) {
            return;
        }
        Bitmap cached = mCache.get(data);
        if (cached != null) {
            setImageBitmap(imageView, cached);
            return;
        }
        imageView.setTag(data);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                synchronized (mPauseLock) {
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
                return processBitmap(data);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    mCache.put(data, bitmap);
                    // The view may have been reused for other data meanwhile.
                    if (data.equals(imageView.getTag())) {
                        setImageBitmap(imageView, bitmap);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Holds the loading while the list scrolls. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }
}
