/*
 * Repairs offset-entry view members that still have a member id of 0, both as an upgrade step and
 * from a toolbar click on a form. For models whose freporttype is '7' it collects those members.
 * It sets each member's fmemberid to the id of the T_EB_STRUCTOFENT row with the same model and
 * number, then rebuilds its flongnumber from its parent's long number. The upgrade path runs in a
 * new transaction that is rolled back on failure. The click path shows a tip when a table is
 * missing and otherwise runs the same repair without opening a transaction of its own.
 */
package kd.epm.eb.service.viewmember;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.StringUtils;

public class FixMebmberIdServiceImpl extends AbstractFormPlugin implements IUpgradeService {

    /**
     * Listens for clicks on the toolbarap toolbar so that itemClick can start the repair.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});

    }

    /**
     * Every item of the toolbar starts the same repair, since evt is used only in the base call.
     * An empty model list ends the call silently.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String msg = checkTableExist();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        List<Long> modelIds = queryModelIds();
        if (modelIds == null || modelIds.size() == 0)
            return;
        updateMemberId(modelIds);
    }

    /**
     * Reads view members with fmemberid 0 and FISOFFSETENTRY '1' in the given models, groups their
     * numbers per model, keeps every fid, and passes both to update.
     */
    private void updateMemberId(List<Long> modelIds) {
        if (modelIds == null || modelIds.size() == 0) {
            return;
        }
        StringBuilder modelStr = new StringBuilder();
        for (Long aLong : modelIds) {
            modelStr.append(aLong).append(',');
        }

        if (modelStr.length() < 1) {
            return;

        }
        modelStr.deleteCharAt(modelStr.length() - 1);
        StringBuilder sql = new StringBuilder();
        // Holds, per model, the distinct numbers to match in T_EB_STRUCTOFENT. memberFid keeps one
        // entry per row read, so long numbers are rebuilt only for these rows.
        Map<Long, Set<String>> numbers = new HashMap<Long, Set<String>>(16);
        List<Long> memberFid = new ArrayList<Long>(16);
        sql.append("select fid,fnumber,fmodelid from t_eb_viewmember where fmemberid =0 and FISOFFSETENTRY ='1' and fmodelid in (").append(modelStr).append(')');
        try (DataSet ds = DB.queryDataSet("queryViewMember", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                memberFid.add(row.getLong("fid"));
                if (numbers.containsKey(modelId)) {
                    numbers.get(modelId).add(row.getString("fnumber"));
                } else {
                    Set<String> numberSet = new HashSet<String>();
                    numberSet.add(row.getString("fnumber"));
                    numbers.put(modelId, numberSet);
                }
            }
        }
        update(numbers, memberFid);

    }

    /**
     * Sets member ids model by model first, then rebuilds long numbers. Each part is skipped when
     * its input is empty.
     */
    private void update(Map<Long, Set<String>> numbers, List<Long> memberFid) {
        if (numbers.size() != 0) {
            for (Map.Entry<Long, Set<String>> entry : numbers.entrySet()) {
                queryOffsetEntry(entry.getKey(), entry.getValue());
            }

        }
        if (memberFid.size() > 0) {
            updateLongNumber(memberFid);
        }
    }

    /**
     * Writes flongnumber as the parent's long number, a "!" and the member's own number. For
     * example, parent "Root!Off" and number "X1" give "Root!Off!X1"; the self join on FPARENTID
     * supplies the parent.
     */
    private void updateLongNumber(List<Long> memberFid) {
        List<Object[]> list = new ArrayList<Object[]>(16);
        StringBuilder fids = new StringBuilder();
        for (Long aLong : memberFid) {
            fids.append(aLong).append(',');
        }
        if (fids.length() < 1) {
            return;

        }
        fids.deleteCharAt(fids.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid id,a.fnumber fnumber,b.FLONGNUMBER fparentlongnumber from T_EB_VIEWMEMBER a left join T_EB_VIEWMEMBER b on a.FPARENTID=b.fid where a.fid in(").append(fids).append(')');
        try (DataSet ds = DB.queryDataSet("queryLongnumber", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Object[] obj = new Object[2];
                StringBuilder sb = new StringBuilder();
                sb.append(row.getString("fparentlongnumber")).append("!").append(row.getString("fnumber"));
                obj[0] = sb.toString();
                obj[1] = row.getLong("id");
                list.add(obj);
            }
        }
        if (list.size() == 0) {
            return;
        }
        String updateSql = "update t_eb_viewmember set flongnumber= ? where fid = ?";
        try {
            if (list != null && list.size() > 0) {
                DB.executeBatch(DBRoute.of("epm"), updateSql, list);
            }
        } catch (Exception e) {
            // Rethrown unchecked so the upgrade path catches it and rolls back.
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * Looks up each number in the model's offset-entry structure rows and writes the matching fid
     * into fmemberid of the view members with that number.
     */
    private void queryOffsetEntry(Long modelId, Set<String> numbers) {
        List<Object[]> list = new ArrayList<Object[]>(16);
        StringBuilder sql = new StringBuilder();
        sql.append("select fid,fnumber,fmodelid from T_EB_STRUCTOFENT where fmodelid =").append(modelId).append(" and fnumber in ('").append(String.join("','", numbers)).append("')");
        try (DataSet ds = DB.queryDataSet("queryOffsetEntry", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();

                Object[] obj = new Object[2];
                // Element order, fid then number, matches the two placeholders of the update:
                // fmemberid=? then fnumber=?.
                obj[0] = row.getLong("fid");
                obj[1] = row.getString("fnumber");
                list.add(obj);
            }
        }
        if (list.size() == 0) {
            return;
        }
        StringBuilder updateSql = new StringBuilder();
        // The update filters only by model and number, so every view member of the model with that
        // number receives the id, including ones not selected for having fmemberid 0.
        updateSql.append("update t_eb_viewmember set fmemberid=? where fmodelid = ");
        updateSql.append(modelId);
        updateSql.append(" and fnumber= ?");
        try {
            if (list != null && list.size() > 0) {
                DB.executeBatch(DBRoute.of("epm"), updateSql.toString(), list);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * Returns the name of the first missing table, or an empty string when both exist.
     * T_EB_VIEWMEMBER is checked first.
     */
    private String checkTableExist() {
        boolean b = DB.exitsTable(DBRoute.of("epm"), "T_EB_VIEWMEMBER");
        if (!b) {
            return "T_EB_VIEWMEMBER";
        }
        boolean b1 = DB.exitsTable(DBRoute.of("epm"), "T_EB_STRUCTOFENT");
        if (!b1) {
            return "T_EB_STRUCTOFENT";
        }
        return "";
    }

    /**
     * Lists the ids of every model whose freporttype is '7', the only models repaired.
     */
    private List<Long> queryModelIds() {
        List<Long> modelIds = new ArrayList<Long>();
        try (DataSet ds = DB.queryDataSet("createbizModel_queryEpmBizModel", DBRoute.of("epm"), "select fid from t_eb_model where freporttype='7'", null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                modelIds.add(row.getLong("fid"));
            }
        }
        return modelIds;
    }

    /**
     * Upgrade entry point. A missing table returns success false with a log naming it, and no
     * models returns success true. Any exception sets success false, records the message and the
     * stack trace, one frame per line, and marks the transaction for rollback.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // The checks and both kinds of update share this transaction, so a failure in a later
        // batch also undoes the earlier ones.
        try (TXHandle tx = TX.requiresNew("BgmdDataSetUpgrade")) {
            try {
                String msg = checkTableExist();
                if (!kd.bos.util.StringUtils.isEmpty(msg)) {
                    result.setSuccess(false);
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                    return result;
                }

                List<Long> modelIds = queryModelIds();
                if (modelIds == null || modelIds.size() == 0) {
                    result.setSuccess(true);
                    return result;
                }

                updateMemberId(modelIds);
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);

                // 后台日志输出报错信息
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
            return result;
        }
    }
}
