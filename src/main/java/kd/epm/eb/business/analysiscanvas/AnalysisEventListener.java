/*
 * An eagerly created singleton with no behaviour beyond its accessor; callers share the one
 * instance.
 */
package kd.epm.eb.business.analysiscanvas;

/**
 * 分析画布事件监听（启动时注册到 EventBusUtil）
 */
public final class AnalysisEventListener {

    private static final AnalysisEventListener INSTANCE = new AnalysisEventListener();

    private AnalysisEventListener() {
    }

    public static AnalysisEventListener getInstance() {
        return INSTANCE;
    }
}
