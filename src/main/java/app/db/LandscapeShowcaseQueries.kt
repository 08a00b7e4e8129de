/*
 * Reads and writes the landscape_showcase table through a SQLDelight driver. The read returns at
 * most one row because of LIMIT 1, and its Query listens to the landscape_showcase table. insert
 * writes a whole row and deleteShowcase clears the table. Each write then notifies listeners so
 * that open Queries re-run.
 */
package app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeShowcaseQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Only server_json, column 5, may be null; a NULL in any of the first five columns throws at its
   * !! assertion.
   */
  fun <T : Any> getAllMapped(mapper: (
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?,
  ) -> T): Query<T> = Query(-1158781976, arrayOf("landscape_showcase"), driver, "LandscapeShowcase.sq", "getShowcase", """SELECT landscape_showcase.id, landscape_showcase.timestamp, landscape_showcase.group_count, landscape_showcase.is_first_load, landscape_showcase.version_check_timestamp, landscape_showcase.server_json FROM landscape_showcase ORDER BY 'id' LIMIT 1""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  fun getAll(): Query<Landscape_showcase> = getAllMapped { id, timestamp, group_count,
      is_first_load, version_check_timestamp, server_json ->
    Landscape_showcase(
      id,
      timestamp,
      group_count,
      is_first_load,
      version_check_timestamp,
      server_json
    )
  }

  fun insert(
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?,
  ) {
    // A clash on a unique or primary-key constraint replaces the old row instead of failing.
    driver.execute(-1631238956, """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id,
        |    timestamp,
        |    group_count,
        |    is_first_load,
        |    version_check_timestamp,
        |    server_json
        |) VALUES(
        |    ?,?,?,?,?,?
        |)
        """.trimMargin(), 6) {
          bindLong(0, id)
          bindString(1, timestamp)
          bindLong(2, group_count)
          bindLong(3, is_first_load)
          bindLong(4, version_check_timestamp)
          bindString(5, server_json)
        }
    notifyQueries(-1631238956, { emit ->
      emit("landscape_showcase")
    })
  }

  fun deleteShowcase() {
    // Deletes every row; the statement has no WHERE clause and no parameters, so the bind count is
    // 0 and no binder is given.
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    // Listeners on both landscape_group and landscape_showcase are told to re-run, so Queries on
    // either table refresh after the clear.
    notifyQueries(1341037563, { emit ->
      emit("landscape_group")
      emit("landscape_showcase")
    })
  }
}
