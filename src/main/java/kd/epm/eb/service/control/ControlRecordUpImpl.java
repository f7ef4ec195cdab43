/*
 * Moves each budget model's control records from the table t_eb_cr<modelId> into a table named for
 * both the budget model and its business model. beforeExecuteSqlWithResult collects budget models
 * of report type '7', maps each one to the single business model found in its control dimensions,
 * and hands that map to creatNewRecordTable. For each pair, that method creates the new table with
 * a fixed column set plus any extra columns of the old table, and truncates it. It then copies
 * every old row across. Finally, one batch repoints t_eb_bgcontrolindex entries from the old table
 * name to the new one.
 */
package kd.epm.eb.service.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ControlRecordUpImpl implements IUpgradeService {

    private static final DBRoute epm = BgBaseConstant.epm;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        List<String> allBgmdModel = getAllBgmdModel();
        if (CollectionUtils.isEmpty(allBgmdModel)) {
            return result;
        }

        //封装映射关系
        Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel, result);

        if (MapUtils.isEmpty(bussnessModel)) {
            return result;
        }

        creatNewRecordTable(bussnessModel);

        return result;
    }

    /**
     * 获取所有的预算模型
     */
    public static List<String> getAllBgmdModel() {
        // Model ids are read as strings here and converted back to longs with IDUtils.toLongs when
        // the dimension query is built.
        List<String> list = new ArrayList<>(16);
        //查找所有的预算模型
        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", epm, "select fid,fnumber,fcreatorid from t_eb_model where freporttype = '7'", null);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                list.add(row.getString("fid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return list;
    }


    /**
     * A model is removed as soon as a second non-empty value appears, and conflictModels keeps it
     * excluded, so every later row for it also goes to the error branch. Example: rows (10,5),
     * (10,6) and (10,7) leave model 10 absent, and the error info is set on the second and third
     * rows.
     */
    public static Map<Long, Long> getBussnessModel(List<String> modelList, UpgradeResult result) {

        Map<Long, Long> modelAndBuss = new HashMap<>(modelList.size());
        HashSet<Long> conflictModels = new HashSet<>(16);
        //查询控制维度中的业务模型
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension where ");
        sqlBuilder.appendIn("fmodel", IDUtils.toLongs(modelList).toArray());

        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", epm, sqlBuilder);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // A null or "0" base-data field means there is no business model, so such rows
                // neither map nor conflict.
                if (row.getString("fbasedatafield") == null || row.getString("fbasedatafield").equals("0")) {
                    continue;
                }
                if (!modelAndBuss.containsKey(row.getLong("fmodel")) && !conflictModels.contains(row.getLong("fmodel"))) {
                    modelAndBuss.put(row.getLong("fmodel"), row.getLong("fbasedatafield"));
                } else {
                    result.setErrorInfo(ResManager.loadKDString("预算控制维度存在两个业务模型，请先删除一个再进行手动升级", "bussnessMoldeUpImpl", "epm-eb-mservice"));
                    modelAndBuss.remove(row.getLong("fmodel"));
                    conflictModels.add(row.getLong("fmodel"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return modelAndBuss;
    }

    /**
     * Joins column names with commas and drops the trailing one; for example, [fid, famount] gives
     * "fid,famount". Returns null for a null or empty list.
     */
    public static String getFiledSql(List<String> columnNames) {
        if (columnNames == null || columnNames.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : columnNames) {
            stringBuilder.append(s).append(",");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    /**
     * Lower-casing the names lets them match the lower-case fixed column list in
     * creatNewRecordTable when the extra columns are computed.
     */
    public static List<String> getAllFile(String tableName) {
        List<String> columnNames = DB.getColumnNames(epm, tableName);

        List<String> columnName_new = new ArrayList<>(columnNames.size());

        for (String s : columnNames) {
            columnName_new.add(s.toLowerCase());
        }

        return columnName_new;
    }

    /**
     * 根据新表的字段 创建新增字段的
     */
    private static void creatTable(String table_new, Long bussnessModleId, List<String> filed) {
        if (!DB.exitsTable(epm,table_new)) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table ")
                    .append(table_new)
                    .append(" (")
                    .append("fid bigint not null default 0, fmodelid bigint not null default 0, ")
                    .append("fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',")
                    .append("fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")
                    .append("freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")
                    .append("freqaccountid bigint not null default 0, faccountid bigint not null default 0,")
                    .append("fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")
                    .append("fatid bigint not null default 0, fctid bigint not null default 0, ")
                    .append("fdtid bigint not null default 0, fmetricid bigint default 0 not null, ")
                    .append("famount decimal(19,6) not null default 0, fcreatetime datetime, fcreatorid bigint not null default 0, ")
                    .append("fruleid bigint not null default 0, frefbizid nvarchar(80) not null default ' ', fentryid bigint not null default 0,");
             if(!filed.isEmpty()){
                 for (String s : filed) {
                     sql.append(s).append(" bigint not null default 0,");
                 }
             }
            // Every column fragment ends with a comma, so the last character is always removed
            // before the column list is closed.
            sql.deleteCharAt(sql.length()-1).append(")");
            DB.execute(BgBaseConstant.epm, sql.toString());

            String index = BgControlUtils.getBgControlRecordIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ")
                    .append(index)
                    .append(" ON ")
                    .append(table_new)
                    .append(" (fbizid)");
            DB.execute(BgBaseConstant.epm, sql.toString());

            String entityIndex = BgControlUtils.getBgControlRecordEntityIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ")
                    .append(entityIndex)
                    .append(" ON ")
                    .append(table_new)
                    .append(" (fentitynumber, fbiznumber)");
            DB.execute(BgBaseConstant.epm, sql.toString());

            String oaIndex = BgControlUtils.getBgControlRecordOrgAccIndexNew(bussnessModleId);
            sql.setLength(0);
            sql.append("create index ")
                    .append(oaIndex)
                    .append(" ON ")
                    .append(table_new)
                    .append(" (fcreatetime, forgunitid, faccountid, fbgperiodid)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }
    }

    public static void creatNewRecordTable(Map<Long, Long> modelAndBuss) {

        StringBuilder updataSql = new StringBuilder();
        List<Object[]> updateList = new ArrayList<>(16);

        // These are the columns creatTable always defines; any old-table column outside this list
        // becomes an extra bigint column in the new table.
        List<String> list = Lists.newArrayList("fid", "fmodelid", "fentitynumber", "fbizid", "fbiznumber", "foperation", "freqorgunitid",
                "forgunitid", "freqaccountid", "faccountid", "fbgperiodid", "fcurrencyid", "fversionid", "fatid", "fctid",
                "fdtid", "fmetricid", "famount", "fcreatetime", "fcreatorid", "fruleid", "frefbizid", "fentryid");

        for (Map.Entry<Long, Long> mapEntry : modelAndBuss.entrySet()) {
            Long modelId = mapEntry.getKey();
            Long bussmodelId = mapEntry.getValue();
            // The old table name comes from the model id alone, while BgControlUtils builds the
            // new name from both ids.
            String table_old = "t_eb_cr" + modelId;
            String table_new = BgControlUtils.getBgControlRecordTable(modelId, bussmodelId);

            List<String> allFile = getAllFile(table_old);
            List<String> notExitList = getNotExitList(list, allFile);
            String alltableFiled = getFiledSql(allFile);

            creatTable(table_new, bussmodelId, notExitList);
            if (DB.exitsTable(epm, table_old)) {
                StringBuilder sql = new StringBuilder();
                // Only pairs whose old table exists are queued for the control-index rename.
                updateList.add(new Object[]{table_new, table_old});
                // Truncating before the copy means a rerun replaces the rows already copied into
                // an existing new table instead of adding them a second time.
                sql.append("TRUNCATE TABLE ").append(table_new);
                DB.execute(BgBaseConstant.epm,sql.toString());

                sql.setLength(0);
                // The same lower-cased column list names both the target and the source columns,
                // so the copy relies on every old column existing in the new table. The
                // extra-column step in creatTable provides the columns beyond the fixed list.
                sql.append("insert into ")
                        .append(table_new)
                        .append("(")
                        .append(alltableFiled)
                        .append(")")
                        .append(" select  ")
                        .append(alltableFiled)
                        .append("  from ")
                        .append(table_old);
                DB.execute(BgBaseConstant.epm,sql.toString());
            }
        }
        // Each queued pair is {newName, oldName}, in set-then-where placeholder order, so
        // control-index rows that point at the old table are switched to the new one.
        updataSql.append("update ").append("t_eb_bgcontrolindex").append(" set FTABLE = ?").append(" where FTABLE = ?");
        if(updateList != null && !updateList.isEmpty()){
            DB.executeBatch(DBRoute.of("epm"),updataSql.toString(),updateList);
        }
    }

    /**
     * Returns the old table's columns that are not in the fixed list, in old-table order; for
     * example, old columns [fid, fcustom1] give [fcustom1].
     */
    private static List<String> getNotExitList(List<String> list, List<String> allFile) {
        List<String> list_new = new ArrayList<>(16);
        list_new.addAll(allFile);
        list_new.removeAll(list);
        return list_new;
    }
}
