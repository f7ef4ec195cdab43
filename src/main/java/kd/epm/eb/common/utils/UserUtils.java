/*
 * Returns the current request's user id as a Long, parsed from its text form.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public final class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
