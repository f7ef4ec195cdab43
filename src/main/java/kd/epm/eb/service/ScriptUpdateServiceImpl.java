/*
 * An upgrade step that gives t_eb_bgcontrolindex a fid primary key when the table exists without
 * that column. It adds fid with default 0 and copies every existing row back with a generated id.
 * It then deletes the originals, which still have fid 0, and declares fid the primary key. Once
 * the column exists the step does nothing. It runs without a transaction, and failures are
 * recorded in the result.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;

public class ScriptUpdateServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            if (SqlBatchUtils.hasTable("t_eb_bgcontrolindex") && !SqlBatchUtils.hasColumn("t_eb_bgcontrolindex", "fid")) {
                //先增加一个id字段 fid
                DB.execute(BgBaseConstant.epm, "alter table t_eb_bgcontrolindex add (fid bigint default 0 not null)");
                List<Object[]> objects1 = new ArrayList<>(128);
                // All rows are read before any insert, so only the originals are copied.
                try (DataSet ds = DB.queryDataSet("ScriptUpdateServiceImpl", BgBaseConstant.epm, "select fentityNumber,fbizid,ftable from t_eb_bgcontrolindex", null)) {
                    while (ds.hasNext()) {
                        Row next = ds.next();
                        Object[] objects = new Object[4];
                        objects[0] = DBServiceHelper.genGlobalLongId();//fid
                        objects[1] = next.getString("fentityNumber");
                        objects[2] = next.getString("fbizid");
                        objects[3] = next.getString("ftable");
                        objects1.add(objects);
                    }
                }
                if (!objects1.isEmpty()) {
                    insertRows("fid,fentityNumber,fbizid,ftable", "t_eb_bgcontrolindex", objects1);
                }
                //删除不要的数据
                DB.execute(BgBaseConstant.epm, "delete from t_eb_bgcontrolindex where fid = 0");
                //然后设置主键
                DB.execute(BgBaseConstant.epm, "alter table t_eb_bgcontrolindex add primary key ( fid )");
            }
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            StackTraceElement[] arr = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ele : arr) {
                sb.append(ele.toString()).append("\r\n");
            }
            result.setLog(e.getMessage());
            result.setErrorInfo(sb.toString());
        }
        return result;
    }


    /**
     * @param fieldStr        逗号分隔的字段名
     * @param ebTableName     目标表
     * @param paramsList      每行的字段值，顺序与 fieldStr 一致
     */
    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        // A null or empty list returns without running any SQL.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        // There is one placeholder per field. For example, "fid,fentityNumber,fbizid,ftable" gives
        // 4 fields and the values part "values(?,?,?,?)".
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        //去掉"?," 末尾这一个逗号
        sql.deleteCharAt(sql.length() - 1).append(")");
        DB.executeBatch(BgBaseConstant.epm, sql.toString(), paramsList);
    }

}
