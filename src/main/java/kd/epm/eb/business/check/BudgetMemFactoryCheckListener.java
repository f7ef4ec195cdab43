/*
 * Singleton listener for member factory checks. The private constructor leaves getInstance as its
 * only access.
 */
package kd.epm.eb.business.check;

/**
 * 预算成员工厂检查事件监听（启动时注册到 EventBusUtil）
 */
public final class BudgetMemFactoryCheckListener {

    private static final BudgetMemFactoryCheckListener INSTANCE = new BudgetMemFactoryCheckListener();

    private BudgetMemFactoryCheckListener() {
    }

    public static BudgetMemFactoryCheckListener getInstance() {
        return INSTANCE;
    }
}
