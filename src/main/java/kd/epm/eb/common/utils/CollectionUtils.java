/*
 * Null-safe emptiness checks for collections and maps, each passing straight to the matching
 * commons-collections4 helper, so null and an empty container give the same answer.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

/**
 * 集合判空（委托 commons-collections4）
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns true both for null and for a collection with no elements.
     */
    public static boolean isEmpty(Collection<?> c) {
        return org.apache.commons.collections4.CollectionUtils.isEmpty(c);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return MapUtils.isEmpty(m);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return MapUtils.isNotEmpty(m);
    }
}
