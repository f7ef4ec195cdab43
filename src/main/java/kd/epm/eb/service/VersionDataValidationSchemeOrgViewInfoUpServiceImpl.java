/*
 * Fills in the missing organization view on version copy schemes and then version copy records of
 * scheme type '1' in models with report type '7'. Each pass selects rows whose forgview is null or
 * 0, takes the view id of the view entry for the row's business model in the model's "Entity"
 * dimension, and batch-updates forgview with it. Both passes run in one new transaction that is
 * rolled back if either throws.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.common.constant.BgBaseConstant;

import org.apache.commons.collections4.CollectionUtils;

public class VersionDataValidationSchemeOrgViewInfoUpServiceImpl implements IUpgradeService {

    private static final Log loger = LogFactory.getLog(VersionDataValidationSchemeOrgViewInfoUpServiceImpl.class);

    /**
     * On exception the result holds failure, the message and the stack trace frame by frame, and
     * the rollback means neither table keeps updates from this run.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("VersionDataValidationSchemeOrgViewInfoUpServiceImpl")) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    private void excute() {
        //查询方案表中未设置组织视图的方案
        String schemeIdSelectSql="select  tev.fid ,tev.fbusinessmodel  ,tev.fschemename ,tev2.fviewid \n" +
                "from  t_eb_versioncopyscheme tev \n" +
                "left join t_eb_model tem  on tev.fmodel  = tem.fid \n" +
                "left join t_eb_dimension ted on tev.fmodel  = ted.fmodelid \n" +
                "left join t_eb_viewentry tev2 on tev2.fdimensionid  = ted.fid and tev.fbusinessmodel  = tev2.fid \n" +
                "where tev.fschemetype  = '1'  and tem.freporttype = '7'\n" +
                "and ted.fnumber  = 'Entity'   and (tev.forgview  is null or tev.forgview = 0) ";
        // The view entry join needs both the Entity dimension and the scheme's business model, so
        // fviewid is that business model's view within the Entity dimension.
        DataSet ds = DB.queryDataSet("noOrgViewSchemeQurty", BgBaseConstant.epm, schemeIdSelectSql);
        List<Map<String, Long>> schemeList=new ArrayList<>(16);
        loger.info("schemeList:{}",schemeList.size());
        while (ds.hasNext()){
            Row next = ds.next();
            Map<String, Long> temp=new HashMap<>(2);
            temp.put("schemeId",next.getLong("fid"));
            temp.put("viewId",next.getLong("fviewid"));
            schemeList.add(temp);
        }
        if (CollectionUtils.isNotEmpty(schemeList)){
            //更新t_eb_versioncopyscheme表，forgview 字段
            String updateSql="update t_eb_versioncopyscheme  set forgview  = ? where fid  = ? " ;
            List<Object[]> params=new ArrayList<>(16);
            for (Map<String,Long> entry:schemeList){
                Long fid = entry.get("schemeId");
                Long fviewId = entry.get("viewId");
                // Parameter order follows the placeholders: view id first, then scheme id.
                Object[] param=new Object[2];
                param[0]=fviewId;
                param[1]=fid;
                params.add(param);
            }
            loger.info("params:{}",params);
            // Rows with a non-zero view are excluded by the query, so a rerun only touches rows
            // still unset.
            DB.executeBatch(DBRoute.of("epm"),updateSql, params);
        }

        // Same lookup for copy records, which name their model in fmodelid rather than fmodel.
        String recordQuerySql ="select  tev.fid ,tev2.fviewid \n" +
                "from  t_eb_versioncopyrecord tev \n" +
                "left join t_eb_model tem  on tev.fmodelid  = tem.fid \n" +
                "left join t_eb_dimension ted on tev.fmodelid  = ted.fmodelid \n" +
                "left join t_eb_viewentry tev2 on tev2.fdimensionid  = ted.fid and tev.fbusinessmodel  = tev2.fid \n" +
                "where tev.fschemetype  = '1'  and tem.freporttype = '7'\n" +
                "and ted.fnumber  = 'Entity'   and (tev.forgview  is null or tev.forgview = 0) ";

        DataSet record = DB.queryDataSet("noOrgViewRecordQurty", BgBaseConstant.epm, recordQuerySql);
        List<Map<String, Long>> recordList=new ArrayList<>(16);
        while (record.hasNext()){
            Row next = record.next();
            Map<String, Long> temp=new HashMap<>(2);
            temp.put("recordId",next.getLong("fid"));
            temp.put("viewId",next.getLong("fviewid"));
            recordList.add(temp);
        }
        if (CollectionUtils.isNotEmpty(recordList)){
            //更新t_eb_versioncopyrecord表，forgview 字段
            String updateSql="update t_eb_versioncopyrecord  set forgview  = ? where fid  = ? " ;
            List<Object[]> params=new ArrayList<>(16);
            for (Map<String,Long> entry:recordList){
                Long fid = entry.get("recordId");
                Long fviewId = entry.get("viewId");
                // View id first, then record id, matching the update's placeholders.
                Object[] param=new Object[2];
                param[0]=fviewId;
                param[1]=fid;
                params.add(param);
            }
            DB.executeBatch(DBRoute.of("epm"),updateSql, params);
        }

    }

}
