package app.data

import app.db.AppDatabase
import app.options.OptionsStore

object DatabaseProvider {
    /** The app's database, opened on first use. */
    val database: AppDatabase
        get() = OptionsStore.INSTANCE.options
}
