/*
 * Adds an fid primary-key column to t_eb_cubemanager during an upgrade step, but only when the
 * table exists and lacks that column. Each existing row gets a fresh id from the platform id
 * generator, matched by its ftable value. The primary key is declared only after that, so it is
 * built over generated values rather than the shared default 0. Errors are caught and reported in
 * the UpgradeResult instead of being thrown.
 */
package kd.epm.eb.service.cube;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * 为 t_eb_cubemanager 补充 fid 主键列
 */
public class CubeManagerUpgradeImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // Both checks must pass, so a rerun against a table that already has fid changes
            // nothing and still reports success.
            if (SqlBatchUtils.hasTable("t_eb_cubemanager")) {
                if (!SqlBatchUtils.hasColumn("t_eb_cubemanager", "fid")) {
                    // Every row starts at 0; not null with a default lets the alter succeed on a
                    // table that already holds rows.
                    DB.execute(BgBaseConstant.epm,"alter table t_eb_cubemanager add (fid bigint default 0 not null)");
                    List<Object[]> sqlParams = Lists.newLinkedList();
                    try (DataSet ds = DB.queryDataSet("ScriptUpdateServiceImpl", BgBaseConstant.epm,
                            "select ftable from t_eb_cubemanager",null)){

                        if (ds != null) {
                            for (Row row : ds) {
                                // Slot order matches the update's placeholders. Index 0 is the new
                                // fid, filled once the row count is known, and index 1 is the
                                // ftable used in the where clause.
                                Object[] param = new Object[2];
                                param[0] = null;
                                param[1] = row.getString("ftable");
                                sqlParams.add(param);
                            }
                        }
                    }
                    if (!sqlParams.isEmpty()) {
                        // Ids are requested in one call sized to the row count; e.g. three rows
                        // get three ids, handed out in the order the rows were read.
                        long[] ids = DBServiceHelper.genLongIds("t_eb_cubemanager", sqlParams.size());
                        int in = 0;
                        int es = sqlParams.size();
                        for (; in < es; in++) {
                            sqlParams.get(in)[0] = ids[in];
                        }
                        DB.executeBatch(BgBaseConstant.epm, "update t_eb_cubemanager set fid = ? where ftable = ?", sqlParams);
                    }
                    // Runs even when the table was empty; on a populated table it comes after the
                    // batch, so fid no longer holds the shared 0.
                    DB.execute(BgBaseConstant.epm,"alter table t_eb_cubemanager add primary key ( fid )");
                }
            }
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setLog(e.getMessage());
            result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
        }
        return result;
    }
}
