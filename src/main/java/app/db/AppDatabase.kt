/*
 * Exposes one query object per table group, with transactions from Transacter. Schema and invoke
 * both delegate to extensions on AppDatabase::class imported from impl, and AppDatabase(driver) is
 * how callers build an instance from an SqlDriver.
 */
package app.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import impl.newInstance
import impl.schema

public interface AppDatabase : Transacter {
  public val landscapeQueries: LandscapeShowcaseQueries

  public val serverQueries: LandscapeQueries

  public val locationQueries: LocationQueries

  public val jsonMapQueries: JsonMapQueries

  public val landscapeGroupQueries: LandscapeGroupQueries

  public val settingsQueries: AppdataFilesQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AppDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): AppDatabase = AppDatabase::class.newInstance(driver)
  }
}
