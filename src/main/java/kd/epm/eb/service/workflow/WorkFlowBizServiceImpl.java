/*
 * Workflow helpers for budget approval rejects. They match a reject message to an approval record
 * item, check or list reject-related processes that are still open, save reject opinions per
 * related process, and record a bill's reject status. Most methods use the ApproveUtils singleton
 * and build the same process id list: it starts empty, is handed to getInRejectApproveBills
 * together with the business key, and then receives the report process ids of the bills that call
 * returns. When nothing is left open, checkValidateForApprove and the one-argument
 * getNotDealProcesses also reset the reject-bill status. saveRejectOpinions writes either
 * temporary or final opinion rows depending on whether the current node is a joint-audit node, and
 * rejectRecord acts only on such nodes.
 */
package kd.epm.eb.service.workflow;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class WorkFlowBizServiceImpl {
    private static final Log log = LogFactory.getLog(WorkFlowBizServiceImpl.class);

    /**
     * 按记录提交时间与审批记录时间相差不超过5秒匹配驳回信息
     */
    public String getApproveRecordMessage(IApprovalRecordItem item) {
        // The business key is the approval bill id as text, and it filters the type "0" reject
        // records.
        String businessKey = item.getBusinessKey();
        Long approveBillId = ConvertUtils.toLong(businessKey);
        // 获取驳回信息
        Map<Date, String> approveInfos = new HashMap<>(16);
        QFilter qFilter = new QFilter("relateid", "=", approveBillId);
        qFilter.and("type", "=", "0");
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("eb_approveinforecord",
                "submittime,approveinfo", new QFilter[]{qFilter});
        // With no reject record, the bill's own approveinfo is returned, or the item's message if
        // the bill cannot be found.
        if (records.size() == 0) {
            DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "approveinfo", new QFilter[]{(new QFilter("id", "=", approveBillId))});
            log.info("ApproveNodeRecordPlugin_key: " + businessKey);
            if (approveBill == null) {
                return item.getMessage();
            }
            String approveInfo = approveBill.getString("approveinfo");
            log.info("ApproveNodeRecordPlugin_approveInfo: " + approveInfo);
            return approveInfo;
        } else {
            for (DynamicObject record : records.values()) {
                // Keyed by submit time, so two records with the same submit time keep only the
                // last one read.
                approveInfos.put(record.getDate("submittime"), record.getString("approveinfo"));
            }
        }
        String time = item.getTime();
        Date date = DateTimeUtils.parseToDate(time);
        // An item time that cannot be parsed yields an empty message.
        if (date == null) {
            log.info("ApproveNodeRecordPlugin_itemTimeEmpty");
            return "";
        }
        for (Map.Entry<Date, String> approveInfo : approveInfos.entrySet()) {
            Date subTime = approveInfo.getKey();
            long abs = Math.abs(date.getTime() - subTime.getTime());
            // Example: an item at 10:00:03 matches a record submitted at 10:00:00 (3000 ms) but
            // not one at 10:00:06 (6000 ms). If several records fall within 5 s, HashMap order
            // decides which one wins.
            if (abs <= 5000) {
                return approveInfo.getValue();
            }
        }
        log.info("ApproveNodeRecordPlugin_notSuitRecord");
        return "";
    }

    /**
     * 是否存在未处理完成的驳回审批数据
     */
    public boolean checkValidateForApprove(Long businessKey) {
        ApproveUtils instance = ApproveUtils.getInstance();
        List<Long> processIds = new ArrayList<>(16);
        Set<Long> businessKeys = new HashSet<>(16);
        businessKeys.add(businessKey);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(businessKeys, processIds);
        if (inRejectApproveBills.size() != 0) {
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        // True means some reject-related process is still open, and the status is left unchanged.
        boolean isNotAllDeal = instance.checkIsNotAllDeal(processIds);
        if (!isNotAllDeal) {
            // 更改驳回报表记录的状态(如果已处理完成，那么表中仍是驳回状态，更新掉状态)
            instance.updateRejectBillStatus(Collections.singletonList(businessKey), processIds);
        }
        return isNotAllDeal;
    }

    /**
     * 获取未处理完成的驳回审批流程
     */
    public Set<String> getNotDealProcesses(Long businessKey) {
        ApproveUtils instance = ApproveUtils.getInstance();
        List<Long> processIds = new ArrayList<>(16);
        Set<Long> businessKeys = new HashSet<>(16);
        businessKeys.add(businessKey);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(businessKeys, processIds);
        if (inRejectApproveBills.size() != 0) {
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        // Returns the open processes as strings; an empty set means all are handled and triggers
        // the status reset.
        Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds);
        boolean isNotAllDeal = notAllDealProcesses.size() != 0;
        if (!isNotAllDeal) {
            // 更改驳回报表记录的状态(如果已处理完成，那么表中仍是驳回状态，更新掉状态)
            instance.updateRejectBillStatus(Collections.singletonList(businessKey), processIds);
        }
        return notAllDealProcesses;
    }

    /**
     * 获取未处理完成的驳回审批流程，仅审批时包含关联报表的流程
     */
    public Set<String> getNotDealProcesses(Long businessKey, String auditType) {
        ApproveUtils instance = ApproveUtils.getInstance();
        List<Long> processIds = new ArrayList<>(16);
        Set<Long> businessKeys = new HashSet<>(16);
        businessKeys.add(businessKey);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(businessKeys, processIds);
        // Report processes linked to rejected bills are added only for the "approve" audit type,
        // and this overload never resets any status.
        if ("approve".equals(auditType) && inRejectApproveBills.size() != 0) {
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        return instance.getNotAllDealProcesses(processIds);
    }

    /**
     * 保存对于模型场景组织下各个表的驳回意见
     *
     * @param businessKeyId 审批主键id
     * @param saveRejectInfo 缓存的驳回数据
     * @param nodeValue 提交审批的数据
     */
    public void saveRejectOpinions(Long businessKeyId, String saveRejectInfo, String nodeValue) {
        // A key of 0 means there is no bill and nothing is saved.
        if (businessKeyId == 0) {
            return;
        }
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "modelid",
                new QFilter[]{new QFilter("id", "=", businessKeyId)});
        if (approveBill == null) {
            return;
        }
        Long modelId = approveBill.getLong("modelid");
        // 不显示驳回意见的，不需要保存
        if (!ApproveUtils.getInstance().getApproveParam(modelId, "rejectopinion")) {
            return;
        }
        if (StringUtils.isEmpty(saveRejectInfo)) {
            return;
        }
        // saveRejectInfo is a JSON object whose values are themselves JSON: relateBills is a list
        // of process ids, while mustreject and rejectopinion are maps keyed by the process id as a
        // string.
        HashMap<String, String> savedInfos = SerializationUtils.fromJsonString(saveRejectInfo, HashMap.class);
        if (savedInfos.size() == 0) {
            return;
        }
        String relateBillsJson = savedInfos.get("relateBills");
        if (relateBillsJson == null) {
            return;
        }
        String[] split = nodeValue.split("_and_");
        if (split.length < 2) {
            return;
        }
        // 处理人
        String userStr = split[0].trim().replaceAll("、", "_");
        String nodeId = split[1];
        if (StringUtils.isNotEmpty(userStr)) {
            nodeId = nodeId + "#" + userStr.substring(0, userStr.length() - 1);
        }
        List<Long> relateProcesses = SerializationUtils.fromJsonString(relateBillsJson, ArrayList.class);
        // 是否强制驳回
        String mustReject = savedInfos.get("mustreject");
        Map<String, String> mustRejectMap = new HashMap<>(16);
        if (mustReject != null) {
            mustRejectMap.putAll(SerializationUtils.fromJsonString(mustReject, HashMap.class));
        }
        // 驳回意见
        String rejectOpinion = savedInfos.get("rejectopinion");
        Map<String, String> rejectOpinionMap = new HashMap<>(16);
        if (rejectOpinion != null) {
            rejectOpinionMap.putAll(SerializationUtils.fromJsonString(rejectOpinion, HashMap.class));
        }
        List<Object[]> params = new ArrayList<>(16);
        // One primary key per related process, taken in list order through index.
        long[] pkIds = DB.genGlobalLongIds(relateProcesses.size());
        int index = 0;
        Long userId = UserUtils.getUserId();
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(businessKeyId), userId);
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        // The current node comes from this user's task on the bill, and it decides below which row
        // shape and which table are used.
        String curNodeId = ApproveUtils.getInstance().getCurNodeId(taskId);
        boolean joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(businessKeyId, curNodeId);
        for (Long relateProcess : relateProcesses) {
            // A missing mustreject entry counts as false ("0"), and a missing or empty opinion is
            // stored as an empty string.
            boolean mustRejectValue = Convert.toBool(mustRejectMap.get(String.valueOf(relateProcess)), false);
            String rejectOpinionValue = rejectOpinionMap.get(String.valueOf(relateProcess));
            if (StringUtils.isEmpty(rejectOpinionValue)) {
                rejectOpinionValue = "";
            }
            // Joint-audit rows have eight values; the other branch adds three fixed flags for an
            // eleven-value row, so each shape must match its own save method.
            if (joinAuditNode) {
                params.add(new Object[]{pkIds[index++], relateProcess, mustRejectValue ? "1" : "0",
                        rejectOpinionValue, curNodeId, nodeId, userId, timeStamp});
            } else {
                params.add(new Object[]{pkIds[index++], relateProcess, mustRejectValue ? "1" : "0",
                        rejectOpinionValue, curNodeId, nodeId, "0", userId, timeStamp, "0", "1"});
            }
        }
        if (joinAuditNode) {
            if (params.size() != 0) {
                // 没到可以驳回的节点，数据保存到tmp表
                ApproveUtils.getInstance().saveTmpRejectOpinion(params);
            }
        } else {
            // 提交审批时更改状态
            Set<Long> businessKeyIds = Sets.newHashSet(businessKeyId);
            // The reject status of the bill's linked report processes is reset before the new
            // opinions are saved.
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(businessKeyIds);
            ApproveUtils.getInstance().updateRejectBillStatus(businessKeyIds, new ArrayList<>(reportProcessIds));
            if (params.size() != 0) {
                // 真正进入可驳回的意见保存到审批单据对应信息表
                ApproveUtils.getInstance().saveRejectOpinion(params);
            }
            // 保存审批单的驳回状态
            ApproveUtils.getInstance().saveApproveBillRejectStatus(Collections.singletonList(new Object[]{DB.genGlobalLongId(), businessKeyId, "1", 0L, userId, timeStamp}));
            clearCurApproveBillReadRecord(businessKeyId);
        }
    }

    /**
     * 删除被驳回审批单信息阅读情况记录
     */
    public void clearCurApproveBillReadRecord(Long approveBillId) {
        // Deletes the read records of the single given bill.
        ApproveUtils.getInstance().deleteApproveBillReadRecord(Collections.singleton(approveBillId));
    }

    /**
     * 驳回记录
     */
    public void rejectRecord(AgentExecution execution) {
        ApproveUtils instance = ApproveUtils.getInstance();
        String businessKey = execution.getBusinessKey();
        if (StringUtils.isEmpty(businessKey)) {
            return;
        }
        // A non-numeric business key throws NumberFormatException here.
        Long approveBillId = Long.parseLong(businessKey);
        Set<Long> selectApproveIds = Sets.newHashSet(approveBillId);
        boolean joinAuditNode;
        // A concrete execution entity supplies its current activity id; otherwise the boolean
        // overload decides whether this is a joint-audit node.
        if (execution instanceof ExecutionEntityImpl) {
            joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(approveBillId, ((ExecutionEntityImpl) execution)
                    .getCurrentActivityId());
        } else {
            joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(approveBillId, true);
        }
        // Outside a joint-audit node, no status, data or read record changes.
        if (!joinAuditNode) {
            return;
        }
        List<Long> processIds = new ArrayList<>(16);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(selectApproveIds, processIds);
        if (inRejectApproveBills.size() != 0) {
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        // 更改驳回报表记录的状态
        instance.updateRejectBillStatus(inRejectApproveBills, processIds);
        Set<Long> reportProcessIds = instance.getApproveRefReportProcessIds(selectApproveIds);
        // 回写数据
        instance.saveTmpData(reportProcessIds);
        // 删除每个子流程已阅记录
        instance.deleteApproveBillReadRecord(selectApproveIds);
        List<Object[]> params = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Timestamp timestamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        long[] pkIds = DB.genGlobalLongIds(selectApproveIds.size());
        // Starting at -1 with a pre-increment makes the first row use pkIds[0]; the set holds a
        // single bill, so one id is generated.
        int index = -1;
        // Only a "reject" result for the current task builds a status row; any other result leaves
        // params empty and saves nothing.
        boolean isReject = "reject".equals(execution.getCurrentTaskResult(WFTaskResultEnum.auditType));
        for (Long selectApproveId : selectApproveIds) {
            if (isReject) {
                params.add(new Object[]{pkIds[++index], selectApproveId, "1", 0L, userId, timestamp});
            }
        }
        // 更改审批单的驳回状态
        if (params.size() != 0) {
            instance.saveApproveBillRejectStatus(params);
        }
    }
}
