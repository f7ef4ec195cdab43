/*
 * Upgrades stored budget control dimension rules whose filter text contains an in condition. For
 * each such row, excute parses fqfilter, walks the top filter and its nested filters, turns in or
 * not in with fewer than two values into LIKE or NOT LIKE, and for multi-value ones rewrites the
 * matching center entry in the serialized tabpageapQf map. All rows are written back in one batch
 * inside a new transaction that rolls back on any exception; an update record under PLANT_KEY
 * keeps the upgrade from running twice.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 预算编制管控规则升级
 *
 */
public class BgControlDimRuleUpServiceImpl implements IUpgradeService {

    private static final DBRoute DB_EPM = DBRoute.of("epm");
    private static final String PLANT_KEY ="BgControlDimRuleUpService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try(TXHandle txHandle = TX.requiresNew("BgControlDimRuleUpServiceImpl")) {
            try {
                if (!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    excute();
                    UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
                }
                upgradeResult.setSuccess(true);
            }catch (Exception e){
                upgradeResult.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                upgradeResult.setLog(e.getMessage());
                upgradeResult.setErrorInfo(sb.toString());
                txHandle.markRollback();
            }
        }
        return upgradeResult;
    }


    private void excute(){

        //需要升级的数据 条件中包含 in
        String sql = "select fentryid,fqfilter,fserqfilter from t_eb_dimmaterulebill where fqfilter like '% in%'";
        try(DataSet dataSet = DB.queryDataSet("queryId", DB_EPM, sql);){

            String upSql = "update t_eb_dimmaterulebill set fqfilter = ?, fserqfilter = ? where fentryid = ?";
            List<Object[]> paramList=new ArrayList<>(10);

            while (dataSet!=null && dataSet.hasNext()){
                Row row = dataSet.next();

                String serqfilter = row.getString("fserqfilter");
                // fserqfilter is a Base64 serialized map of maps; only its tabpageapQf entry is
                // changed, and the whole map is serialized back.
                Map<String, Map<String, String>> map = (Map<String, Map<String, String>>)SerializationUtils.deSerializeFromBase64(serqfilter);

                Map<String, String> tabpageapQfMap = map.get("tabpageapQf");
                QFilter fqfilter = QFilter.of(row.getString("fqfilter"));

                List<QFilter> qFilterList=new LinkedList<>();
                qFilterList.add(fqfilter);
                // Position in qFilterList matters: index 0 is the top filter, the nested filters
                // follow, and index i is paired with the tabpageapQf key center(i+1).
                List<QFilter.QFilterNest> nests = fqfilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter qFilter = nest.getFilter();
                    qFilterList.add(qFilter);
                }

                for(int i=0 ; i<qFilterList.size(); i++){

                    QFilter qFilter = qFilterList.get(i);

                    String cp = qFilter.getCP();
                    if("in".equals(cp) || "not in".equals(cp)){

                        Object value = qFilter.getValue();
                        // A collection with more than one value keeps its in operator and only its
                        // center code changes, 9 becoming 11 and 10 becoming 12, other codes
                        // staying as they are. For example, the second filter in the list with two
                        // values and a center2 of 9 gets a center2 of 11.
                        if(value instanceof Collection && ((Collection) value).size()>1){

                            String centerKey = "center" + (i+1);
                            String centerValue = tabpageapQfMap.get(centerKey);
                            if("9".equals(centerValue)){
                                tabpageapQfMap.put(centerKey,"11");
                            }else if("10".equals(centerValue)){
                                tabpageapQfMap.put(centerKey,"12");
                            }

                        }else{
                            // Anything else, such as a single-element collection or a
                            // non-collection value, keeps its value and switches to LIKE or NOT
                            // LIKE, matching the in or not in it replaces.
                            qFilter.__setCP("in".equals(cp) ? "LIKE" : "NOT LIKE");
                        }
                    }
                }

                //序列化QFilter
                Object[] param = new Object[3];
                // The nested filters were changed in place, so rendering the top filter includes
                // their new operators.
                param[0] = fqfilter.toString();
                param[1] = SerializationUtils.serializeToBase64(map);
                param[2] = row.getLong("fentryid");
                paramList.add(param);
            }

            if(!paramList.isEmpty()){
                DB.executeBatch(DB_EPM, upSql, paramList);
            }

        }
    }
}
