/* Stand-in for the Cosmic platform (kd.bos): collection checks, handed on to commons-collections4. */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public final class CollectionUtils {

    private CollectionUtils() {
    }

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
