/*
 * Rebuilds the dataset-to-dimension entry rows for models whose freporttype column is '7', so that
 * every dataset of such a model is linked to that model's dimensions numbered Metric.
 * beforeExecuteSqlWithResult opens a new transaction, checks that t_eb_datasetdim exists and
 * collects the model ids. upgradeDataDimEntry then deletes existing entry rows pointing at those
 * Metric dimensions and batch-inserts fresh rows built by packageDimEntry. Any exception reaching
 * the entry method marks the transaction for rollback and is reported in the UpgradeResult instead
 * of being thrown.
 */
package kd.epm.eb.service.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.util.StringUtils;

public class AddDefaultDimServiceImpl implements IUpgradeService  {

    private static final Log log = LogFactory.getLog( AddDefaultDimServiceImpl.class);

    /**
     * Returns the table name when t_eb_datasetdim is missing, or an empty string when it exists;
     * the caller skips the upgrade on a non-empty result.
     */
    private String checkTableExist(){
        if( !DB.exitsTable( DBRoute.of( "epm")  ,"t_eb_datasetdim") ){
            return "t_eb_datasetdim";
        }
        return "";
    }

    private List<Long> queryModelIds(){
        List<Long> modelIds = new ArrayList<>();
        try(DataSet ds = DB.queryDataSet("createbizModel_queryEpmBizModel", DBRoute.of("epm"), "select fid from t_eb_model where freporttype='7'", null)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                modelIds.add(row.getLong("fid"));
            }
            return modelIds;
        }
    }

    /**
     * Leaves each dataset of the given models with one row per Metric dimension of its model; an
     * empty list does nothing.
     */
    private void upgradeDataDimEntry( List<Long> modelIds){
        if( modelIds.size() == 0 ){
            return;
        }
        // Builds the IN-clause list, e.g. [101, 102] becomes "101,102" once the trailing comma is
        // removed.
        StringBuilder modelStr = new StringBuilder();
        for(Long aLong:modelIds){
            modelStr.append(aLong).append(",");
        }
        if( modelStr.length() < 1 ){
            return ;
        }
        modelStr.deleteCharAt(modelStr.length() -1 );
        // Maps model id to its Metric dimension ids, while dimString gathers all of them across
        // models for the delete.
        Map<Long, Set<Long>> dimMap = new HashMap<>();

        StringBuilder queryDimSql = new StringBuilder();
        queryDimSql.append("select fid,fnumber,fmodelid from t_eb_dimension where fmodelid in (");
        queryDimSql.append( modelStr );
        queryDimSql.append(") and fnumber in ('Metric')");
        StringBuilder dimString = new StringBuilder();
        try(DataSet ds = DB.queryDataSet("queryDimension", DBRoute.of("epm"), queryDimSql.toString(), null)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                dimString.append(row.getLong("fid")).append(",");
                if( dimMap.containsKey(modelId) ){
                    dimMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> dimId = new HashSet<>();
                    dimId.add(row.getLong("fid"));
                    dimMap.put(modelId, dimId);
                }
            }
        }
        if( dimString.length() >= 1){
            dimString.deleteCharAt(dimString.length() -1 );
        }

        StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("delete from t_eb_datasetdim where fdatasetdim in (");
        deleteSql.append(dimString);
        deleteSql.append(')');
        // Clearing existing rows for these dimensions first keeps a rerun from duplicating
        // entries; a failure here is only logged, so the insert still runs.
        try {
            DB.execute( DBRoute.of("epm"), deleteSql.toString(), null);
        }catch (Exception deleteEx){
            log.error( deleteEx );
        }

        Map<Long ,Set<Long>> datasetMap = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select fid,fmodel from t_eb_dataset where fmodel in (");
        sql.append(modelStr);
        sql.append(')');
        try(DataSet datasetDs = DB.queryDataSet("queryDimEntry", DBRoute.of("epm"), sql.toString(), null)){
            while (datasetDs != null && datasetDs.hasNext() ){
                Row row = datasetDs.next();
                Long modelId = row.getLong("fmodel");
                if( datasetMap.containsKey(modelId) ){
                    datasetMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> dataset = new HashSet<>();
                    dataset.add(row.getLong("fid"));
                    datasetMap.put(modelId,dataset);
                }
            }
        }
        List<Object[]> list = new ArrayList<>();
        for(Map.Entry<Long,Set<Long>> entry:datasetMap.entrySet()){
            Long modelId = entry.getKey();
            for(Long datasetid:entry.getValue()){
                // A model with no Metric dimension gives null here, which packageDimEntry turns
                // into no rows for its datasets.
                list.addAll(packageDimEntry( datasetid ,dimMap.get(modelId)));
            }
        }

        String insertSql = "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(?,?,?,?)";
        try{
            if( list != null && list.size() > 0 ){
                DB.executeBatch( DBRoute.of("epm") , insertSql,list);
            }
        }catch (Exception ex){
            log.error( ex );
            // Rethrowing lets beforeExecuteSqlWithResult catch the failure and mark the
            // transaction for rollback.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds one parameter array per dimension in insert column order: dataset id, a new global
     * id, sequence 0 and dimension id. For dataset 5 with dimensions {11, 12} it returns [5, g0,
     * 0, 11] and [5, g1, 0, 12], with g0 and g1 from genGlobalLongIds; a null set gives an empty
     * list.
     */
    private List<Object[]> packageDimEntry( Long datasetId , Set<Long> dimsId ){
        List<Object[]> ob = new ArrayList<>(16);
        if( dimsId == null ){
            return ob;
        }
        // One id is requested per dimension, so ids[i] stays in range while i counts the set's
        // elements.
        long[] ids = DB.genGlobalLongIds(dimsId.size());
        int i =0;
        for(Long aLong:dimsId){
            List<Object> ob1 = new ArrayList<>();
            ob1.add( datasetId );
            ob1.add(ids[i]);
            ob1.add(0);
            ob1.add( aLong );
            ob.add(ob1.toArray( new Object[ob1.size()] ));
            i++;
        }
        return ob;
    }



    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(  TXHandle tx = TX.requiresNew("BgmdDataSetUpgrade");) {
            try {
                String msg = checkTableExist();
                if( StringUtils.isEmpty(msg) ) {
                    List<Long> modelIds = queryModelIds();
                    upgradeDataDimEntry( modelIds );
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                }
            } catch (Exception e){
                log.error(e);
                result.setSuccess(false);
                // The stack trace is joined into CRLF-separated lines for the error info, while
                // the message goes to the log field.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele:arr){  sb.append(ele.toString()).append("\r\n");}
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

}
