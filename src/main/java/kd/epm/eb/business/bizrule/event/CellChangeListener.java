/*
 * Singleton listener for cell changes. The private constructor leaves only getInstance.
 */
package kd.epm.eb.business.bizrule.event;

/**
 * 单元格变更事件监听（启动时注册到 EventBusUtil）
 */
public final class CellChangeListener {

    private static final CellChangeListener INSTANCE = new CellChangeListener();

    private CellChangeListener() {
    }

    public static CellChangeListener getInstance() {
        return INSTANCE;
    }
}
