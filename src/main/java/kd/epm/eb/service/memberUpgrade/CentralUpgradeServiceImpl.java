/*
 * Repairs centralized-entity rows whose dimension is 0. Each such row's account string loses its
 * first '@'-separated segment, and its dimension is set to the model's Entity dimension when one
 * exists. All loaded rows are saved together in a required transaction, which is marked for
 * rollback on any exception. The success log lists each model and the dimension assigned to it.
 */
package kd.epm.eb.service.memberUpgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * eb_centralized_entity 中成员维度“dimension”未设置的数据补为组织维度，属性“会计科目：account”中需更新为具体值。
 */
public class CentralUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle h = TX.required("CentralUpgradeServiceImpl");
        try {
            final StringBuilder sbLog = new StringBuilder();
            // A dimension of 0 marks the unset rows; only these are loaded and later saved.
            QFilter qFilter = new QFilter("dimension", "=", 0L);
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralized_entity", "model,dimension,account", qFilter.toArray());
            if(load != null && load.length > 0) {
                for (DynamicObject doj : load) {
                    long modelId = doj.getLong("model.id");
                    //处理科目
                    String account = doj.getString("account");
                    if (StringUtils.isNotEmpty(account)) {
                        // The account keeps every segment after the first, each re-prefixed with
                        // '@'. For example, 'x@1001@1002' becomes '@1001@1002'. A value without
                        // '@' ends up as an empty string, because the loop below then never runs.
                        String[] splits = account.split("@");
                        if (splits.length < 2) {
                            doj.set("account", "");
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 1; i < splits.length; i++) {
                            stringBuilder.append("@").append(splits[i]);
                        }
                        doj.set("account", stringBuilder.toString());
                    }
                    //处理成员维度
                    long entityId = queryEntityDimensionId(modelId);
                    if (entityId != 0) {
                        doj.set("dimension", entityId);
                        sbLog.append("model:").append(modelId).append("dimension:").append(entityId).append("\r\n");
                    }
                }
                SaveServiceHelper.save(load);
            } else {
                sbLog.append("don't have need upgrade data");
            }
            result.setLog(sbLog.toString());
            result.setSuccess(true);
        } catch (Exception e) {
            h.markRollback();
            result.setSuccess(false);
            StackTraceElement[] stackTraces =  e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(e.getMessage()).append(";").append(e.getCause()).append(";");
            for (StackTraceElement stackTrace : stackTraces) {
                sb.append(stackTrace.toString()).append(";");
            }
            result.setErrorInfo(sb.toString());
        } finally {
            if (h != null) {
                h.close();
            }
        }
        return result;
    }

    /**
     * Returns the id of the dimension in the given model whose number equals the system Entity
     * dimension number, or 0 when none is found.
     */
    private long queryEntityDimensionId(long modelId) {
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        qFilter1.and("number", "=", SysDimensionEnum.Entity.getNumber());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", qFilter1.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }
}
