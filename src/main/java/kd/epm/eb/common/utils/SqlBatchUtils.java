/*
 * Helpers for building SQL placeholder lists and for checking tables, columns and rows on the epm
 * route.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * SQL 批量工具
 */
public final class SqlBatchUtils {

    private SqlBatchUtils() {
    }

    /** size 个占位符 "?,?,?" */
    public static String getBatchParamsSql(int size) {
        // getBatchParamsSql(3) gives "?,?,?"; 0 gives an empty string, and a negative size throws
        // IllegalArgumentException.
        return String.join(",", Collections.nCopies(size, "?"));
    }

    public static boolean hasTable(String tableName) {
        return hasTable(BgBaseConstant.epm, tableName);
    }

    public static boolean hasTable(DBRoute route, String tableName) {
        return DB.exitsTable(route, tableName);
    }

    public static boolean hasColumn(String tableName, String column) {
        // The column name is lower-cased before the lookup, so it matches only a lower-case entry
        // in the returned names.
        return DB.getColumnNames(BgBaseConstant.epm, tableName).contains(column.toLowerCase());
    }

    /** A table that doesn't exist holds no data. */
    public static boolean hasData(String tableName) {
        // The existence check runs first, so a missing table returns false without querying; the
        // result is true once one row is seen.
        return hasTable(tableName) && DB.query(BgBaseConstant.epm, "select 1 from " + tableName, rs -> rs.next());
    }
}
