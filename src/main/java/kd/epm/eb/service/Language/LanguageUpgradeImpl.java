/*
 * Syncs multi-language name rows for five budget entities ahead of an upgrade SQL script: for
 * business models, datasets, application scenarios, budget templates and examine categories it
 * copies each source-table row whose fid has no row at all in the matching _l table into that
 * table as a zh_CN row. beforeExecuteSqlWithResult runs the five steps in a fixed order, each
 * delegating to upgradeMultiLanguage with the table pair and the fname column, and all sharing one
 * LogStats. The first exception stops the remaining steps and is returned as a failed result
 * carrying the stack trace.
 */
package kd.epm.eb.service.Language;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class LanguageUpgradeImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(LanguageUpgradeImpl.class);

    private static final String FIELD_NAME = "fname";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // One LogStats collects a marker after each finished step; it is written once in the
        // finally block, so on failure the log shows the last step that completed.
        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-upgrade-language.");
        try {
            upgradeBusModel(stats);
            stats.add("end-upgrade-busModel.");
            upgradeDataset(stats);
            stats.add("end-upgrade-dataset.");
            upgradeApplicationScenario(stats);
            stats.add("end-upgrade-applicationScenario.");
            upgradeBgTemplate(stats);
            stats.add("end-upgrade-BgTemplate.");
            upgradeExamineCategory(stats);
            stats.add("end-upgrade-examineCategory.");
            // On success only the log text is set; the error branch is the only place that sets
            // success to false.
            result.setLog("language-upgrade-success.");
        } catch (Exception e) {
            log.error("LanguageUpgradeImpl-error:", e);
            result.setSuccess(false);
            result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
            // Returning here still runs the finally block, so the collected stats are logged on
            // the error path too.
            return result;
        } finally {
            stats.addInfo("end-upgrade-language.");
            log.info(stats.toString());
        }
        return result;
    }

    /**
     * 更新业务模型名称
     */
    private void upgradeBusModel(@NotNull LogStats stats) {
        String srcTable = "t_eb_businessmodel";
        String languageTable = "t_eb_businessmodel_l";
        String[] fields = {FIELD_NAME};
        upgradeMultiLanguage(srcTable, languageTable, fields, stats);
    }

    /**
     * 更新预算方案多语言
     */
    private void upgradeDataset(LogStats stats) {
        String srcTable = "t_eb_dataset";
        String languageTable = "t_eb_dataset_l";
        String[] fields = {FIELD_NAME};
        upgradeMultiLanguage(srcTable, languageTable, fields, stats);
    }

    /**
     * 更新预算表多语言
     */
    private void upgradeBgTemplate(LogStats stats) {
        String srcTable = "t_eb_template";
        String languageTable = "t_eb_template_l";
        String[] fields = {FIELD_NAME};
        upgradeMultiLanguage(srcTable, languageTable, fields, stats);
    }

    /**
     * 更新科目类别多语言
     */
    private void upgradeExamineCategory(LogStats stats) {
        String srcTable = "t_eb_examinecategory";
        String languageTable = "t_eb_examinecategory_l";
        String[] fields = {FIELD_NAME};
        upgradeMultiLanguage(srcTable, languageTable, fields, stats);
    }

    /**
     * 更新应用场景
     */
    private void upgradeApplicationScenario(LogStats stats) {
        String srcTable = "t_eb_applicationscenario";
        String languageTable = "t_eb_applicationscenario_l";
        String[] fields = {FIELD_NAME};
        upgradeMultiLanguage(srcTable, languageTable, fields, stats);
    }

    /**
     * 将业务数据中存在，而多语言数据中不存在的数据，同步到多语言数据中
     */
    private void upgradeMultiLanguage(@NotNull String srcTable, @NotNull String languageTable, @NotNull String[] fields, LogStats stats) {
        // A missing source or language table is not an error: the step is logged and skipped, and
        // the following steps still run.
        if (!SqlBatchUtils.hasTable(srcTable)) {
            stats.addInfo("no src table - " + srcTable);
            return;
        }
        if (!SqlBatchUtils.hasTable(languageTable)) {
            stats.addInfo("no multi Language table - " + languageTable);
            return;
        }
        if (fields.length == 0) {
            stats.addInfo("no fields - " + StringUtils.join(fields, ','));
            return;
        }
        //记录多语言数据存在列表
        //结构：{id,{locale,{field,name}}
        Map<Long, Map<String, Map<String, String>>> language = Maps.newLinkedHashMap();
        // 记录待新增的多语言模型
        List<Object[]> sqlParams = Lists.newLinkedList();
        // 主键、fid、语言id三列加上字段列
        int sqlParamSize = 3 + fields.length;

        //加载多语言数据
        String sql = "select fid,flocaleid," + StringUtils.join(fields, ',') + " from " + languageTable;
        try (DataSet ds = DB.queryDataSet("queryMulTable", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    //加载每个模型的各个语言信息
                    Map<String, Map<String, String>> localeMap = language.computeIfAbsent(row.getLong("fid"), f -> new HashMap<>());
                    //加载单条数据
                    Map<String, String> keyMap = localeMap.computeIfAbsent(row.getString("flocaleid"), f -> new HashMap<>());
                    for (String field : fields) {
                        keyMap.put(field, row.getString(field));
                    }
                }
            }
        }

        sql = "select fid," + StringUtils.join(fields, ',') + " from " + srcTable;
        try (DataSet ds = DB.queryDataSet("querySrcTable", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Source rows already present in the language table are skipped, so rerunning
                    // the upgrade inserts nothing new for them.
                    if (!language.containsKey(row.getLong("fid"))) {
                        Object[] sqlParam = new Object[sqlParamSize];
                        // Primary keys are filled in afterwards with one id request for the whole
                        // batch, once the number of rows is known.
                        sqlParam[0] = null;    // 主键占位
                        sqlParam[1] = row.getLong("fid");
                        sqlParam[2] = Lang.zh_CN.name();// 语言id固定为汉语
                        for (int i = 0, fieldCount = fields.length; i < fieldCount; i++) {
                            sqlParam[3 + i] = row.getString(fields[i]);
                        }
                        sqlParams.add(sqlParam);
                    }
                }
            }
        }

        // When every source fid already has a language row, no ids are requested and no insert
        // runs.
        if (!sqlParams.isEmpty()) {
            //设置主键
            String[] ids = DBServiceHelper.genStringIds(languageTable, sqlParams.size());
            for (int i = 0, paramCount = sqlParams.size(); i < paramCount; i++) {
                // Ids are assigned by position, so the i-th generated id goes to the i-th queued
                // row.
                sqlParams.get(i)[0] = ids[i];
            }

            // Column order must match the parameter array: fpkid, fid, flocaleid, then the fields
            // in the same order as the fields array used to fill slots from index 3.
            sql = "insert into " + languageTable + "(fpkid,fid,flocaleid," + StringUtils.join(fields, ',') + ") values (" + SqlBatchUtils.getBatchParamsSql(sqlParamSize) + ")";
            DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
        }

    }
}
