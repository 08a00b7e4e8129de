/*
 * A callback that applies setup to a database through its query interface.
 */
package db;

public interface DatabaseConfigurer {
    void configure(SqlQueryable db);
}
