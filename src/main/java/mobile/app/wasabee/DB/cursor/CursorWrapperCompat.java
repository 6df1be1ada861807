/*
 * CursorWrapper that keeps its inherited forwarding to the given cursor unchanged and also holds
 * its own reference, so getWrappedCursor can return the inner cursor.
 */
package mobile.app.wasabee.DB.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CursorWrapperCompat extends CursorWrapper implements Cursor {

    private final Cursor mCursor;

    public CursorWrapperCompat(final Cursor cursor) {
        super(cursor);
        mCursor = cursor;
    }

    public Cursor getWrappedCursor() {
        return mCursor;
    }
}
