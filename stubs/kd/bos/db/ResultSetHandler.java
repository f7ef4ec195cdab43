/* Stand-in for the Cosmic platform (kd.bos): reads a JDBC result set. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
