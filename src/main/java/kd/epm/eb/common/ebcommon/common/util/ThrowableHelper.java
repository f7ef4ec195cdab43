/*
 * Turns a throwable into its full stack trace text by delegating to CommonServiceHelper.
 */
package kd.epm.eb.common.ebcommon.common.util;

import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * 异常信息
 */
public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** 异常的完整堆栈文本 */
    public static String toString(Throwable e) {
        return CommonServiceHelper.getStackTraceStr(e);
    }
}
