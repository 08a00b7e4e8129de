package dbdriver

import app.cash.sqldelight.db.SqlDriver

/**
 * The driver under the app's database.
 */
interface DatabaseDriver : SqlDriver
