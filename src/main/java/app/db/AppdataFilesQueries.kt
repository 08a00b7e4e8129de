/*
 * Reads and writes the appdata_files table through a SQLDelight driver, one row per file path with
 * its expiration string. getAll returns a live Query tied to the table name. insert and delete
 * both end by notifying that table, so any Query from getAll re-runs after a write.
 */
package app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class AppdataFilesQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Both columns are read with !!, so a NULL in either throws instead of reaching mapper.
   */
  fun <T : Any> getAllMapped(mapper: (
    file_path: String,
    expiration_gmt: String,
  ) -> T): Query<T> = Query(-1086636032, arrayOf("appdata_files"), driver, "AppdataFiles.sq", "getAll", """
  |SELECT appdata_files.file_path, appdata_files.expiration_gmt
  |FROM appdata_files
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  fun getAll(): Query<Appdata_files> = getAllMapped { file_path, expiration_gmt ->
    Appdata_files(
      file_path,
      expiration_gmt
    )
  }

  fun insert(file_path: String, expiration_gmt: String) {
    // INSERT OR REPLACE means a row clashing on a unique key is replaced rather than rejected.
    driver.execute(-1021061042, """
        |INSERT OR REPLACE INTO appdata_files(
        |    file_path,
        |    expiration_gmt
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
          bindString(0, file_path)
          bindString(1, expiration_gmt)
        }
    notifyQueries(-1021061042, { emit ->
      emit("appdata_files")
    })
  }

  /**
   * Forgets the file at file_path.
   */
  fun delete(file_path: String) {
    driver.execute(-1021061043, "DELETE FROM appdata_files WHERE file_path = ?", 1) {
      bindString(0, file_path)
    }
    // Listeners are notified even when no row matched file_path.
    notifyQueries(-1021061043, { emit ->
      emit("appdata_files")
    })
  }
}
