package mobile.app.wasabee.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @Summary: Util for Image loading
 */
public class ImageLoaderUtils {
    private static final String TAG = "ImageLoaderUtils";

    public static int getListPreferredItemHeight(Context context) {
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        ((Activity) context).getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);

        // Create a new DisplayMetrics object
        final DisplayMetrics metrics = new DisplayMetrics();

        // Populate the DisplayMetrics
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return theme value based on DisplayMetrics
        return (int) typedValue.getDimension(metrics);
    }

    public static Bitmap loadContactPhotoThumbnail(String photoData, int imageSize, Fragment fragment, Context context) {
        Bitmap thumbnailBitmap = null;
        Activity activity = (Activity)context;
        // If the fragment is no longer attached an image will not be assigned to the
        // ImageView.
        if (fragment != null && !fragment.isAdded()) {
            return null;
        }

        if ((activity == null)) {
            return null;
        }

        // Instantiates an AssetFileDescriptor. Given a content Uri pointing to an image file,
        // the ContentResolver can return an AssetFileDescriptor for the file.
        AssetFileDescriptor afd = null;
        // This "try" block catches an Exception if the file descriptor returned from the Contacts
        // Provider doesn't point to an existing file.
        try {
            Uri thumbUri;
            // If Android 3.0 or later, converts the Uri passed as a string to a Uri object.
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                // For versions prior to Android 3.0, appends the string argument to the content
                // Uri for the Contacts table.
                final Uri contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI, photoData);

                // Appends the content Uri for the Contacts.Photo table to the previously
                // constructed contact Uri to yield a content URI for the thumbnail image
                thumbUri = Uri.withAppendedPath(
                        contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            // Retrieves a file descriptor from the Contacts Provider.
            afd = activity.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
            // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                // Decodes a Bitmap from the image pointed to by the FileDescriptor, and scales it
                // to the specified width and height
                thumbnailBitmap =
                        ImageLoader.decodeSampledBitmapFromDescriptor(
                                fileDescriptor, imageSize, imageSize);
            }
              /*
               * Catches file not found exceptions
               */
        } catch (FileNotFoundException e) {

            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        } finally {
            // If an AssetFileDescriptor was returned, try to close it
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    // Closing a file descriptor might cause an IOException if the file is
                    // already closed. Nothing extra is needed to handle this.
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                }
            }
        }
        // If the decoding failed, returns null
        return thumbnailBitmap;
    }
}
