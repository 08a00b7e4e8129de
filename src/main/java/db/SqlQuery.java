package db;

/**
 * The result of a query run through SqlQueryable.
 */
public interface SqlQuery {
}
