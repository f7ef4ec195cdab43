/*
 * Backfills entity entries for scheme-type '1' version copy records that have none. One query
 * collects the records and their entity codes. Every record's model and entity code feed a lookup
 * in the entity structure table. Records whose business model number is not "AunnalBudget" also
 * feed a lookup of view members by model and business model. Both lookups keep rows whose long
 * number contains the record's entity code and add record-to-member pairs to one shared list,
 * which is deduplicated and batch-inserted into t_eb_copyrecordentity inside a new transaction
 * that is rolled back on any exception.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class VersionDataValidationRecordUpServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(VersionDataValidationRecordUpServiceImpl.class);

    /**
     * Runs the backfill in its own transaction; on any exception the result gets failure, the
     * exception message as log and the stack trace one frame per line as error info, and the
     * transaction is marked for rollback so inserts made in it are discarded.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("VersionDataValidationRecordUpServiceImpl")) {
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
       // 查询没有实体分录的数据复制记录，为其补充实体分录
        String sql = "select tev.fid ,tev .fmodelid ,tev.fbusinessmodel ,tev.fentitynum" +
                " ,teb.fnumber ,tev2.fdimensionid from  t_eb_versioncopyrecord tev " +
                "\nleft join t_eb_copyrecordentity tec on tev.fid  = tec.fid " +
                "\nleft join t_eb_businessmodel teb on tev.fbusinessmodel  = teb.fid " +
                "\nleft join t_eb_viewentry tev2 on tev2.fid = teb.fid " +
                "\nwhere tev.fschemetype = '1' and tev2.fseq = 1 and tec.fid  is null ";
        // tev2.fseq = 1 keeps only the first view entry of the business model, and the tec.fid is
        // null test selects records with no entity entry yet.
        DataSet ds = DB.queryDataSet("VersionDataValidationRecordUpServiceImpl", BgBaseConstant.epm, sql);
        List<Map<String, Object>> recordList = new ArrayList<>(16);
        // Placeholder order is record id, new entry id, sequence, entity id, entity member; the
        // rows are built per distinct pair near the end.
        String insertSql = "INSERT INTO t_eb_copyrecordentity" +
                "\n(fid, fentryid, fseq, fentityid, fentity)" +
                "\nVALUES(?, ?, ?, ?, ?);\n";


        while (ds!=null && ds.hasNext()){
            Row row = ds.next();
            Map<String, Object> record = new HashMap<>(4);
            record.put("id", row.get("fid"));
            record.put("model", row.getLong("fmodelid"));
            record.put("businessmodel", row.getLong("fbusinessmodel"));
            record.put("entitynum", row.getString("fentitynum"));
            record.put("busNumber", row.getString("fnumber"));
            record.put("dimensionid", row.getLong("fdimensionid"));

            if (!StringUtils.isEmpty(row.getString("fentitynum"))){ // 实体为空的记录不需要处理
                recordList.add(record);
            }
        }
        if (!recordList.isEmpty()){
            // The same records are grouped three ways: by business model number to split the
            // lookups, by model id for structure matches, and by a "model_businessmodel" string
            // such as "100_200" for model 100 and business model 200, which view-member rows
            // rebuild from their own columns.
            Map<Object, List<Map<String, Object>>> busNumber = recordList.stream()
                    .collect(Collectors.groupingBy(map -> map.get("busNumber")));
            Map<Object, List<Map<String, Object>>> modelMap = recordList.stream()
                    .collect(Collectors.groupingBy(map -> map.get("model")));
            Map<String, List<Map<String, Object>>> modelBizMap = recordList.stream()
                    .collect(Collectors.groupingBy(map -> map.get("model") + "_" + map.get("businessmodel")));

            Map<String, List<Object>> aunnalBudgetData=new HashMap<>(16);
            Map<String, List<Object>> otherBizModeData=new HashMap<>(16);
            // Every group feeds the structure lookup; only groups whose number is not
            // "AunnalBudget" also feed the view-member lookup, so those records can get member ids
            // from both.
            for(Map.Entry<Object, List<Map<String, Object>>> objectListEntry : busNumber.entrySet()){
                if (objectListEntry.getKey().equals("AunnalBudget")){
                    getAunnalBudgetData(objectListEntry.getValue(),aunnalBudgetData);
                    continue;
                }
                getAunnalBudgetData(objectListEntry.getValue(),aunnalBudgetData);
                getOtherBizModelData(objectListEntry.getValue(),otherBizModeData);
            }
            //查出组织架构对应的实体成员Id
            List<ParamsPojo> paramList=handleAnnalBudgetData(modelMap,aunnalBudgetData);

            // Skipped when every record belongs to "AunnalBudget", since the view-member query is
            // built from this map's model and business model lists.
            if (otherBizModeData.size()>0){
                handleOtherBusinessModelData(modelBizMap,otherBizModeData,paramList);
            }

            if (!paramList.isEmpty() ){
                // The set relies on ParamsPojo equality over id and member id, so a pair found by
                // several rows or by both lookups is inserted once; set iteration order is
                // unspecified.
                Set<ParamsPojo> collect = paramList.stream().collect(Collectors.toSet());
                List<Object[]> paramsList=new ArrayList<>(collect.size());

                for (ParamsPojo objects:collect){
                    Object[] param=new Object[5];
                    param[0]=objects.getId();
                    // Each entry gets a fresh global id, sequence 0 and a null entity id, with the
                    // matched member id in the fentity column.
                    param[1]=GlobalIdUtil.genGlobalLongId();
                    param[2]=0;
                    param[3]=null;
                    param[4]=objects.getMemberId();
                    paramsList.add(param);
                }
                int[] ints = DB.executeBatch(BgBaseConstant.epm, insertSql, paramsList);
                log.info("insert success:"+ Arrays.toString(ints));
            }
        }
    }

    /**
     * Adds a pair to paramList for each view member whose model and view entry id match a record's
     * model and business model and whose long number contains that record's entity code.
     */
    private void handleOtherBusinessModelData(Map<String, List<Map<String, Object>>> modelBizMap, Map<String, List<Object>> otherBizModeData, List<ParamsPojo> paramList) {
        StringBuilder memberSql=new StringBuilder("select distinct tes.fmodelid ,tev2 .fid ,tev.fnumber" +
                ",tev .flongnumber,tev .fmemberid from t_eb_viewmember tev " +
                "\nleft join t_eb_viewentry tev2 on tev2.fviewid  = tev.fviewid " +
                "\nleft join t_eb_structofent tes on tes.fdimensionid  = tev2.fdimensionid " +
                "\nwhere tes.fmodelid   in (");
        // Ids are written inline, comma-separated with the last one closing the list, e.g. [100,
        // 101] gives "in (100,101) and tev2.fid in ( "; repeated ids from several records do not
        // change an IN result.
        List<Object> model = otherBizModeData.get("model");
        for (int i=0;i<model.size();i++){
            if (i<model.size()-1){
                memberSql.append(model.get(i)).append(',');
            }else{
                memberSql.append(model.get(i)).append(") and tev2.fid in ( ");
            }
        }
        List<Object> businessmodel = otherBizModeData.get("businessmodel");
        for (int i=0;i<businessmodel.size();i++){
            if (i<businessmodel.size()-1){
                memberSql.append(businessmodel.get(i)).append(',');
            }else{
                memberSql.append(businessmodel.get(i)).append(')');
            }
        }
        DataSet members = DB.queryDataSet("other", BgBaseConstant.epm, memberSql.toString());
        while (members!=null && members.hasNext()){
            Row memberRow = members.next();
            // The view entry id equals the business model id, as in the first query's join, so
            // this rebuilds the record grouping key.
            List<Map<String, Object>> fmodelid = modelBizMap.get(memberRow.get("fmodelid")+"_"+ memberRow.get("fid"));
            if (fmodelid == null || fmodelid.isEmpty()){
                continue;
            }
            for (Map<String, Object> map:fmodelid){
                // A plain substring test: entity code "E01" matches any long number containing
                // "E01", and one member row can match several records.
                if (StringUtils.isNotEmpty(memberRow.getString("flongnumber"))
                        && map.get("entitynum")!=null && StringUtils.isNotEmpty(map.get("entitynum").toString())
                        && memberRow.getString("flongnumber").contains(map.get("entitynum").toString()
                )
                ){
                    Long fmemberid = memberRow.getLong("fmemberid");
                    ParamsPojo param=new ParamsPojo();
                    param.setId(Long.parseLong(map.get("id").toString()));
                    param.setMemberId(fmemberid);
                    paramList.add(param);
                }
            }
        }
    }

    /**
     * Queries structure rows of the records' models whose long number matches any entity pattern,
     * pairing each with same-model records whose code it contains; the structure row id becomes
     * the member id. Returns an empty list, not null, when there is no input, and the caller
     * extends it.
     */
    @NotNull
    private List<ParamsPojo> handleAnnalBudgetData(Map<Object, List<Map<String, Object>>> modelMap,Map<String, List<Object>> aunnalBudgetData) {
        List<ParamsPojo> paramList=new ArrayList<>(10);
        if (aunnalBudgetData !=null && aunnalBudgetData.size()>0){
            StringBuilder memberSql = new StringBuilder(" select tes.fid ,tes.flongnumber,tes.fmodelid from  " +
                    "t_eb_structofent tes where tes.fmodelid in ( ");
            List<Object> model = aunnalBudgetData.get("model");
            for (int i=0;i<model.size();i++){
                if (i<model.size()-1){
                    memberSql.append(model.get(i)).append(',');
                }else{
                    memberSql.append(model.get(i)).append(") and (");
                }
            }
            List<Object> entity = aunnalBudgetData.get("entity");
            // One "like ?" per pattern joined by "or", e.g. two patterns give "tes.flongnumber
            // like ? or tes.flongnumber like ?)", bound in order from the entity list.
            for (int i=0;i<entity.size();i++){
                if (i<entity.size()-1){
                    memberSql.append("tes.flongnumber  like ").append('?').append(" or ");
                }else{
                    memberSql.append("tes.flongnumber  like ").append('?').append(')');
                }
            }
            // 实体编码以参数方式传入
            DataSet members = DB.queryDataSet("", BgBaseConstant.epm, memberSql.toString(), entity.toArray());

            while (members!=null && members.hasNext()){
                Row memberRow = members.next();
                // Records are matched by model only, so every record of that model is tested
                // against this row's long number.
                List<Map<String, Object>> fmodelid = modelMap.get(memberRow.get("fmodelid"));
                if (fmodelid.isEmpty()){
                    continue;
                }
                for (Map<String, Object> map:fmodelid){
                    if (StringUtils.isNotEmpty(memberRow.getString("flongnumber"))
                            && map.get("entitynum")!=null && StringUtils.isNotEmpty(map.get("entitynum").toString())
                            && memberRow.getString("flongnumber").contains(map.get("entitynum").toString()
                    )
                    ){
                        Long fmemberid = memberRow.getLong("fid");
                        ParamsPojo param=new ParamsPojo();
                        param.setId(Long.parseLong(map.get("id").toString()));
                        param.setMemberId(fmemberid);
                        paramList.add(param);
                    }
                }
            }
        }
        return paramList;
    }

    /**
     * One record id and entity member id pair to insert; equality and hash use both fields so
     * duplicates collapse in a set.
     */
    static class ParamsPojo{
        private Long id;
        private Long memberId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getMemberId() {
            return memberId;
        }

        public void setMemberId(Long memberId) {
            this.memberId = memberId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ParamsPojo that = (ParamsPojo) o;
            return Objects.equals(id, that.id) && Objects.equals(memberId, that.memberId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, memberId);
        }
    }

    /**
     * Appends each record's model id and its entity code wrapped as a "%code%" LIKE pattern,
     * keeping both lists index-aligned; putting the lists back makes the first call store them and
     * later calls append. Empty input returns before storing anything.
     */
    public void getAunnalBudgetData(List<Map<String, Object>> list, Map<String,List<Object>> aunnalBudgetData){
        List<Object> modelList = aunnalBudgetData.getOrDefault("model", new ArrayList<>(16));
        List<Object> entityList = aunnalBudgetData.getOrDefault("entity", new ArrayList<>(16));
        if (CollectionUtils.isEmpty(list)){
            return;
        }
        for (Map<String, Object> map : list) {
           modelList.add(map.get("model"));
           entityList.add("%"+map.get("entitynum")+"%");
        }
        aunnalBudgetData.put("model",modelList);
        aunnalBudgetData.put("entity",entityList);
    }
    /**
     * Same accumulation for the view-member lookup, adding model id, raw entity code and business
     * model id per record.
     */
    public void getOtherBizModelData(List<Map<String, Object>> list, Map<String,List<Object>> otherBizModeData){
        if (CollectionUtils.isEmpty(list)){
            return;
        }
        List<Object> modelList = otherBizModeData.getOrDefault("model", new ArrayList<>(16));
        List<Object> entityList = otherBizModeData.getOrDefault("entity", new ArrayList<>(16));
        List<Object> bizModel = otherBizModeData.getOrDefault("businessmodel", new ArrayList<>(16));
        for (Map<String, Object> map : list){
            modelList.add(map.get("model"));
            entityList.add(map.get("entitynum"));
            bizModel.add(map.get("businessmodel"));
        }
        otherBizModeData.put("model",modelList);
        otherBizModeData.put("entity",entityList);
        otherBizModeData.put("businessmodel",bizModel);
    }

}
