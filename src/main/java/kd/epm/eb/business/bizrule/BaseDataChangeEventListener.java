/*
 * Singleton event listener. Its private constructor leaves getInstance as the only source of the
 * instance.
 */
package kd.epm.eb.business.bizrule;

/**
 * 基础资料变更事件监听（启动时注册到 EventBusUtil）
 */
public final class BaseDataChangeEventListener {

    private static final BaseDataChangeEventListener INSTANCE = new BaseDataChangeEventListener();

    private BaseDataChangeEventListener() {
    }

    public static BaseDataChangeEventListener getInstance() {
        return INSTANCE;
    }
}
