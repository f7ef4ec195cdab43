/*
 * Stand-in for the Cosmic platform (kd.bos): the database access of the host. Every route reaches one H2 database;
 * statements join the thread's transaction (kd.bos.db.tx.TX) when there is one, else run on their own. KSQL's
 * "select top N,M" (N rows after M) is turned into standard OFFSET / FETCH.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.db.tx.TX;

public final class DB {
    private static volatile DataSource dataSource;

    private DB() {
    }

    /** Points every route at the database of this JDBC URL. */
    public static synchronized void init(String url) {
        if (dataSource instanceof JdbcConnectionPool) {
            ((JdbcConnectionPool) dataSource).dispose();
        }
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(64);
        dataSource = pool;
    }

    public static DataSource getDataSource() {
        if (dataSource == null) {
            init(System.getProperty("eb.db.url", System.getenv().getOrDefault("EB_DB_URL", defaultUrl())));
        }
        return dataSource;
    }

    public static String defaultUrl() {
        return "jdbc:h2:file:./target/ebdb;MODE=MSSQLServer;AUTO_SERVER=TRUE";
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> MemDataSet.of(rs, sql));
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return run(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(connection -> {
            try (ResultSet rs = connection.getMetaData().getTables(null, null, tableName.toUpperCase(Locale.ROOT), null)) {
                return rs.next();
            }
        });
    }

    /** The table's column names, in lower case. */
    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return run(connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            List<String> names = new ArrayList<>();
            try (ResultSet rs = meta.getColumns(null, null, tableName.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return names;
        });
    }

    public static long genGlobalLongId() {
        return genGlobalLongIds(1)[0];
    }

    /** Unique ids from one database sequence, so that they stay unique across processes and restarts. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        if (count == 0) {
            return ids;
        }
        return run(connection -> {
            try (Statement st = connection.createStatement()) {
                try (ResultSet rs = st.executeQuery(
                        "SELECT NEXT VALUE FOR kd_global_id FROM SYSTEM_RANGE(1, " + count + ")")) {
                    for (int i = 0; rs.next(); i++) {
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    public static String genStringId(String tableName) {
        return genStringIds(tableName, 1)[0];
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = genGlobalLongIds(count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = Long.toString(ids[i], 36).toUpperCase(Locale.ROOT);
        }
        return result;
    }

    /** KSQL's "select top N,M ..." (N rows after the first M) as standard SQL's OFFSET / FETCH. */
    private static final Pattern TOP_OFFSET = Pattern.compile("(?i)^(\\s*select\\s+)top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", Pattern.DOTALL);

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        Matcher top = TOP_OFFSET.matcher(sql);
        if (top.matches()) {
            sql = top.group(1) + top.group(4) + " OFFSET " + top.group(3) + " ROWS FETCH NEXT " + top.group(2) + " ROWS ONLY";
        }
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0"; // the platform keeps flags as '1' / '0'
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private interface Work<T> {
        T apply(Connection connection) throws Exception;
    }

    private static <T> T run(Work<T> work) {
        Connection current = TX.current();
        try {
            if (current != null) {
                return work.apply(current);
            }
            try (Connection connection = getDataSource().getConnection()) {
                return work.apply(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDDBException(e);
        }
    }

    /** A database error, unchecked as the platform's. */
    public static class KDDBException extends RuntimeException {
        KDDBException(Exception cause) {
            super(cause.getMessage(), cause);
        }
    }
}
