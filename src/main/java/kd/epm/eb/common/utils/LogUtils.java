package kd.epm.eb.common.utils;

/**
 * 日志辅助
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * 耗时
     *
     * @param beginNanos 开始时的 System.nanoTime()
     * @return 至今的毫秒数
     */
    public static long use(long beginNanos) {
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return (System.nanoTime() - beginNanos) / 1_000_000L;
    }
}
