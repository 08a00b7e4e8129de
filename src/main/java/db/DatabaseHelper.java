/*
 * An abstraction over an SQLite helper that hands out readable or writable database handles. Each
 * handle supports transactions, compiled statements, raw SQL execution and argument-bound queries,
 * and can be closed.
 */
package db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;

public interface DatabaseHelper {
    SqliteDatabase getReadableDatabase();

    SqliteDatabase getWritableDatabase();

    public interface SqliteDatabase extends Closeable {
        /**
         * Mirrors the Android SQLite transaction calls: begin, mark successful, then end.
         */
        void beginTransaction();

        void setTransactionSuccessful();

        void endTransaction();

        SQLiteStatement compileStatement(String sql);

        void execSQL(String sql);

        Cursor query(String sql, String[] selectionArgs);
    }

    public interface CreateCallback {
        void onCreate(SqliteDatabase db);
    }

    public interface UpgradeCallback {
        /**
         * Receives both the old and new version numbers, so an upgrade can step from one to the
         * other.
         */
        void onUpgrade(SqliteDatabase db, int oldVersion, int newVersion);
    }
}
