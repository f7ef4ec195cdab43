/*
 * Upgrade hook that, in a new transaction, rebuilds the Currency dimension rows of t_eb_datasetdim
 * for the models selected by freporttype '7'. beforeExecuteSqlWithResult checks that the table
 * exists and collects those model ids. upgradeDataDimEntry then deletes the dataset-dimension rows
 * that point at those models' Currency dimensions and inserts one row per dataset and Currency
 * dimension of its model. An exception marks the transaction for rollback and is reported in the
 * UpgradeResult with its message and stack trace.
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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class AddCurrencyServiceImpl implements IUpgradeService {

    /**
     * Returns the missing table's name, or an empty string when the table exists, which the caller
     * reads as permission to proceed.
     */
    private String checkTableExist(){
        if (!DB.exitsTable(DBRoute.of("epm"), "t_eb_datasetdim")){
            return "t_eb_datasetdim";
        }else{
            return "";
        }
    }

    private List<Long> queryModelIds(){

        List<Long> modelIds= new ArrayList<>();

        // try-with-resources closes the dataset even when reading fails partway.
        try(final DataSet ds = DB.queryDataSet("createbizModel_queryEpmBizModel", DBRoute.of("epm"), "select fid from t_eb_model where freporttype='7'", null);) {

            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                modelIds.add(row.getLong("fid"));
            }
        }

        return modelIds;
    }

    private void upgradeDataDimEntry(List<Long> modelIds){

        // With no qualifying models there is nothing to delete or insert, so the method returns
        // before any SQL is built.
        if(null == modelIds || 0 == modelIds.size()){
            return;
        }

        // Ids are joined into a comma list for the in clauses; for example, [10, 20] becomes
        // "10,20" once the trailing comma is removed.
        StringBuilder modelStr = new StringBuilder();
        for (Long aLong : modelIds) {
            modelStr.append(aLong).append(',');
        }
        if(modelStr.length() < 1){
            return;
        }else{
            modelStr.deleteCharAt(modelStr.length() - 1);
        }

        //取出币种维度id
        Map<Long,Set<Long>> dimMap = new HashMap<>();
        StringBuilder queryDimSql = new StringBuilder();
        queryDimSql.append("select fid,fnumber,fmodelid from t_eb_dimension where fmodelid in (");
        queryDimSql.append(modelStr);
        queryDimSql.append(") and fnumber in ('Currency')");

        StringBuilder dimString = new StringBuilder();
        // One pass fills two structures: dimString, a comma list of every matched Currency
        // dimension id used by the delete, and dimMap, those ids grouped by model for the insert.
        try(final DataSet ds = DB.queryDataSet("queryDimension", DBRoute.of("epm"), queryDimSql.toString(), null);) {

            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                dimString.append(row.getLong("fid")).append(',');
                //设置map
                if(dimMap.containsKey(modelId)){
                    dimMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> dimId = new HashSet<>();
                    dimId.add(row.getLong("fid"));
                    dimMap.put(modelId,dimId);
                }

            }
        }

        if(dimString.length() >= 1) {
            dimString.deleteCharAt(dimString.length() - 1);
        }
        //先根据fdatasetdim删除已有币种维度
        StringBuilder deleteSql = new StringBuilder();
        // Removing these rows first means each dataset ends up with only the Currency rows
        // inserted below, not those plus earlier ones.
        deleteSql.append("delete from t_eb_datasetdim where fdatasetdim in (");
        deleteSql.append(dimString);
        deleteSql.append(')');
        try{
            DB.execute(DBRoute.of("epm"),deleteSql.toString(),null);
        }catch (Exception e){
            // 删除失败时忽略
        }

        //获取模型下的数据集，放入map
        Map<Long,Set<Long>> datasetMap = new HashMap<>();
        // Dataset ids are grouped by fmodel so each dataset is paired only with the Currency
        // dimensions of its own model.
        StringBuilder sql = new StringBuilder();
        sql.append("select fid,fmodel from t_eb_dataset where fmodel in (");
        sql.append(modelStr);
        sql.append(')');
        try(final DataSet ds1 = DB.queryDataSet("queryDimEntry", DBRoute.of("epm"), sql.toString(), null);){

            while (ds1 != null && ds1.hasNext()) {
                Row row = ds1.next();
                Long modelId = row.getLong("fmodel");
                if(datasetMap.containsKey(modelId)){
                    datasetMap.get(modelId).add(row.getLong("fid"));
                }else{
                    Set<Long> dataset = new HashSet<>();
                    dataset.add(row.getLong("fid"));
                    datasetMap.put(modelId,dataset);
                }
            }
        }

        //循环所有数据集，根据map中数据集与多币种关系，批量插入t_eb_datasetdim
        List<Object[]> list = new ArrayList<>();
        // For a model without a Currency dimension, dimMap.get returns null, which packageDimEntry
        // turns into an empty row list.
        for (Map.Entry<Long, Set<Long>> entry : datasetMap.entrySet()) {
            Long modelId = entry.getKey();
            for(Long datasetid : entry.getValue()){
                list.addAll(packageDimEntry(datasetid, dimMap.get(modelId)));
            }
        }
        //插入币种维度
        String insertSql = "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(?,?,?,?)";
        try{
            if(list != null && list.size() > 0){
                DB.executeBatch(DBRoute.of("epm"),insertSql, list);
            }
        }catch (Exception e){
            // 插入失败时抛出，由外层回滚
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one parameter row per dimension id, taking one global id per row from a block sized
     * to the set; for example, dataset 5 with Currency dimension 7 yields {5, newId, 0, 7}.
     */
    private List<Object[]> packageDimEntry(Long datasetId, Set<Long> dimsId) {
        List<Object[]> ob = new ArrayList<>(16);
        if(dimsId == null){
            return ob;
        }

        long[] ids = DB.genGlobalLongIds(dimsId.size());
        int i = 0;
        for(Long aLong : dimsId){
            List<Object> ob1 = new ArrayList<>();
            ob1.add(datasetId);
            ob1.add(ids[i]);
            ob1.add(0);
            ob1.add(aLong);
            ob.add(ob1.toArray(new Object[ob1.size()]));
            i = i + 1;
        }

        return ob;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew runs the deletes and inserts in a transaction of their own, which the catch
        // marks for rollback so they are undone together on failure.
        try(TXHandle tx = TX.requiresNew("BgmdDataSetUpgrade")) {
            try{
                //1.判断表是否存在
                String msg = checkTableExist();
                // A missing table yields success false with an explanatory log, and no data is
                // touched.
                if(!StringUtils.isEmpty(msg)){
                    result.setSuccess(false);
                    result.setLog("table "+msg+" does't exist, so don't need upgrade.");
                    return result;
                }

                //2.查询符合条件的模型ID
                List<Long> modelIds = queryModelIds();

                //3.升级数据集币种维度
                upgradeDataDimEntry(modelIds);

                result.setSuccess(true);

            }catch(Exception exp){
                //错误对外，不直接吞掉
                result.setSuccess(false);
                // The stack trace is flattened into errorInfo with one frame per line, while the
                // log field gets only the exception message.
                StringBuilder sb = new StringBuilder();
                StackTraceElement[] arr = exp.getStackTrace();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(exp.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

}
