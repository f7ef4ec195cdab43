/*
 * Adds four audit columns (fcreator, fcreatedate, fmodifier, fmodifydate) to the tables named in
 * the entry configuration stored on t_eb_applytemplate rows, as a step run before upgrade SQL.
 * getAllTempTable collects the table names from the stored JSON. addColumn then checks each
 * table's current columns and builds ALTER statements only for the columns that are missing.
 * beforeExecuteSqlWithResult turns any exception from either step into a failed UpgradeResult that
 * carries the stack trace.
 */
package kd.epm.eb.service.apply;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class OldTempTableAddColsService implements IUpgradeService {

    /**
     * All reads and the ALTER statements go through this one route to the epm database.
     */
    private DBRoute route = new DBRoute("epm");
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is returned rather than thrown, so the upgrade framework learns of errors
        // only through the success flag, log and error info.
        UpgradeResult result = new UpgradeResult();
        try {
            Set<String> allTempTable = getAllTempTable();
            addColumn(allTempTable);
            result.setSuccess(true);
        }catch (Exception e){
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
        }
        return result;
    }

    private void addColumn(Set<String> allTempTable){
        StringBuilder sql = new StringBuilder();
        for (String table : allTempTable) {
            List<String> columnNames = getTableColNames(route, table);
            // A table with no column list gets no statements. Because names are lowercased, a
            // column stored as FCREATOR still counts as present, so a rerun adds nothing twice.
            if (columnNames == null || columnNames.size()==0){
                continue;
            }
            Set<String> allCols = new HashSet<>(columnNames.size());
            for (String colKey : columnNames) {
                if (StringUtils.isNotEmpty(colKey)){
                    allCols.add(colKey.toLowerCase());
                }
            }
            if (!allCols.contains("fcreator")){
                sql.append("alter table ").append(table).append(" add (fcreator bigint default 0);");
            }
            if (!allCols.contains("fcreatedate")){
                sql.append("alter table ").append(table).append(" add (fcreatedate datetime);");
            }
            if (!allCols.contains("fmodifier")){
                sql.append("alter table ").append(table).append(" add (fmodifier bigint default 0);");
            }
            if (!allCols.contains("fmodifydate")){
                sql.append("alter table ").append(table).append(" add (fmodifydate datetime);");
            }
        }
        // Statements for all tables are joined by semicolons into one string and sent in a single
        // DB.execute call. When every table already has all four columns, nothing is executed.
        if (sql.length() > 0){
            DB.execute(route, sql.toString());
        }
    }

    private List<String> getTableColNames(DBRoute route, String table) {
        return DB.getColumnNames(route, table);
    }

    private Set<String> getAllTempTable(){
        Set<String> tables = new HashSet<>(16);
        String sql = "select fentrycfgjson_tag from t_eb_applytemplate";
        try (DataSet dataSet = DB.queryDataSet("getAllTempTable", route, sql)) {
            for (Row row : dataSet) {
                String fentrycfgjson_tag = row.getString("fentrycfgjson_tag");
                if (StringUtils.isNotEmpty(fentrycfgjson_tag)) {
                    // The JSON is read as a ColumnList, and the values of its entity info map are
                    // taken as table names. The Set drops a table listed by several templates, so
                    // each table is checked once.
                    ColumnList columnList = SerializationUtils.fromJsonString(fentrycfgjson_tag, ColumnList.class);
                    tables.addAll(columnList.getEntityinfomap().values());
                }
            }
        }
        return tables;
    }
}
