/*
 * Singleton listener for the calculate button. The private constructor leaves only getInstance.
 */
package kd.epm.eb.business.bizrule.event;

/**
 * 计算按钮事件监听（启动时注册到 EventBusUtil）
 */
public final class CalcButtonListener {

    private static final CalcButtonListener INSTANCE = new CalcButtonListener();

    private CalcButtonListener() {
    }

    public static CalcButtonListener getInstance() {
        return INSTANCE;
    }
}
