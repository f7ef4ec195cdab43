/*
 * Runs a one-time data upgrade before a SQL script. A subclass supplies an UpgradeInfo with a
 * route, a sign and up to three table descriptions (main, ref, multi), and getSqlDetail turns each
 * description into a delete-by-key statement plus a batch insert. All statements run in one
 * transaction named after the sign, so a failure on any table rolls back every table. On success
 * with a non-empty sign, UpdateRecordHelper records the sign, and a later call with the same sign
 * returns success without touching the database.
 */
package kd.epm.eb.service.crosslibupdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.crosslibupdate.UpgradeInfo;
import kd.epm.eb.common.crosslibupdate.UpgradeSqlDetail;
import kd.epm.eb.common.crosslibupdate.UpgradeTableInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * desc: 模板类 实现类重写 getUpgradeInfo
 */
public class AbstractDataUpgrade implements IUpgradeService {
    /**
     * Default logger; subclasses replace it by overriding getLog.
     */
    private static final Log baseLog = LogFactory.getLog(AbstractDataUpgrade.class);

    /**
     * Returns success false in three cases: getUpgradeInfo yields null, a declared table cannot be
     * turned into SQL, or execution throws. When execution throws, the stack trace is put in the
     * result log. None of the four arguments is read here.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(false);
        // get upgrade info
        UpgradeInfo upgradeInfo = getUpgradeInfo();
        if (upgradeInfo == null) {
            return result;
        }
        // get update sign
        // desc: begin_check_repeat
        String toUpgradeSign = upgradeInfo.getUpgradeSign();
        // With an empty sign no record is checked or written, so the upgrade runs again on every
        // call.
        if (StringUtils.isEmpty(toUpgradeSign) || !UpdateRecordHelper.isUpdated(toUpgradeSign)) {
            // get db route
            // desc: begin_build_sql_info
            DBRoute toUpgradeRoute = upgradeInfo.getRoute();
            List<UpgradeSqlDetail> details = new ArrayList<>(16);
            UpgradeTableInfo mainTable = upgradeInfo.getMainTable();
            // Tables are handled in the order main, ref, multi. One unusable table returns before
            // any SQL runs, so nothing partial is written.
            if (mainTable != null) {
                UpgradeSqlDetail sqlDetail = getSqlDetail(mainTable, toUpgradeRoute, toUpgradeSign);
                if (sqlDetail == null) {
                    return result;
                }
                details.add(sqlDetail);
            }
            UpgradeTableInfo refTable = upgradeInfo.getRefTable();
            if (refTable != null) {
                UpgradeSqlDetail sqlDetail = getSqlDetail(refTable, toUpgradeRoute, toUpgradeSign);
                if (sqlDetail == null) {
                    return result;
                }
                details.add(sqlDetail);
            }
            UpgradeTableInfo multiTable = upgradeInfo.getMultiTable();
            if (multiTable != null) {
                UpgradeSqlDetail sqlDetail = getSqlDetail(multiTable, toUpgradeRoute, toUpgradeSign);
                if (sqlDetail == null) {
                    return result;
                }
                details.add(sqlDetail);
            }

            // desc: begin_execute_sql
            try(TXHandle tx = TX.required(StringUtils.isEmpty(toUpgradeSign) ? "AbstractDataUpgrade" : toUpgradeSign)) {
                // Declared outside the loop so the error log can name the table whose statements
                // failed.
                String curTable = "";
                try {
                    for (UpgradeSqlDetail detail : details) {
                        curTable = detail.getTable();
                        logInfo(toUpgradeSign, curTable + " --- start_execute_sql");
                        logSqlDetail(toUpgradeSign, detail);
                        // Rows with the same keys are deleted first, so the insert replaces them
                        // instead of adding a second copy, and a rerun leaves the same data.
                        DB.execute(toUpgradeRoute, detail.getDeleteSql(), detail.getDeleteParam());
                        DB.executeBatch(toUpgradeRoute, detail.getInsertSql(), detail.getInsertParams());
                        logInfo(toUpgradeSign, curTable + " --- end_execute_sql");
                    }
                    result.setSuccess(true);
                } catch (Throwable ex) {
                    // All tables share this one transaction, so the rollback also undoes the
                    // deletes and inserts already done for earlier tables.
                    tx.markRollback();
                    result.setSuccess(false);
                    logInfo(toUpgradeSign, curTable + " --- error_execute_sql");
                    this.getLog().error(ex);
                    result.setLog(CommonServiceHelper.getStackTraceStr(ex));
                }
            }

            // The record is added only after the transaction block has closed, so a rolled-back
            // run is never marked as done.
            if (result.isSuccess() && StringUtils.isNotEmpty(toUpgradeSign)) {
                UpdateRecordHelper.addRecord(toUpgradeSign, null, null, true);
            }
            this.getLog().info("end_execute_sql");
        } else {
            // already upgraded
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * Insert rows are joined with semicolons, and each row is printed with Arrays.toString.
     */
    private void logSqlDetail(String toUpgradeSign, UpgradeSqlDetail detail) {
        logInfo(toUpgradeSign, detail.getDeleteSql());
        logInfo(toUpgradeSign, Arrays.toString(detail.getDeleteParam()));
        logInfo(toUpgradeSign, detail.getInsertSql());
        logInfo(toUpgradeSign, detail.getInsertParams().stream().map(Arrays::toString).collect(Collectors.joining(";")));
    }

    /**
     * Returns null when the description is incomplete or the key column is not among the usable
     * columns. Fields are matched case-insensitively against the live column list. A field that is
     * missing or repeated is dropped, along with its value at the same position in every row.
     * Example: fields [FID, FX, fid] against columns fid and fname keep [fid] and skip indexes 1
     * and 2, so the row {5, "a", 6} becomes {5}.
     */
    private UpgradeSqlDetail getSqlDetail(UpgradeTableInfo tableInfo, DBRoute toUpgradeRoute, String toUpgradeSign) {
        logInfo(toUpgradeSign, "begin_build_sql_info");
        // get info
        String toUpgradeTableName = tableInfo.getTableName();
        List<String> toUpgradeFields = tableInfo.getUpgradeFields();
        List<Object[]> toUpgradeParams = tableInfo.getUpgradeParams();
        // check info
        if (StringUtils.isEmpty(toUpgradeTableName)
                || toUpgradeRoute == null
                || toUpgradeFields == null
                || toUpgradeParams == null
                || toUpgradeFields.size() == 0
                || toUpgradeParams.size() == 0) {
            logInfo(toUpgradeSign, "emptyTableInfo");
            return null;
        }

        // check fields and params
        List<String> columnNames = DB.getColumnNames(toUpgradeRoute, toUpgradeTableName);
        List<String> columnNames_new = columnNames.stream().map(String::toLowerCase).collect(Collectors.toList());
        List<String> toUpgradeColumns = new ArrayList<>(16);
        // Positions are stored as strings and are looked up with String.valueOf(i) below.
        List<String> notExistColumnIndexes = new ArrayList<>(16);
        for (int i = 0; i < toUpgradeFields.size(); i++) {
            String toUpgradeField = toUpgradeFields.get(i).toLowerCase();
            if (!columnNames_new.contains(toUpgradeField) || toUpgradeColumns.contains(toUpgradeField)) {
                notExistColumnIndexes.add(String.valueOf(i));
            } else {
                toUpgradeColumns.add(toUpgradeField);
            }
        }
        // check pk
        String toUpgradePkField = tableInfo.getPkField().toLowerCase();
        // pkIndex is the key's position among the kept columns, not among the original fields.
        int pkIndex = toUpgradeColumns.indexOf(toUpgradePkField);
        if (pkIndex == -1) {
            logInfo(toUpgradeSign, "error pk --- " + toUpgradeColumns.toString() + " --- " + toUpgradePkField + " --- " + columnNames_new);
            return null;
        }
        // build params, skipping values of not existing or duplicate columns
        List<Object> pkIds = new ArrayList<>(16);
        List<Object[]> params = new ArrayList<>(16);
        for (Object[] toUpgradeParam : toUpgradeParams) {
            int length = toUpgradeParam.length;
            // A row whose length differs from the field count is skipped silently, so its key is
            // neither deleted nor inserted.
            if (length != toUpgradeFields.size()) {
                continue;
            }
            Object[] param = new Object[toUpgradeColumns.size()];
            int index = 0;
            for (int i = 0; i < length; i++) {
                if (!notExistColumnIndexes.contains(String.valueOf(i))) {
                    // index counts only kept columns, so it lines up with pkIndex, and each kept
                    // row contributes exactly one key value.
                    if (index == pkIndex) {
                        pkIds.add(toUpgradeParam[i]);
                    }
                    param[index++] = toUpgradeParam[i];
                }
            }
            params.add(param);
        }

        // build sql
        // desc: begin_build_sql
        logInfo(toUpgradeSign, "begin_build_sql");
        // Adds one placeholder per collected key; three rows give "in (?,?,?)". The key column
        // name is used in lowercase.
        String deleteSql = "delete from " + toUpgradeTableName + " where " + toUpgradePkField + " in "
                + pkIds.stream().map(e -> "?").collect(Collectors.joining(",", "(", ")"));
        // Columns appear in lowercase and in match order. Each params row binds one value per
        // placeholder, in the same order.
        String insertSql = "insert into " + toUpgradeTableName
                + toUpgradeColumns.stream().collect(Collectors.joining(",", "(", ")"))
                + " values "
                + toUpgradeColumns.stream().map(e -> "?").collect(Collectors.joining(",", "(", ")"));

        UpgradeSqlDetail upgradeSqlDetail = new UpgradeSqlDetail();
        // The table name is stored as given, not lowercased; it is used only for logging.
        upgradeSqlDetail.setTable(tableInfo.getTableName());
        upgradeSqlDetail.setDeleteSql(deleteSql);
        upgradeSqlDetail.setDeleteParam(pkIds.toArray());
        upgradeSqlDetail.setInsertSql(insertSql);
        upgradeSqlDetail.setInsertParams(params);
        return upgradeSqlDetail;
    }

    /**
     * Hook for subclasses. The default null makes the base upgrade report failure without running
     * any SQL.
     */
    protected UpgradeInfo getUpgradeInfo() {
        return null;
    }

    private void logInfo(String toUpgradeSign, String logInfo) {
        this.getLog().info(toUpgradeSign + " --- " + logInfo);
    }


    /**
     * Overridable so that logInfo and the error log write through the subclass's logger.
     */
    protected Log getLog() {
        return baseLog;
    }
}
