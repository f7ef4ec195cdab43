/*
 * Fills in blank dimension-assignment names with the zh_CN name of each assignment's scheme, using
 * one batch update.
 */
package kd.epm.eb.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * @description 维度分配升级
 * @Rule 1.维度分配名称为空时,替换为方案名称
 */
public class SchemeAssignUpgradeImpl extends AbstractUpgradeImpl{


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result,
                                                    Object[] params) {
        // 准备容器
        List<Object[]> updateVariables = new ArrayList<>(16);
        //1.查询方案维度分配名称为空的记录
        String sql = "select a.fid,b.fname from t_eb_schemeassign a left join t_eb_rptscheme_l b "
                + "on a.fschemeid=b.fid where a.fname=' ' and b.flocaleid='zh_CN'";
        // Only assignments whose fname is a single space are selected; the join takes the scheme's
        // name from its language table.
        DataSet dataSet = DB.queryDataSet("SchemeAssignUpgradeImpl.schemeName", DBRoute.of("epm"), sql);
        if (dataSet!=null&&!dataSet.isEmpty()){
            Row row = null;
            while(dataSet.hasNext()){
                row=dataSet.next();
                //维度分配id
                long id = row.getLong("fid");
                //方案名称
                String name = row.getString("fname");
                // The name comes first and the id second, to match the placeholders of the update
                // statement.
                updateVariables.add(new Object[]{name,id});
            }
        }

        String sql1 ="update t_eb_schemeassign set fname=? where fid=?";
        // Nothing is executed when no blank names were found.
        if(!updateVariables.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, sql1, updateVariables);
        }
        return null;
    }
}
