/*
 * Stores JSON text keyed by locationId in the location table and serves it as live queries.
 * queryAllLocations builds a standard Query keyed on "location", and GetLocationQuery subscribes
 * to the same key by hand. insertLocation and deleteLocation both notify "location" after writing,
 * so both kinds of query re-run.
 */
package app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class LocationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun getAllLocations(): Query<Location2> = queryAllLocations { locationId, json ->
    Location2(locationId, json)
  }

  /**
   * The mapper gets locationId then json. The !! on each column makes a NULL throw while mapping.
   */
  public fun <T : Any> queryAllLocations(mapper: (locationId: String, json: String) -> T): Query<T> = Query(671383049, arrayOf("location"), driver, "Location.sq", "getAll", """
  |SELECT location.locationId, location.json
  |FROM location
  |ORDER BY locationId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * INSERT OR REPLACE lets an insert that collides with a unique key replace the older row instead
   * of failing.
   */
  public fun insertLocation(locationId: String, json: String) {
    driver.execute(736958039, """INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)""", 2) {
          bindString(0, locationId)
          bindString(1, json)
        }
    notifyQueries(736958039) { emit ->
      emit("location")
    }
  }

  /**
   * Deleting an id that has no row changes nothing, but the notification is still sent and the
   * listeners still re-run.
   */
  public fun deleteLocation(locationId: String) {
    driver.execute(585292105, """DELETE FROM location WHERE locationId = ?""", 1) {
          bindString(0, locationId)
        }
    notifyQueries(585292105) { emit ->
      emit("location")
    }
  }

  public fun getLocation(locationId: String): Query<Location2> = queryLocation(locationId) { locationId_, json ->
    Location2(locationId_, json)
  }

  /**
   * Wraps the row mapper in a GetLocationQuery bound to this locationId. The result holds no rows
   * when the id does not match.
   */
  public fun <T : Any> queryLocation(locationId: String, mapper: (locationId: String, json: String) -> T): Query<T> = GetLocationQuery(locationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Fetches one locationId but listens at table level on "location", so a write to any location
   * row re-runs it.
   */
  private inner class GetLocationQuery<out T : Any>(
    public val locationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("location", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("location", listener = listener)
    }

    /**
     * The fixed identifier lets the driver reuse the prepared statement each time the query
     * re-runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(81334392,
        """SELECT location.locationId, location.json FROM location WHERE locationId = ?""", mapper, 1) {
      bindString(0, locationId)
    }

    override fun toString(): String = "Location.sq:get"
  }
}
