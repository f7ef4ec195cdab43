/*
 * Fills t_eb_templaterelation from each template's fdimrelationid as an upgrade step.
 * beforeExecuteSqlWithResult runs excute in a new transaction and reports success, or on exception
 * marks rollback and returns the message and stack trace. No run-once record is kept; instead the
 * query skips templates that already have a relation row, so a rerun inserts only for templates
 * still missing one.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class TemplateRelationUpdateServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("TemplateRelationUpdateServiceImpl")) {
            try{
                excute();
                result.setSuccess(true);
            }catch (Exception e){
                ((UpgradeResult)result).setSuccess(false);

                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                ((UpgradeResult)result).setLog(e.getMessage());
                ((UpgradeResult)result).setErrorInfo(sb.toString());
                // Rollback discards any inserted relation rows.
                tx.markRollback();
            }
            return result;
        }
    }

    private void excute(){
        // The NOT IN subquery keeps reruns from inserting a second row for a template that already
        // has one.
        String sql = "select fid,fdimrelationid from t_eb_template where fdimrelationid != 0 and fid not in (select fid from t_eb_templaterelation)";
        DataSet ds= DB.queryDataSet("TemplateRelationUpdateServiceImpl", BgBaseConstant.epm, sql);
        List<Object[]> paramList = new ArrayList<Object[]>(10);
        String insertSql = " INSERT INTO t_eb_templaterelation (fid,fpkid,fbasedataid) values(?,?,?) ";

        while(ds != null && ds.hasNext()){
            Row row = ds.next();
            Long id = row.getLong("fid");
            Long dimrelationid = row.getLong("fdimrelationid");
            if (dimrelationid != null){
                Object[] param = new Object[3];
                param[0] = id;
                // A global id is requested for each row separately, and the parameter order fid,
                // fpkid, fbasedataid matches the insert columns.
                param[1] = GlobalIdUtil.genGlobalLongId();
                param[2] = dimrelationid;
                paramList.add(param);
            }
        }
        if (!paramList.isEmpty()){
            // All rows go in one batch, and nothing runs when no template qualifies.
            DB.executeBatch(BgBaseConstant.epm,insertSql,paramList);
        }
    }
}
