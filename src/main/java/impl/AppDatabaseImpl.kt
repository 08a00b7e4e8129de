/*
 * Builds the app's SQLDelight database. The two extensions on KClass<AppDatabase> give callers the
 * schema and a new database for a driver while the implementing class stays private. That class
 * creates every query object on the driver it shares with the transacter. Schema creates six
 * tables at version 1, and its migrate changes nothing.
 */
package impl

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.db.AppDatabase
import app.db.AppdataFilesQueries
import app.db.JsonMapQueries
import app.db.LandscapeGroupQueries
import app.db.LandscapeQueries
import app.db.LandscapeShowcaseQueries
import app.db.LocationQueries
import kotlin.reflect.KClass

/**
 * This lets the driver setup create or open the database with the schema without naming the
 * private class.
 */
internal val KClass<AppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = AppDatabaseImpl.Schema

internal fun KClass<AppDatabase>.newInstance(driver: SqlDriver): AppDatabase = AppDatabaseImpl(driver)

/**
 * The app's database: its tables, and the query objects over them.
 */
private class AppDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), AppDatabase {
    // Several property names differ from the query classes they hold: landscapeQueries holds the
    // showcase queries, serverQueries the landscape queries, and settingsQueries the appdata file
    // queries.
    override val landscapeQueries = LandscapeShowcaseQueries(driver)
    override val serverQueries = LandscapeQueries(driver)
    override val locationQueries = LocationQueries(driver)
    override val jsonMapQueries = JsonMapQueries(driver)
    override val landscapeGroupQueries = LandscapeGroupQueries(driver)
    override val settingsQueries = AppdataFilesQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // Each statement runs with no identifier and no parameters. No table references
            // another, so the list order does not matter.
            TABLES.forEach { driver.execute(null, it, 0) }
            return QueryResult.Unit
        }

        // Nothing runs here and no callback is called, so an existing database keeps its tables as
        // they are, whatever the versions.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit

        // trimMargin strips everything up to each "|" from the multi-line statements.
        // landscape_group keys its rows by an autoincrement id, separate from group_id.
        private val TABLES = listOf(
            """
            |CREATE TABLE landscape (
            |  landscape_id TEXT NOT NULL PRIMARY KEY,
            |  is_new INTEGER NOT NULL,
            |  is_notified INTEGER NOT NULL,
            |  like_status INTEGER NOT NULL,
            |  is_reload_pending INTEGER NOT NULL,
            |  timestamp INTEGER,
            |  portrait_info TEXT,
            |  landscape_info TEXT,
            |  files_expiration_gmt INTEGER NOT NULL,
            |  trial_days_counter INTEGER NOT NULL,
            |  is_trial_day_notification_pending INTEGER NOT NULL,
            |  trial_timestamp INTEGER NOT NULL,
            |  server_json TEXT,
            |  views_json TEXT,
            |  custom_json TEXT,
            |  is_rewarded_trial INTEGER NOT NULL,
            |  open_counter INTEGER NOT NULL,
            |  server_version_check_timestamp INTEGER NOT NULL
            |)
            """.trimMargin(),
            "CREATE TABLE appdata_files (file_path TEXT NOT NULL PRIMARY KEY, expiration_gmt TEXT NOT NULL)",
            "CREATE TABLE json_map (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)",
            """
            |CREATE TABLE landscape_group (
            |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |  group_id INTEGER NOT NULL,
            |  showcase_id INTEGER NOT NULL,
            |  server_json TEXT NOT NULL,
            |  local_json TEXT NOT NULL
            |)
            """.trimMargin(),
            """
            |CREATE TABLE landscape_showcase (
            |  id INTEGER NOT NULL PRIMARY KEY,
            |  timestamp TEXT NOT NULL,
            |  group_count INTEGER NOT NULL,
            |  is_first_load INTEGER NOT NULL,
            |  version_check_timestamp INTEGER NOT NULL,
            |  server_json TEXT
            |)
            """.trimMargin(),
            "CREATE TABLE location (locationId TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)",
        )
    }
}
