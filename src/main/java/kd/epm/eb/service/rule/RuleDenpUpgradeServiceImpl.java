/*
 * Queues a rule-graph rebuild on a shared thread pool for each of the five models with the highest
 * ids, and returns without waiting for those rebuilds.
 */
package kd.epm.eb.service.rule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * 公式依赖更新服务类<br>
 * 1，查询最新的5个模型<br>
 * 2，为每个模型提交后台任务更新公式依赖<br>
 * 3，并发执行
 *
 */
public class RuleDenpUpgradeServiceImpl implements IUpgradeService {


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
            String sqlFileName) {
        DynamicObjectCollection modelList = QueryServiceHelper.query("epm_model","id",new QFilter[] {},"id desc",5);
        // The trace id is read on the calling thread and set again inside each task, so work on
        // pool threads logs under the same trace.
        String traceId =  RequestContext.getOrCreate().getTraceId();
        for (DynamicObject dyo : modelList) {
            try {
                // Copied into a local variable so the lambda can capture it.
                long modelId = dyo.getLong("id");
                //并发执行
                EpmThreadPools.CommPools.execute(() -> {
                    RequestContext.getOrCreate().setTraceId(traceId);
                    RuleGraphService.getInstance().updateGraphByModel(modelId);
                });
            }  catch (Exception e) {
            }
        }
        // Reported as successful in every case, because the rebuilds finish, or fail, on pool
        // threads after this method returns.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

}
