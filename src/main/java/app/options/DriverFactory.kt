package app.options

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.db.AppDatabase
import dbdriver.DatabaseDriver
import geometry.ContextHolder

/**
 * Opens the app's databases on the device's SQLite, creating their tables on first use.
 */
class DriverFactory {
    fun open(name: String): DatabaseDriver {
        val driver = AndroidSqliteDriver(AppDatabase.Schema, ContextHolder.context, name)
        return object : DatabaseDriver, SqlDriver by driver {}
    }
}
