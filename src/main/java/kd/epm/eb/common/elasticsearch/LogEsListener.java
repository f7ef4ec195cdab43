/*
 * An eagerly created singleton with no state; getInstance always returns the same object.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * 日志 ES 事件监听（启动时注册到 EventBusUtil）
 */
public final class LogEsListener {

    private static final LogEsListener INSTANCE = new LogEsListener();

    private LogEsListener() {
    }

    public static LogEsListener getInstance() {
        return INSTANCE;
    }
}
