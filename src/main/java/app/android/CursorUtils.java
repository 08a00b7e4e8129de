/*
 * Reads a string column by name and returns null when the cursor has no such column.
 */
package app.android;

import android.database.Cursor;

public abstract class CursorUtils {
    public static String getStringOrNull(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return i == -1 ? null : cursor.getString(i);
    }
}
