package kd.epm.eb.common.eventbus;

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
}
