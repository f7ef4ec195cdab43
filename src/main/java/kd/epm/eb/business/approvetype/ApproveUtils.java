/*
 * Runs the SQL statements behind rejecting approval bills: reading which bills and report
 * processes are in rejection, writing rejection status and opinions, and ending them. Each method
 * issues its own statements and opens no transaction, so callers that need several writes to
 * succeed or fail together must wrap them. Opinions given on a countersign node go first through
 * saveTmpRejectOpinion into the temporary table, and saveTmpData later moves them into the opinion
 * table. The two workflow helpers find the current node so callers can choose between these paths.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;

/**
 * 审批单的驳回：审批单（t_eb_approvebill）的分录关联报表流程（t_eb_approvebillentry.freportprocessid）。
 * <ul>
 * <li>审批单驳回状态 t_eb_approvebillreject：fstatus 1 为驳回中；freportprocessid 为 0 的行是整张审批单的驳回，
 * 否则为审批单中该报表流程的驳回；</li>
 * <li>报表流程的驳回意见 t_eb_rejectopinion：fstatus 1 为驳回中，fisdeal 0 为尚未处理，fisread 0 为未读；
 * 会审节点上的意见先存于 t_eb_rejectopinion_tmp，节点驳回时回写；</li>
 * <li>审批单的阅读记录 t_eb_approvebillread；</li>
 * <li>审批参数：t_eb_param_setting 中参数树节点 approve 的 JSON（如 rejectopinion：显示驳回意见）。</li>
 * </ul>
 */
public final class ApproveUtils {

    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to reach it.
     */
    private static final ApproveUtils INSTANCE = new ApproveUtils();

    /**
     * Stored as text and bound as statement parameters. The rejection tables compare fstatus
     * against "1" and "0".
     */
    private static final String IN_REJECT = "1";

    private static final String NOT_REJECT = "0";

    private ApproveUtils() {
    }

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 驳回中的审批单
     *
     * @param approveBillIds 审批单 id
     * @param processIds     收集：这些审批单中单独驳回的报表流程
     * @return 整张驳回中的审批单 id
     */
    public List<Long> getInRejectApproveBills(Set<Long> approveBillIds, List<Long> processIds) {
        // Fills two results from one query. Callers must pass a non-null, mutable processIds list
        // whenever a matching row may carry a process id.
        List<Long> bills = new ArrayList<>(16);
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return bills;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fapprovebillid, freportprocessid from t_eb_approvebillreject where fstatus = ? and ", IN_REJECT);
        sql.appendIn("fapprovebillid", approveBillIds);
        try (DataSet ds = DB.queryDataSet("ApproveUtils.getInRejectApproveBills", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Long billId = row.getLong("fapprovebillid");
                Long processId = row.getLong("freportprocessid");
                // A null or zero process id marks a whole-bill rejection. For example, rows (10,
                // 0), (10, 0) and (11, 55) return [10] and add 55 to processIds. The contains
                // checks keep both lists free of duplicates.
                if (processId == null || processId == 0L) {
                    if (!bills.contains(billId)) {
                        bills.add(billId);
                    }
                } else if (!processIds.contains(processId)) {
                    processIds.add(processId);
                }
            }
        }
        return bills;
    }

    /** 审批单分录关联的报表流程 id */
    public Set<Long> getApproveRefReportProcessIds(Collection<Long> approveBillIds) {
        // The LinkedHashSet drops repeated process ids but keeps them in first-seen entry order,
        // which the order by fentryid sets.
        Set<Long> processIds = new LinkedHashSet<>(16);
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return processIds;
        }
        SqlBuilder sql = new SqlBuilder();
        // Excludes entries that have no report process.
        sql.append("select freportprocessid from t_eb_approvebillentry where freportprocessid <> 0 and ");
        sql.appendIn("fid", approveBillIds);
        sql.append(" order by fentryid");
        try (DataSet ds = DB.queryDataSet("ApproveUtils.getApproveRefReportProcessIds", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                processIds.add(row.getLong("freportprocessid"));
            }
        }
        return processIds;
    }

    /** 是否有报表流程的驳回意见尚未处理 */
    public boolean checkIsNotAllDeal(List<Long> processIds) {
        // True as soon as any listed process has an opinion that is in rejection and not yet dealt
        // with. Returns false for a null or empty list.
        return !getNotAllDealProcesses(processIds).isEmpty();
    }

    /** 驳回意见尚未处理的报表流程 id（文本） */
    public Set<String> getNotAllDealProcesses(List<Long> processIds) {
        Set<String> notDeal = new LinkedHashSet<>(16);
        if (processIds == null || processIds.isEmpty()) {
            return notDeal;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select freportprocessid from t_eb_rejectopinion where fstatus = ? and fisdeal = ? and ", IN_REJECT, "0");
        // Copying into a HashSet removes duplicate ids before they go into the IN list.
        sql.appendIn("freportprocessid", new HashSet<>(processIds));
        sql.append(" order by freportprocessid");
        try (DataSet ds = DB.queryDataSet("ApproveUtils.getNotAllDealProcesses", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // Several pending opinions on one process collapse into a single text id, ordered
                // by process id.
                notDeal.add(String.valueOf(row.getLong("freportprocessid")));
            }
        }
        return notDeal;
    }

    /** 结束驳回：审批单的驳回状态与报表流程的驳回意见不再是驳回中 */
    public void updateRejectBillStatus(Collection<Long> approveBillIds, List<Long> processIds) {
        // The two updates run independently: either argument may be null or empty, and then only
        // the other table is touched.
        if (approveBillIds != null && !approveBillIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            // The fstatus = 1 condition limits the change to rows still in rejection. Rows already
            // ended are left as they are.
            sql.append("update t_eb_approvebillreject set fstatus = ? where fstatus = ? and ", NOT_REJECT, IN_REJECT);
            sql.appendIn("fapprovebillid", approveBillIds);
            DB.execute(BgBaseConstant.epm, sql);
        }
        if (processIds != null && !processIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_eb_rejectopinion set fstatus = ? where fstatus = ? and ", NOT_REJECT, IN_REJECT);
            sql.appendIn("freportprocessid", new HashSet<>(processIds));
            DB.execute(BgBaseConstant.epm, sql);
        }
    }

    /** 模型的审批参数（开关），未设置时为 false */
    public boolean getApproveParam(Long modelId, String key) {
        // Joins each setting to its parameter tree node, so only the model's approve node is read.
        String sql = "select ps.fparams from t_eb_param_setting ps inner join t_eb_param_tree pt on ps.fnodeid = pt.fid"
                + " where ps.fmodelid = ? and pt.fcode = ?";
        try (DataSet ds = DB.queryDataSet("ApproveUtils.getApproveParam", BgBaseConstant.epm, sql,
                new Object[]{modelId, ParamTreeTypeEnum.APPROVE.getCode()})) {
            // Only the first returned row is read. Missing rows, null text, or text that does not
            // start with "{" all give false.
            if (ds.hasNext()) {
                String json = ds.next().getString("fparams");
                if (json != null && json.trim().startsWith("{")) {
                    Object value = JSON.parseObject(json).get(key);
                    // Accepts "true" in any letter case, or "1". For example, {"rejectopinion":1}
                    // gives true, while "0", "false" or a missing key give false.
                    return value != null && (Boolean.parseBoolean(value.toString()) || "1".equals(value.toString()));
                }
            }
        }
        return false;
    }

    /** 任务所在节点 id，没有任务时为空串 */
    public String getCurNodeId(Long taskId) {
        // A null task gives the empty string, and so does a task the workflow service cannot
        // place. Callers can therefore test with isEmpty instead of null.
        if (taskId == null) {
            return "";
        }
        String nodeId = WorkflowServiceHelper.getTaskActivityId(taskId);
        return nodeId == null ? "" : nodeId;
    }

    /** 审批单流程的该节点是否会审节点 */
    public boolean isJoinAuditNode(Long approveBillId, String nodeId) {
        // Any missing input answers false without calling the workflow service. The empty string
        // from getCurNodeId falls into this case.
        if (approveBillId == null || nodeId == null || nodeId.isEmpty()) {
            return false;
        }
        return WorkflowServiceHelper.isCountersignActivity(String.valueOf(approveBillId), nodeId);
    }

    /**
     * 审批单流程的当前节点是否会审节点
     *
     * @param defaultValue 流程没有任务（不知当前节点）时的结果
     */
    public boolean isJoinAuditNode(Long approveBillId, boolean defaultValue) {
        // Finds the bill's current node and then delegates to the node-id overload. When the
        // workflow reports no current node, defaultValue is returned.
        String nodeId = WorkflowServiceHelper.getCurrentActivityId(String.valueOf(approveBillId));
        if (nodeId == null) {
            return defaultValue;
        }
        return isJoinAuditNode(approveBillId, nodeId);
    }

    /** 会审节点上的驳回意见：[id, 报表流程, 强制驳回, 驳回意见, 当前节点, 驳回节点, 创建人, 创建时间] */
    public void saveTmpRejectOpinion(List<Object[]> params) {
        // Each array must hold the eight values in the order of the column list. All rows go in as
        // one batch.
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_rejectopinion_tmp (fid, freportprocessid, fmustreject, frejectopinion,"
                + " fcurnodeid, fnodeid, fcreaterid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)", params);
    }

    /**
     * 报表流程的驳回意见：[id, 报表流程, 强制驳回, 驳回意见, 当前节点, 驳回节点, 已处理, 创建人, 创建时间, 已读, 驳回中]
     */
    public void saveRejectOpinion(List<Object[]> params) {
        // Eleven values per array, in column order. The last three are deal flag, creator and
        // time, read flag and rejection status, with creator and time before the read flag.
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_rejectopinion (fid, freportprocessid, fmustreject, frejectopinion,"
                + " fcurnodeid, fnodeid, fisdeal, fcreaterid, fcreatetime, fisread, fstatus) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
    }

    /** 审批单的驳回状态：[id, 审批单, 驳回中, 报表流程（0 为整张审批单）, 创建人, 创建时间] */
    public void saveApproveBillRejectStatus(List<Object[]> params) {
        // A fourth value of 0 records a whole-bill rejection, which getInRejectApproveBills then
        // returns as a bill id rather than a process id.
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_approvebillreject (fid, fapprovebillid, fstatus, freportprocessid,"
                + " fcreaterid, fcreatetime) values (?, ?, ?, ?, ?, ?)", params);
    }

    /** 删除审批单的阅读记录 */
    public void deleteApproveBillReadRecord(Collection<Long> approveBillIds) {
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_approvebillread where ");
        sql.appendIn("fapprovebillid", approveBillIds);
        DB.execute(BgBaseConstant.epm, sql);
    }

    /** 回写会审节点上暂存的驳回意见：报表流程的暂存意见转为驳回中、未处理、未读的驳回意见 */
    public void saveTmpData(Set<Long> reportProcessIds) {
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return;
        }
        // Copies the temporary opinions, keeping their fid, with not dealt, not read and
        // in-rejection fixed as '0', '0', '1'.
        SqlBuilder insert = new SqlBuilder();
        insert.append("insert into t_eb_rejectopinion (fid, freportprocessid, fmustreject, frejectopinion, fcurnodeid, fnodeid,"
                + " fisdeal, fcreaterid, fcreatetime, fisread, fstatus) select fid, freportprocessid, fmustreject, frejectopinion,"
                + " fcurnodeid, fnodeid, '0', fcreaterid, fcreatetime, '0', '1' from t_eb_rejectopinion_tmp where ");
        insert.appendIn("freportprocessid", reportProcessIds);
        DB.execute(BgBaseConstant.epm, insert);
        // The delete comes after the insert, so the temporary rows are removed only once they have
        // been copied.
        SqlBuilder delete = new SqlBuilder();
        delete.append("delete from t_eb_rejectopinion_tmp where ");
        delete.appendIn("freportprocessid", reportProcessIds);
        DB.execute(BgBaseConstant.epm, delete);
    }
}
