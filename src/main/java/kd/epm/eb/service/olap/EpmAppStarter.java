/*
 * Registers six event listeners with EventBusUtil in a static initializer, which runs once, when
 * the class is initialized. start only logs.
 */
package kd.epm.eb.service.olap;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisEventListener;
import kd.epm.eb.business.bizrule.BaseDataChangeEventListener;
import kd.epm.eb.business.bizrule.event.CalcButtonListener;
import kd.epm.eb.business.bizrule.event.CellChangeListener;
import kd.epm.eb.business.check.BudgetMemFactoryCheckListener;
import kd.epm.eb.common.elasticsearch.LogEsListener;
import kd.epm.eb.common.eventbus.EventBusUtil;

/**
 * 启动监听合集
 */
public class EpmAppStarter implements AppStarter {

    private static final Log log = LogFactory.getLog(EpmAppStarter.class);

    static {
        // The block runs before any instance exists, so by the time start is called the
        // registrations have already been made, in the order listed.
        log.info("===============EventBus 事件监听注册 start====================");
        EventBusUtil.register(BaseDataChangeEventListener.getInstance());
        EventBusUtil.register(CalcButtonListener.getInstance());
        EventBusUtil.register(AnalysisEventListener.getInstance());
        // es
        EventBusUtil.register(LogEsListener.getInstance());
        EventBusUtil.register(BudgetMemFactoryCheckListener.getInstance());
        // 单元格变更监听
        EventBusUtil.register(CellChangeListener.getInstance());
        log.info("===============EventBus 事件监听注册 end====================");
    }

    /**
     * Does only logging; all the listener registration happens in the static block.
     */
    @Override
    public void start() {
        log.info("===============EpmAppStarter启动====================");

    }
}
