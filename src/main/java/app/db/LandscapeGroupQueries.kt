/*
 * Manages the landscape_group table. It can clear the table, insert rows and read all rows as a
 * live Query. Each write runs driver.execute and then notifyQueries on "landscape_group". The
 * Query built in queryAllLandscapeGroups names that same table, so its listeners re-run after
 * those writes.
 */
package app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * There is no WHERE clause, so every row is removed. The notification that follows lets an open
   * getAll query emit an empty list.
   */
  public fun deleteAllLandscapeGroups() {
    driver.execute(-49389719, """DELETE FROM landscape_group""", 0)
    notifyQueries(-49389719) { emit ->
      emit("landscape_group")
    }
  }

  public fun getAllLandscapeGroups(): Query<LandscapeGroup> = queryAllLandscapeGroups { _id, group_id, showcase_id,
      server_json, local_json ->
    LandscapeGroup(_id, group_id, showcase_id, server_json, local_json)
  }

  /**
   * The mapper receives the five columns in SELECT order. Each column is read with !!, so a NULL
   * in any of them throws during mapping.
   */
  public fun <T : Any> queryAllLandscapeGroups(mapper: (
    _id: Long,
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String,
  ) -> T): Query<T> = Query(-214216744, arrayOf("landscape_group"), driver, "LandscapeGroup.sq",
      "getAll", """
  |SELECT landscape_group.id, landscape_group.group_id, landscape_group.showcase_id, landscape_group.server_json, landscape_group.local_json FROM landscape_group ORDER BY 'id'
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  /**
   * The id column is not bound here, so its value is left to the table definition. Whether REPLACE
   * removes an older row depends on the unique keys of the table.
   */
  public fun insertLandscapeGroup(
    groupId: Long,
    showcaseId: Long,
    server_json: String,
    local_json: String,
  ) {
    driver.execute(-148641754,
        """
        |INSERT OR REPLACE INTO landscape_group(
        |    group_id,
        |    showcase_id,
        |    server_json,
        |    local_json
        |) VALUES(
        |    ?,?,?,?
        |)
        """.trimMargin(), 4) {
          bindLong(0, groupId)
          bindLong(1, showcaseId)
          bindString(2, server_json)
          bindString(3, local_json)
        }
    notifyQueries(-148641754) { emit ->
      emit("landscape_group")
    }
  }
}
