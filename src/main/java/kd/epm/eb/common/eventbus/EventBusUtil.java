/*
 * Wraps one process-wide Guava EventBus: listeners register once, and events are posted either on
 * the caller's thread or asynchronously.
 */
package kd.epm.eb.common.eventbus;

import java.util.concurrent.CompletableFuture;

import com.google.common.eventbus.EventBus;

/**
 * 应用内事件总线：启动时注册监听，业务代码发布事件
 */
public final class EventBusUtil {

    private static final EventBus EVENT_BUS = new EventBus("epm-eb");

    private EventBusUtil() {
    }

    public static void register(Object listener) {
        EVENT_BUS.register(listener);
    }

    public static void post(Object event) {
        EVENT_BUS.post(event);
    }

    /** 在另一线程中发布事件，不等待监听者 */
    public static void asyncPost(Object event) {
        // Runs on the common ForkJoin pool, and the returned future is discarded, so the caller
        // can neither wait on the post nor see how it ended.
        CompletableFuture.runAsync(() -> EVENT_BUS.post(event));
    }
}
