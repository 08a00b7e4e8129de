/*
 * A minimal query surface: run SQL with string arguments, or compile a reusable statement.
 */
package db;

import android.database.sqlite.SQLiteStatement;

public interface SqlQueryable {

    public SqlQuery query(String sql, String... args);

    public SQLiteStatement compileStatement(String sql);
}
