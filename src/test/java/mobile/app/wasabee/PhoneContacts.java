package mobile.app.wasabee;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/** The phone's contact store for the tests: its phone rows, as the Contacts provider answers them. */
public class PhoneContacts extends ContentProvider {

    static final List<String[]> ROWS = new ArrayList<String[]>();

    /** Adds a contact with one number. */
    static void add(String name, String number) {
        ROWS.add(new String[]{String.valueOf(ROWS.size() + 1), "lookup-" + name, name, null, number, name});
    }

    @Override
    public boolean onCreate() {
        ROWS.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {Phone._ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME_PRIMARY, Phone.PHOTO_THUMBNAIL_URI,
                Phone.NUMBER, Phone.SORT_KEY_PRIMARY};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : ROWS) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
