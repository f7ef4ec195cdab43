/*
 * Copies template catalog rows, with their multilingual name rows, from the "bcm" route's tables
 * into the "epm" route's tables as an upgrade step. update collects the ids of models whose report
 * type is '7', reads those models' catalog rows keyed by fid, drops every fid already in the
 * target table, then batch-inserts what remains together with its language rows inside one new
 * transaction. Running out of models or lacking the source catalog table ends the step early with
 * success and nothing written.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BgmdTempCataLogUpServiceImpl implements IUpgradeService {


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The version, iteration, dbKey and SQL file arguments are ignored; every call performs
        // the same copy.
        update(result);
        return result;
    }

    /**
     * One column list serves both the select and the insert, so each value array is positional and
     * its order must match in both statements.
     */
    private static final String[] keys = {"fid","fmodifierid","fcreatetime","fmodifytime","flevel","fenable","fstatus","fcreatorid","fmodelorg"
            ,"Fmodelid","fisleaf","flongnumber","fmasterid","fnumber","fname","fparentid","fsequence"};

    public void update(UpgradeResult result){
        DBRoute dbRoute = new DBRoute("bcm");
        List<Long> modelIds = selectModelIds(dbRoute);
        if(modelIds.isEmpty()){
            result.setSuccess(true);
            result.setLog("no model");
            return ;
        }
        String sql;

        if(!DB.exitsTable(dbRoute,"t_bcm_templatecatalog")){
            result.setSuccess(true);
            result.setLog("not find t_bcm_templatecatalog");
            return ;
        }
        // Keyed by fid so rows already present in the target can be removed by id; a repeated fid
        // in the source keeps only the last row read.
        Map<Long,Object[]> paramVals = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(String.join(",",keys));
        sb.append(" from t_bcm_templatecatalog where Fmodelid in (");
        // modelIds is non-empty here, so there is always a trailing comma: three ids give "in
        // (?,?,?," and the next line turns the last comma into ')'.
        for (int i = 0; i < modelIds.size(); i++) {
            sb.append('?');
            sb.append(',');
        }
        sb.setCharAt(sb.length()-1,')');
        Row row = null;
        try(DataSet dataSet = DB.queryDataSet("updateTempCatalog-getoldcatalog",dbRoute,sb.toString(),modelIds.toArray())) {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                Object[] vals = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    vals[i] = row.get(keys[i]);
                }
                paramVals.put(row.getLong("fid"),vals);
            }
        }
        DBRoute ebDbRoute = new DBRoute("epm");
        sql = "select fid from t_eb_templatecatalog";
        // skip catalogs that already exist in the target table
        try(DataSet dataSet = DB.queryDataSet("updateTempCatalog-getnewcatalo",ebDbRoute,sql)){
            while(dataSet.hasNext()){
                row = dataSet.next();
                // Removing existing ids makes a rerun skip rows copied earlier instead of
                // inserting them twice; the whole target table is scanned.
                paramVals.remove(row.getLong("fid"));
            }
        }
        if(!paramVals.isEmpty()){
            // The builder is reused, so it is cleared before the insert statement is built with
            // one placeholder per column.
            sb.setLength(0);
            sb.append("insert into t_eb_templatecatalog(");
            sb.append(String.join(",",keys));
            sb.append(")");
            sb.append("values(");
            for (int i = 0; i < keys.length; i++) {
                sb.append('?');
                sb.append(',');
            }
            sb.setCharAt(sb.length()-1,')');
            // Language rows are looked up only for the fids that survived the filter, and before
            // the transaction opens; the set is non-empty, so the generated IN list is valid.
            List<Object[]> langVals = selectMutlLangInfo(paramVals.keySet(), dbRoute);

            // Catalog and language inserts share this new transaction, so a failure in either
            // rolls back both.
            try (TXHandle tx = TX.requiresNew("BgmdModelAndDimensionUpgrade")) {
                try {
                    DB.executeBatch(ebDbRoute,sb.toString(),new ArrayList<>(paramVals.values()));
                    if(langVals != null && !langVals.isEmpty()){
                        String sqlStr = "insert into T_eb_TEMPLATECATALOG_L(fpkid,fid,flocaleid,fname,ffullname) values(?,?,?,?,?)";
                        DB.executeBatch(ebDbRoute,sqlStr,langVals);
                    }
                    result.setSuccess(true);
                }catch (Exception ex){
                    // On any exception the batches are rolled back and the insert SQL text is
                    // reported as both log and error info.
                    tx.markRollback();
                    result.setLog(sb.toString());
                    result.setSuccess(false);
                    result.setErrorInfo(sb.toString());
                }
            }
        }
    }

    private static final String[] langKeys = {"fpkid","fid","flocaleid","fname","ffullname"};
    private List<Object[]> selectMutlLangInfo(Set<Long> fids,DBRoute dbRoute){
        // Returns null when the source language table is missing; update checks for null and then
        // skips the language insert.
        if(!DB.exitsTable(dbRoute,"T_BCM_TEMPLATECATALOG_L")){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(String.join(",",langKeys));
        sb.append(" from T_BCM_TEMPLATECATALOG_L where fid in(");
        for (int i = 0; i < fids.size(); i++) {
            sb.append('?');
            sb.append(',');
        }
        sb.setCharAt(sb.length()-1,')');
        List<Object[]> langVals = new ArrayList<>(fids.size());
        try(DataSet dataSet = DB.queryDataSet("updateTempCatalog-selectMutlLangInfo",dbRoute,sb.toString(),fids.toArray())
        ){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                Object[] vals = new Object[langKeys.length];
                for (int i = 0; i < langKeys.length; i++) {
                    vals[i] = row.get(langKeys[i]);
                }
                // Each array follows langKeys order, matching the column list of the target
                // language insert.
                langVals.add(vals);
            }
        }
        return langVals;
    }

    private List<Long> selectModelIds(DBRoute dbRoute){
        List<Long> eb_bcm_modelIds = new ArrayList<>();
        if(!DB.exitsTable(dbRoute,"t_bcm_model")){
            // An empty list here makes update stop with "no model".
            return eb_bcm_modelIds;
        }
        // Only models whose report type is '7' have their catalogs copied.
        String sql = "select fid from t_bcm_model where freporttype = '7'";
        Row row = null;
        try(DataSet dataSet = DB.queryDataSet("updateTempCatalog-getmodels",dbRoute,sql)){
            while(dataSet.hasNext()){
                row = dataSet.next();
                eb_bcm_modelIds.add(row.getLong("fid"));
            }
        }
        return eb_bcm_modelIds;
    }
    private void updateTempCatalog() {

    }


}
