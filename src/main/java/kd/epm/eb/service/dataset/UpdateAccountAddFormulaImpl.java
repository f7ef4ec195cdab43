/*
 * Points the account structure of each model whose freporttype column is '7' at the EndingBalance
 * member of that model's ChangeType dimension. beforeExecuteSqlWithResult opens a new transaction,
 * checks that five tables exist, then chains queryModelIds, queryDimensionByNumber and
 * updateAccount. Each step narrows the previous ids: models, their ChangeType dimensions, those
 * dimensions' views with fsource '1', then the EndingBalance members in those views. Any exception
 * is recorded in the UpgradeResult with its stack text, and the transaction is marked for
 * rollback.
 */
package kd.epm.eb.service.dataset;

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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class UpdateAccountAddFormulaImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("BgmdAccountUpgrade")) {
            try {
                String msg = checkTableExist();
                if (StringUtils.isEmpty(msg)) {
                    List<Long> models = queryModelIds();
                    Map<Long,Long> map = queryDimensionByNumber(models);
                    updateAccount(map);
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                }
            } catch (Exception e) {
                // The failure is not logged; its message and CRLF-joined stack trace go into the
                // result, and markRollback discards updates already sent.
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    /**
     * Returns model id mapped to the fid of its ChangeType dimension, or null for an empty model
     * list; if a model had two such dimensions, the later row read replaces the earlier.
     */
    private Map<Long,Long> queryDimensionByNumber(List<Long> modelIds ){
        if( modelIds.size() == 0 ){
            return null;
        }
        StringBuilder modelStr = new StringBuilder();
        for(Long aLong:modelIds){
            modelStr.append(aLong).append(",");
        }
        if( modelStr.length() < 1 ){
            return null;
        }
        modelStr.deleteCharAt(modelStr.length() -1 );
        Map<Long,Long> dimMap = new HashMap<>(16);
        StringBuilder queryDimSql = new StringBuilder();
        queryDimSql.append("select fid,fnumber,fmodelid from t_eb_dimension where fmodelid in (");
        queryDimSql.append( modelStr );
        queryDimSql.append(") and fnumber = 'ChangeType'");
        try(DataSet ds = DB.queryDataSet("queryDimension", DBRoute.of("epm"), queryDimSql.toString(), null)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                 dimMap.put(row.getLong("fmodelid"),row.getLong("fid"));
            }
        }
        return dimMap;
    }

    /**
     * The map's values become the IN list for t_eb_dimensionview; nothing is written when the map
     * is null or empty, no fsource '1' view matches, or no EndingBalance member is found.
     */
    private void updateAccount(Map<Long,Long> modelIds ){
        if( modelIds == null || modelIds.isEmpty() ){
            return;
        }
        StringBuilder dimStr = new StringBuilder();
        for(Map.Entry<Long,Long> entry:modelIds.entrySet()){
            dimStr.append( entry.getValue()).append(",");
        }
        // The early return guarantees at least one id was appended, so a trailing comma is always
        // there to remove.
        dimStr.deleteCharAt(dimStr.length()-1);
        Map<Long,Long> dimMap = new HashMap<>(16);
        StringBuilder queryDimSql = new StringBuilder();
        queryDimSql.append("select fid,fmodelid from t_eb_dimensionview where fsource='1' and  fdimensionid in (");
        queryDimSql.append( dimStr );
        queryDimSql.append(')');
        StringBuilder viewString = new StringBuilder();
        try(DataSet ds = DB.queryDataSet("queryView", DBRoute.of("epm"), queryDimSql.toString(), null)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                viewString.append( row.getLong("fid")).append(",");
                dimMap.put(row.getLong("fmodelid"),row.getLong("fid"));
            }
        }
        // dimMap's size tells whether any view matched, since viewString alone is only used to
        // build the next query.
        if( dimMap.size() == 0 ){
            return;
        }
        if( viewString.length() >= 1){
            viewString.deleteCharAt(viewString.length() -1 );
        }
        List<SimpleChangeType> list = new ArrayList<>(16);
        StringBuilder queryCTSql = new StringBuilder();
        queryCTSql.append("select fid,fviewid,fmodelid from t_eb_structofchangetype where fnumber='EndingBalance' and  fviewid in (");
        queryCTSql.append(viewString);
        queryCTSql.append(')');
        try(DataSet ctDs = DB.queryDataSet("queryCT", DBRoute.of("epm"), queryCTSql.toString(), null)){
            while (ctDs != null && ctDs.hasNext()){
                Row row = ctDs.next();
                // Each EndingBalance row keeps its id, view id and model id so packageDimEntry can
                // order them for the update.
                list.add(new SimpleChangeType(row.getLong("fid"),row.getLong("fviewid"),row.getLong("fmodelid")));
            }
        }

        if( list.size() == 0 ){
            return;
        }
        List<Object[]> obList = packageDimEntry(  list );
        // Each parameter row updates every account row of one model, setting fctview to the view
        // id and fctmemberid to the member id; a model with several matching members is updated
        // once per member.
        String insertSql = "update t_eb_structofaccount set fctview= ? ,fctmemberid= ? where fmodelid= ?";

        try{
            if( obList != null && obList.size() > 0 ){
                DB.executeBatch( DBRoute.of("epm") , insertSql,obList);
            }
        }catch (Exception ex){
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Orders each member's values as view id, member id, model id to match the update's three
     * placeholders; a null list gives an empty list.
     */
    private List<Object[]> packageDimEntry(List<SimpleChangeType> list  ){
        List<Object[]> ob = new ArrayList<>(16);
        if( list == null ){
            return ob;
        }
        for(SimpleChangeType type:list){
            List<Object> ob1 = new ArrayList<>(16);
            ob1.add(type.getViewid());
            ob1.add(type.getId());
            ob1.add(type.getModelId());
            ob.add(ob1.toArray( new Object[ob1.size()] ));
        }
        return ob;
    }


    /**
     * Checks the tables in a fixed order and returns the first missing name, or an empty string
     * when all five exist.
     */
    private String checkTableExist(){
        if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_structofaccount")){
            return "t_eb_structofaccount";
        }
        if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_model")){
            return "t_eb_model";
        }
        if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_structofchangetype")){
            return "t_eb_structofchangetype";
        }

        if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_dimensionview")){
            return "t_eb_dimensionview";
        }

        if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_dimension")){
            return "t_eb_dimension";
        }

        return "";
    }

    /**
     * An empty result makes queryDimensionByNumber return null, which updateAccount treats as
     * nothing to update.
     */
    private List<Long> queryModelIds(){
        List<Long> modelIds = new ArrayList<>(16);
        try(DataSet ds = DB.queryDataSet("queryModel", DBRoute.of("epm"), "select fid from t_eb_model where freporttype='7'", null)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                modelIds.add(row.getLong("fid"));
            }
            return modelIds;
        }
    }
}
