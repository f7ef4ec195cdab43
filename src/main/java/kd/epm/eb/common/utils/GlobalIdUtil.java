/*
 * Thin wrappers over the platform's global id generator, for single long ids, batches of long ids
 * and string ids.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;

/**
 * 全局唯一id
 */
public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String genStringId() {
        return DB.genStringId("");
    }
}
