/*
 * Maps the eighteen columns of the landscape table to and from Kotlin values through a SQLDelight
 * driver. getAll builds a Query over every row, sorted by landscape_id, and turns each row into a
 * Landscape; getAllMapped lets a caller supply its own mapper for the same columns. insert and
 * deleteLandscape write through driver.execute and then notify the landscape table, so any live
 * Query from getAllMapped re-runs. The SELECT, the mapper parameters, the INSERT column list and
 * the bind indices share one column order, so a change to one must be made to all four.
 */
package app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Columns 5, 6, 7, 12, 13 and 14 are read without !! and may come back null; every other column
   * is asserted non-null, so a NULL there throws NullPointerException while the row is mapped.
   */
  fun <T : Any> getAllMapped(mapper: (
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long,
  ) -> T): Query<T> = Query(-382552839, arrayOf("landscape"), driver, "Landscape.sq", "getAll", """
  |SELECT landscape.landscape_id, landscape.is_new, landscape.is_notified, landscape.like_status, landscape.is_reload_pending, landscape.timestamp, landscape.portrait_info, landscape.landscape_info, landscape.files_expiration_gmt, landscape.trial_days_counter, landscape.is_trial_day_notification_pending, landscape.trial_timestamp, landscape.server_json, landscape.views_json, landscape.custom_json, landscape.is_rewarded_trial, landscape.open_counter, landscape.server_version_check_timestamp
  |FROM landscape
  |ORDER BY landscape_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!
    )
  }

  /**
   * Passes the mapper's arguments straight to the Landscape constructor in column order, giving
   * one Landscape per row.
   */
  fun getAll(): Query<Landscape> = getAllMapped { landscape_id, is_new, is_notified, like_status,
      is_reload_pending, timestamp, portrait_info, landscape_info, files_expiration_gmt,
      trial_days_counter, is_trial_day_notification_pending, trial_timestamp, server_json,
      views_json, custom_json, is_rewarded_trial, open_counter, server_version_check_timestamp ->
    Landscape(
      landscape_id,
      is_new,
      is_notified,
      like_status,
      is_reload_pending,
      timestamp,
      portrait_info,
      landscape_info,
      files_expiration_gmt,
      trial_days_counter,
      is_trial_day_notification_pending,
      trial_timestamp,
      server_json,
      views_json,
      custom_json,
      is_rewarded_trial,
      open_counter,
      server_version_check_timestamp
    )
  }

  /**
   * Every argument is written, and nullable ones store NULL when null, so a replaced row keeps
   * nothing from the old one.
   */
  fun insert(
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long,
  ) {
    // With INSERT OR REPLACE, SQLite deletes any existing row that clashes with the new one on a
    // unique or primary-key constraint, so this acts as an upsert. The 18 is the number of ?
    // placeholders and must match the binds below.
    driver.execute(-316977849, """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter,
        |    server_version_check_timestamp
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
        |)
        """.trimMargin(), 18) {
          // Bind indices are zero-based and follow the column list, so index 0 fills the first ?.
          bindString(0, landscape_id)
          bindLong(1, is_new)
          bindLong(2, is_notified)
          bindLong(3, like_status)
          bindLong(4, is_reload_pending)
          bindLong(5, timestamp)
          bindString(6, portrait_info)
          bindString(7, landscape_info)
          bindLong(8, files_expiration_gmt)
          bindLong(9, trial_days_counter)
          bindLong(10, is_trial_day_notification_pending)
          bindLong(11, trial_timestamp)
          bindString(12, server_json)
          bindString(13, views_json)
          bindString(14, custom_json)
          bindLong(15, is_rewarded_trial)
          bindLong(16, open_counter)
          bindLong(17, server_version_check_timestamp)
        }
    // Notifying the landscape key re-runs every Query registered for that table, such as the one
    // getAll returns.
    notifyQueries(-316977849, { emit ->
      emit("landscape")
    })
  }

  fun deleteLandscape(landscape_id: String) {
    // Removes the row with a matching landscape_id, or nothing when none matches; listeners are
    // notified either way.
    driver.execute(-468643783, """DELETE FROM landscape WHERE landscape_id = ?""", 1) {
      bindString(0, landscape_id)
    }
    notifyQueries(-468643783, { emit ->
      emit("landscape")
    })
  }
}
