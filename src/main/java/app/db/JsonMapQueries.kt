/*
 * Reads and writes the json_map table, which maps string ids to JSON text. Each write calls
 * driver.execute and then notifyQueries on "json_map". getJsonMap returns a GetQuery that listens
 * on that same table key, so writes make it re-run. getJsonMapsByPrefix instead returns a one-off
 * list and registers no listener.
 */
package app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class JsonMapQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun getJsonMap(id: String): Query<JsonMap> = queryJsonMap(id) { id_, json ->
    JsonMap(id_, json)
  }

  /**
   * The mapper gets id then json, in SELECT order; both are read with !!, so a NULL column throws
   * while mapping.
   */
  public fun <T : Any> queryJsonMap(id: String, mapper: (id_: String, json: String) -> T): Query<T> = GetQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * INSERT OR REPLACE overwrites the row that has the same id, so saving one id twice leaves one
   * row holding the newer json.
   */
  public fun insertJsonMap(id: String, json: String) {
    driver.execute(-818840608, """
        |INSERT OR REPLACE INTO json_map(
        |    id,
        |    json
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(-818840608) { emit ->
      emit("json_map")
    }
  }

  /** The rows whose id starts with [prefix]. */
  public fun getJsonMapsByPrefix(prefix: String): List<JsonMap> = driver.executeQuery(null,
      "SELECT id, json FROM json_map WHERE substr(id, 1, length(?)) = ?", { cursor ->
        val rows = ArrayList<JsonMap>()
        // Example: the prefix "ab" compares the first two characters of each id, so "abc" matches
        // and "xab" does not. An empty prefix has length 0, so it matches every row.
        while (cursor.next().value) rows.add(JsonMap(cursor.getString(0)!!, cursor.getString(1)!!))
        QueryResult.Value(rows)
      }, 2) {
        // The prefix is bound twice because the SQL uses it both for the length and for the
        // comparison.
        bindString(0, prefix)
        bindString(1, prefix)
      }.value

  public fun deleteJsonMap(id: String) {
    driver.execute(null, "DELETE FROM json_map WHERE id = ?", 1) {
      bindString(0, id)
    }
    // Notifying "json_map" is what makes any open getJsonMap query refresh after the delete.
    notifyQueries(-818840608) { emit ->
      emit("json_map")
    }
  }

  /**
   * Looks up a single id but listens on the whole json_map table, so a write to any row, not only
   * to this id, makes it re-run.
   */
  private inner class GetQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("json_map", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("json_map", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(407682959,
        """SELECT json_map.id, json_map.json FROM json_map WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "JsonMap.sq:get"
  }
}
