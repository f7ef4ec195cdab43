/*
 * Rebuilds the change-type formula table and moves the fixed change-type members out of their
 * views, all in one new transaction. It first clears t_eb_changetypeformula and adds formulas for
 * the CurrentPeriod and EndingBalance members that already have fviewid 0, each keyed to its
 * dimension's base view. It then walks every ChangeType view. Fixed members in a base view are
 * detached and get a formula row for that view. Fixed members in any other view are deleted. The
 * order matters: addFormulaForCommon runs before updatePresetViewid, so it only sees members that
 * were already detached. The members detached in this run get their formulas from the list
 * collected during the walk instead. Any exception rolls the whole transaction back and returns
 * the message and stack trace.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;

/**
 * @Description 生成变动类型公式，更新原固定成员
 */
public class ChangeTypeUpgradeService2Impl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ChangeTypeUpgradeService2Impl.class);
    /**
     * The member numbers treated as fixed members; getDimMemberIds joins them into a quoted SQL IN
     * list, giving 'CurrentPeriod','EndingBalance','BOP','YTD'.
     */
    private static List<String> numbers = new ArrayList<>(10);

    static {
        numbers.addAll(Arrays.asList("CurrentPeriod", "EndingBalance", "BOP", "YTD"));
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName
    ) {
        UpgradeResult result = new UpgradeResult();
        // The try-with-resources closes the handle after the inner catch has had a chance to call
        // markRollback, so a failure anywhere below undoes every delete, update and insert.
        try (final TXHandle tx = TX.requiresNew("changetytpeUpgrade2")) {
            try {
                // Clearing the whole table first means a rerun rebuilds every formula row instead
                // of adding a second copy.
                deleteFormulaData();
                // 添加各变动类型的公式
                addFormulaForCommon();

                // presetIds collects members to detach, delPresetIds collects members to delete,
                // and updateFormula collects formula rows; all three are applied only after every
                // view has been read.
                List<String> presetIds = new ArrayList<>(10);
                List<String> delPresetIds = new ArrayList<>(10);
                List<FormulaEntity> updateFormula = new ArrayList<>(10);

                DataSet dataSet = getChangeTypeViews();
                if (!dataSet.isEmpty()) {
                    while (dataSet.hasNext()) {
                        getDimMemberIds(dataSet.next(), presetIds, delPresetIds, updateFormula);
                    }
                }

                // 更新原固定成员和视图关系
                updatePresetViewid(presetIds);
                // 删除原固定成员
                deletePresetMember(delPresetIds);
                // 插入原固定成员公式
                for (FormulaEntity formulaEntity : updateFormula) {
                    insertFormula(formulaEntity);
                }
                result.setSuccess(Boolean.TRUE);
            } catch (Exception ex) {
                log.error(ex);
                result.setSuccess(Boolean.FALSE);
                // The log text is the message, or "error :" when the message is null, followed
                // directly by each stack frame and a CRLF; it is stored as both log and error
                // info.
                StackTraceElement[] arr = ex.getStackTrace();
                String message = ex.getMessage();
                if (message == null) {
                    message = "error :";
                }
                StringBuilder sb = new StringBuilder(message);
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(sb.toString());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    /**
     * 查询所有的变动类型视图
     */
    private DataSet getChangeTypeViews() {

        String sql = "select fid ,fsource from t_eb_dimensionview where fdimensionid in (select fid from t_eb_dimension where fnumber = 'ChangeType' )";
        DataSet dataSet = DB.queryDataSet("ChangeTypeUpgradeService2Impl.getChangeTypeViews", DBRoute.of("epm"), sql);
        return dataSet;
    }

    /**
     * 收集变动类型的原固定成员id，删除视图id，如果的是基础视图，则收集需要生成的公式
     *
     * @param presetIds       在原固定成员中需要更新的成员
     * @param delPresetIds    在原固定成员中需要删除的成员
     * @param formulaEntities 需要更新的公式
     */
    private void getDimMemberIds(Row row, List<String> presetIds, List<String> delPresetIds, List<FormulaEntity> formulaEntities) {

        // A view id of 0 is skipped because 0 is the value this upgrade writes for detached
        // members.
        long viewid = row.getLong("fid");
        if (viewid == 0) {
            return;
        }
        String source = row.getString("fsource");

        // Only members of this view whose number is in the fixed list are returned, so other
        // members of the view are left untouched.
        String sql = "select fid,fnumber from t_eb_structofchangetype where fviewid = " + viewid + " and fnumber in ('" + String.join("','", numbers) + "')";
        DataSet dataSet = DB.queryDataSet("ChangeTypeUpgradeService2Impl.handleBaseViewData", DBRoute.of("epm"), sql);
        if (!dataSet.isEmpty()) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String number = next.getString("fnumber");
                String id = next.getString("fid");
                // 1-基础视图
                if ("1".equals(source)) {
                    presetIds.add(id);
                    // The enum result holds the formula text at index 0 and the name at index 1.
                    // When it returns null for a number, the member is still detached but gets no
                    // formula row.
                    List<String> formula = ChangeTypeFormulaEnum.getFormulaData(number);
                    if (formula != null) {
                        // The formula row reuses the member's own id as fid and points at the base
                        // view being walked.
                        formulaEntities.add(new FormulaEntity(Long.parseLong(id), viewid, formula.get(0), formula.get(1)));
                    }
                } else {
                    delPresetIds.add(id);
                }
            }
        }

    }

    /**
     * 更新原固定成员和视图关系
     */
    private void updatePresetViewid(List<String> presetIds) {
        // The guard skips the statement for an empty list, because it would otherwise build "in (
        // )".
        if (presetIds.size() == 0) {
            return;
        }

        // Setting fviewid to 0 keeps the base-view member but detaches it from every view; the
        // formula row written later carries the view link instead.
        DB.execute(DBRoute.of("epm"), "update t_eb_structofchangetype set fviewid = 0 where fid in ( " + String.join(",", presetIds) + " )");
    }

    /**
     * 删除原固定成员
     */
    private void deletePresetMember(List<String> presetIds) {
        if (presetIds.size() == 0) {
            return;
        }

        DB.execute(DBRoute.of("epm"), "delete from t_eb_structofchangetype  where fid in ( " + String.join(",", presetIds) + " )");
    }

    /**
     * 插入基础视图原固定成员对应的公式
     */
    private void insertFormula(FormulaEntity entity) {
        // Each formula row is written with a single literal INSERT, and the formula and name are
        // spliced between single quotes as they are.
        String sql = "insert into t_eb_changetypeformula (fid,fentryid,fseq,fformulviewid,fformula,fformulaname) values ";

        StringBuilder sb = new StringBuilder(sql);
        // fentryid comes from the id generated when the entity was built, and fseq is written as
        // the literal 1.
        sb.append("( ")
                .append(entity.getFid()).append(", ")
                .append(entity.getFentryid()).append(", ")
                .append("1").append(", ")
                .append(entity.getFformulviewid()).append(", '")
                .append(entity.getFformula()).append("', '")
                .append(entity.getFformulaname()).append("')");

        DB.execute(DBRoute.of("epm"), sb.toString());
    }

    /**
     * 如果表存在，则删除表数据
     */
    private void deleteFormulaData() {
        // The table check lets the step run on databases where the formula table has not been
        // created yet.
        if (DB.exitsTable(DBRoute.of("epm"), "t_eb_changetypeformula")) {
            DB.execute(DBRoute.of("epm"), "delete from t_eb_changetypeformula where 1 = 1");
        }
    }

    /**
     * 添加本期和期末余额公式
     */
    private void addFormulaForCommon() {
        List<Long> dimIds = getDimension();

        List<FormulaEntity> formulaEntities = new ArrayList<>(10);
        // The query text ends with "fdimensionid = ", and queryChangeType appends the numeric
        // dimension id to complete it.
        String querySql = "select fid,fnumber from t_eb_structofchangetype where fviewid = 0 and fnumber in ('CurrentPeriod' , 'EndingBalance') and fdimensionid = ";
        for (Long l : dimIds) {
            long dimId = l;

            // 根据维度id获取基础视图id
            long baseviewid = queryBaseViewId(dimId);
            // A ChangeType dimension with no base view gets no common formulas, because there is
            // no view id to key them to.
            if (baseviewid == 0) {
                continue;
            }

            // 根据维度id得到原固定成员id和number
            DataSet dataSet = queryChangeType(querySql, dimId);

            if (!dataSet.isEmpty()) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    String number = next.getString("fnumber");
                    String id = next.getString("fid");

                    List<String> formula = ChangeTypeFormulaEnum.getFormulaData(number);
                    if (formula != null) {
                        formulaEntities.add(new FormulaEntity(Long.parseLong(id), baseviewid, formula.get(0), formula.get(1)));
                    }
                }
            }
        }

        // Inserts start only after every dimension has been read, so a failure while reading
        // leaves nothing half written before the rollback.
        for (FormulaEntity formulaEntity : formulaEntities) {
            insertFormula(formulaEntity);
        }
    }

    private DataSet queryChangeType(String sql, long dimId) {
        StringBuilder sb = new StringBuilder(sql);
        sb.append(dimId);
        return DB.queryDataSet("ChangeTypeUpgradeService2Impl.addFormulaForCommon", DBRoute.of("epm"),
                sb.toString());
    }

    /**
     * Returns the ids of every dimension numbered ChangeType in all models, in query order; the
     * list is empty when there are none.
     */
    private List<Long> getDimension() {
        String sql = "select fid from t_eb_dimension where fnumber = 'ChangeType'";
        List<Long> list = new ArrayList<>(10);
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("epm"), sql);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            list.add(row.getLong("fid"));
        }

        return list;
    }

    /**
     * 获取基础视图
     */
    private Long queryBaseViewId(long dimid) {
        // Only the first matching base view is used. The method returns 0 when the dimension has
        // none, which addFormulaForCommon treats as "skip".
        String sql = "select fid from t_eb_dimensionview where fdimensionid = " + dimid +
                " and fsource = '1' ";
        DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), DBRoute.of("epm"), sql);
        if (dataSet != null && dataSet.hasNext()) {
            return dataSet.next().getLong("fid");
        }
        return 0L;
    }

    /**
     * Holds the values for one row of t_eb_changetypeformula. fid is the change-type member id and
     * fformulviewid is the view the formula applies to.
     */
    static class FormulaEntity {
        private long fid;
        private long fentryid;
        private int seq = 1;
        private long fformulviewid;
        private String fformula;
        private String fformulaname;

        public FormulaEntity(long fid, long fformulviewid, String fformula, String fformulaname) {
            this.fid = fid;
            // A new global id is drawn for each entity built, so every formula row gets its own
            // fentryid even when the same member appears twice.
            this.fentryid = DBServiceHelper.genGlobalLongId();
            this.fformulviewid = fformulviewid;
            this.fformula = fformula;
            this.fformulaname = fformulaname;
        }

        public long getFid() {
            return fid;
        }

        public void setFid(long fid) {
            this.fid = fid;
        }

        public long getFentryid() {
            return fentryid;
        }

        public void setFentryid(long fentryid) {
            this.fentryid = fentryid;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public long getFformulviewid() {
            return fformulviewid;
        }

        public void setFformulviewid(long fformulviewid) {
            this.fformulviewid = fformulviewid;
        }

        public String getFformula() {
            return fformula;
        }

        public void setFformula(String fformula) {
            this.fformula = fformula;
        }

        public String getFformulaname() {
            return fformulaname;
        }

        public void setFformulaname(String fformulaname) {
            this.fformulaname = fformulaname;
        }
    }
}
