/*
 * A callback that receives a database handle in onOpen.
 */
package db;

public interface OpenCallback {
    void onOpen(DatabaseHelper.SqliteDatabase db);
}
