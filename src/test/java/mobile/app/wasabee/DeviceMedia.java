package mobile.app.wasabee;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store, in memory: each inserted image gets an id and a file, whose path is its DATA column. */
public class DeviceMedia extends ContentProvider {

    private final List<ContentValues> mImages = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues image = new ContentValues(values);
        image.put(MediaStore.Images.Media._ID, mImages.size() + 1);
        image.put(MediaStore.Images.Media.DATA, new File(getContext().getCacheDir(), "media-" + (mImages.size() + 1)).getPath());
        mImages.add(image);
        return ContentUris.withAppendedId(uri, mImages.size());
    }

    /** Answers the one query of an image's columns by its id. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues image : mImages) {
            if (image.getAsString(MediaStore.Images.Media._ID).equals(selectionArgs[0])) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = image.get(projection[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues image = mImages.get((int) ContentUris.parseId(uri) - 1);
        return ParcelFileDescriptor.open(new File(image.getAsString(MediaStore.Images.Media.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
