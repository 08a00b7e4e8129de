/*
 * Opens a named, versioned database helper, with callbacks to run on creation and on upgrade.
 */
package db;

import android.content.Context;

public interface DatabaseFactory {
    DatabaseHelper open(
            Context context,
            String name,
            int version,
            DatabaseHelper.CreateCallback onCreate,
            DatabaseHelper.UpgradeCallback onUpgrade
    );
}
