/*
 * Adds a preset BudgetOccupation member under the audit-trail root of each model of report type 4
 * or 7 that has audit-trail members but none numbered BudgetOccupation. getModelIds picks those
 * models. Each root row then supplies the model, dimension and parent ids for one new member. For
 * type 4 models the member is also created in the OLAP cube named by the model number. All new
 * members are saved in one batch inside a required transaction, which is marked for rollback if
 * any step throws.
 */
package kd.epm.eb.service.memberUpgrade;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class BudgetOccupationUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        TXHandle h = TX.required("BudgetOccupationUpgradeServiceImpl");
        try {
            // Only report types 4 and 7 are considered. An empty set means no such model needs the
            // member, so the upgrade succeeds with nothing written.
            Set<Long> modelIds = getModelIds(Arrays.asList("4", "7"));
            if (modelIds == null || modelIds.isEmpty()) {
                result.setSuccess(true);
                result.setLog("there is no model need to add BudgetOccupation. modify by abc.");
                return result;
            }
            // 查询根节点
            QFilter qfs = new QFilter("model.id", "in", modelIds);
            qfs.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());
            DynamicObjectCollection roots = QueryServiceHelper.query("epm_audittrialmembertree",
                    "model.id,id,dimension.id,model.reporttype,model.number", qfs.toArray());
            if (roots == null || roots.isEmpty()) {
                result.setSuccess(true);
                result.setLog("roots empty. there is no model need to add BudgetOccupation. modify by abc.");
                return result;
            }

            DynamicObjectCollection auditTrails = new DynamicObjectCollection();
            String number = "BudgetOccupation";
            // The long number is the root number, then '!', then BudgetOccupation. This fits the
            // fixed level 2 set below, because the member sits directly under the root.
            String longNumber = SysDimensionEnum.AuditTrail.getNumber() + "!" + number;
            // User and time are read once, so every member in this batch shares the same creator,
            // modifier and timestamps.
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            StringBuilder sbLog = new StringBuilder();
            for (DynamicObject root : roots) {
                DynamicObject auditTrail = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.AuditTrail.getMemberTreemodel());
                auditTrail.set("model", root.getLong("model.id"));
                auditTrail.set("dimension", root.getLong("dimension.id"));
                auditTrail.set("number", number);
                auditTrail.set("name", ResManager.loadKDString("在途占用预算", "BudgetOccupationUpgradeServiceImpl_0", "epm-eb-formplugin", new Object[0]));
                auditTrail.set("longNumber", longNumber);
                auditTrail.set("isleaf", true);
                auditTrail.set("level", 2);
                auditTrail.set("parent", root.getLong("id"));
                auditTrail.set("creator", userId);
                auditTrail.set("createtime", now);
                auditTrail.set("modifier", userId);
                auditTrail.set("modifytime", now);
                auditTrail.set("aggoprt", AggOprtEnum.SKIP.getSign());
                auditTrail.set("dseq", 2);
                auditTrail.set("membersource", MemberSourceEnum.PRESET.getIndex());
                auditTrail.set("status", "C");
                auditTrail.set("enable", "0");

                auditTrails.add(auditTrail);


                // Only report type 4 models sync the new member to OLAP, using the model number as
                // the cube number. Type 7 models only get the member-tree row.
                if ("4".equals(root.getString("model.reporttype"))
                        && root.getString("model.number") != null) {

                    try {
                        OlapServiceHelper.createMember(root.getString("model.number"),
                                SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                    } catch (Exception e) {
                        // An OLAP failure is swallowed after its message, cause and stack frames
                        // are appended to the log. The loop therefore continues, the tree members
                        // are still saved and the upgrade still reports success.
                        StackTraceElement[] stackTraces =  e.getStackTrace();
                        sbLog.append("sync olap error. cubeNumber:").append(root.getString("model.number")).append(";");
                        sbLog.append(e.getMessage()).append(";").append(e.getCause()).append(";");
                        for (StackTraceElement stackTrace : stackTraces) {
                            sbLog.append(stackTrace.toString()).append(";");
                        }
                        sbLog.append(";;;;;;");
                    }
                }
            }
            result.setLog(sbLog.toString());

            // All members are saved in a single call after the loop. If this save throws, control
            // goes to the catch below, which marks the transaction for rollback.
            DynamicObject[] dynamicObjects = new DynamicObject[auditTrails.size()];
            SaveServiceHelper.save(auditTrails.toArray(dynamicObjects));

            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            // The error info joins the message, the cause and every stack frame with ';'. The
            // handle is closed in finally on every return path.
            h.markRollback();
            result.setSuccess(false);
            StackTraceElement[] stackTraces =  e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(e.getMessage()).append(";").append(e.getCause()).append(";");
            for (StackTraceElement stackTrace : stackTraces) {
                sb.append(stackTrace.toString()).append(";");
            }
            result.setErrorInfo(sb.toString());
            return result;
        } finally {
            if (h != null) {
                h.close();
            }

        }
    }


    /**
     * Returns ids of models of the given report types that have audit-trail rows but none numbered
     * BudgetOccupation, compared case-insensitively. For example, if model 10 has rows AuditTrail
     * and budgetoccupation and model 11 only AuditTrail, the result is {11}. Returns null only
     * when the query itself returns null.
     */
    private Set<Long> getModelIds(List<String> modelTypes) {

        // 查询模型
        QFilter qfs = new QFilter("model.reporttype", "in", modelTypes);
        DynamicObjectCollection auditTrails = QueryServiceHelper.query("epm_audittrialmembertree",
                "model,id,number", qfs.toArray());
        if (auditTrails == null) {
            return null;
        }

        Set<Long> allModelIds = auditTrails.stream().map(row -> row.getLong("model")).collect(Collectors.toSet());

        Set<Long> updateModelIds = auditTrails.stream()
                .filter(row -> "BudgetOccupation".equalsIgnoreCase(row.getString("number")))
                .map(row -> row.getLong("model")).collect(Collectors.toSet());

        //过滤已升级的
        allModelIds.removeAll(updateModelIds);

        return allModelIds;
    }
}
