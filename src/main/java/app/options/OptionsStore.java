/*
 * Singleton access to an AppDatabase opened on options.db. createOptions builds it only when the
 * LazyValue computes its value inside getOptions, not when the class loads.
 */
package app.options;

import lazyinit.LazyValue;
import lazyinit.LazyValues;

import app.db.AppDatabase;

import dbdriver.DatabaseDriver;

public final class OptionsStore {
    public static final OptionsStore INSTANCE = new OptionsStore();

    private static final LazyValue options = LazyValues.create(OptionsStore::createOptions);

    private OptionsStore() {}

    private static final AppDatabase createOptions() {
        DatabaseDriver driver = new DriverFactory().open("options.db");
        return AppDatabase.Companion.invoke(driver);
    }

    public final AppDatabase getOptions() {
        return (AppDatabase) options.getValue();
    }
}
