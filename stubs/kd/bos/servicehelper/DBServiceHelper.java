/* Stand-in for the Cosmic platform (kd.bos): id generation, handed on to kd.bos.db.DB. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String genStringId() {
        return DB.genStringId("");
    }

    public static String[] genStringIds(String tableName, int count) {
        return DB.genStringIds(tableName, count);
    }
}
