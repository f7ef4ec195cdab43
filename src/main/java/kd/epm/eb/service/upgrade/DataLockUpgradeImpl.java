/*
 * Converts the old per-record data lock rows in t_bgmd_datalock into lock cases. Each case covers
 * one model, one business model and one combination of version, data type and audit trail, and
 * comes with version, data type, audit trail and period child rows plus entity-period detail rows.
 * beforeExecuteSqlWithResult first loads lookup maps into a BaseData holder through queryBaseData.
 * It then groups the lock rows, expands each stored period integer into period numbers through dfs
 * over the period tree, and collects everything into nested pairs. Finally it builds insert
 * parameters, with ids from BaseData.getId and names from getName, and writes them through saves.
 */
package kd.epm.eb.service.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockPeriodTreeNode;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 将旧的数据锁定记录转换为按业务模型区分的数据锁定方案
 */
public class DataLockUpgradeImpl extends AbstractUpgradeImpl {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result, Object[] params) {

        // A non-null params array limits the run to the model id in its first element; otherwise
        // every lock row with a non-zero model is read. In both cases rows with a zero business
        // model are left out.
        Long paramModelId = null ;
        String sql;
        if (params !=null ) {
            paramModelId = (Long)params[0];
            sql  =
                    "select fmodelid,fbusinessmodelid,fyearid,fversionid,fdatatypeid,faudittrailid,fentitynumber,fperiodinteger from t_bgmd_datalock " +
                    "where fmodelid = " + paramModelId + " and fbusinessmodelid != 0";
        }else {
            sql  =
                    "select fmodelid,fbusinessmodelid,fyearid,fversionid,fdatatypeid,faudittrailid,fentitynumber,fperiodinteger from t_bgmd_datalock " +
                    "where fmodelid != 0 and fbusinessmodelid != 0";
        }
        //1. 查询基础数据
        BaseData baseData = new BaseData();
        // Must run before grouping, because the grouping keeps only rows whose version, data type,
        // audit trail and year ids appear in these maps, and it skips models already present in
        // t_bgmd_datalockcase.
        queryBaseData(baseData, paramModelId);

        //2. 逻辑处理
        List<Pair<Object[],List<Pair<Object[],List<Object[]>>>>> needSave = new ArrayList<>(16);
        // The period tree rooted at "yeartotal" is built once and reused for every row's dfs
        // expansion.
        BgmdDataLockPeriodTreeNode rootNode = BgmdDataLockUtils.getPeriodTreeNode("yeartotal");
        Long modelId = null;
        try (DataSet ds = DB.queryDataSet("DataLockUpgradeImpl", BgBaseConstant.epm,sql, null)) {
            // Each group holds the rows of one model and business model pair.
            DataSet[] groups = ds.splitByGroup(new String[]{"fmodelid","fbusinessmodelid"});
            for(DataSet group : groups) {
                // The copy is taken before the group's first row is read for its keys, so the
                // sub-grouping below can still see that row.
                DataSet copy = group.copy();
                Long busModelId=null,viewId=null;
                if( group.hasNext() ) {
                    Row next = group.next();
                    if( modelId !=null && !modelId.equals(next.getLong("fmodelid"))){ // 切换模型时重置已用名称
                        existNames.clear();
                    }
                    modelId = next.getLong("fmodelid");
                    busModelId = next.getLong("fbusinessmodelid");
                    // The case's entity view is the business model's view for the Entity system
                    // dimension; a group whose view cannot be found is skipped.
                    Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(busModelId, true);
                    if( viewIds !=null){
                        viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
                    }
                }
                // Groups of a model that already has a lock case are skipped, so running the
                // upgrade again creates no second set of cases for that model.
                if( modelId ==null || busModelId ==null || viewId ==null || baseData.hasUpgradeModelMap.contains(modelId) ){
                    continue;
                }
                // Each sub-group becomes one case; its version, data type and audit trail ids are
                // read from its first row.
                DataSet[] subGroups = copy.splitByGroup(new String[]{"fversionid","fdatatypeid","faudittrailid"});
                List<Pair<Object[],List<Object[]>>> value = new ArrayList<>(16);
                for(DataSet subGroup : subGroups) {
                    Long versionId = null;
                    Long datatypeId = null;
                    Long auditTrailId = null;
                    List<Object[]> value1 = new ArrayList<>();
                    Set<String> userPeriods = new HashSet<>();

                    while (subGroup.hasNext()){
                        Row next = subGroup.next();
                        if( versionId ==null){
                            versionId = next.getLong("fversionid");
                            datatypeId = next.getLong("fdatatypeid");
                            auditTrailId = next.getLong("faudittrailid");
                            // If any of the three ids is unknown for this model, break leaves
                            // value1 empty, so the check after the loop drops the whole sub-group.
                            if(!baseData.versionIdToNumMap.containsKey(versionId)
                                    || !baseData.datatypeIdToNumMap.containsKey(datatypeId)
                                    || !baseData.audittrailIdToNumMap.containsKey(auditTrailId) ){
                                break;
                            }
                        }
                        Long yearId = next.getLong("fyearid");
                        String yearNumber = baseData.periodIdToNumMap.get(yearId);
                        // Rows whose year id is unknown, or whose year number is not six
                        // characters long, are skipped, because the year number is the prefix of
                        // every locked period number.
                        if( yearNumber ==null || yearNumber.length()!=6){
                            continue;
                        }
                        String entityNumber = next.getString("fentitynumber");
                        Integer periodInt = next.getInteger("fperiodinteger");
                        if( periodInt ==0) continue; // 没有锁定任何期间的记录不生成方案明细
                        Set<String> lockedPeriods = new HashSet<>(16); //命中的期间，dfs
                        dfs(rootNode,periodInt, yearNumber,  lockedPeriods); // 把期间从数字解析成实际的一年中的期间和季度
                        userPeriods.addAll(lockedPeriods); //命中的期间汇总，到所属版本类型审计轨迹下
                        for(String lockedPeriod : lockedPeriods) {
                            value1.add(new Object[]{entityNumber,lockedPeriod});
                        }
                    }
                    // Sub-groups that have no usable row produce no case.
                    if( versionId == null || datatypeId ==null || auditTrailId ==null || value1.isEmpty()) continue;
                    List<String> userPeriodList = new ArrayList<>(userPeriods);
                    // Periods are ordered by their fseq from the period structure, and numbers
                    // with no seq sort last; for example, seqs 3, null and 1 give the order 1, 3,
                    // null.
                    userPeriodList.sort(new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            Integer seq1 = baseData.periodNumToSeqMap.get(o1);
                            Integer seq2 = baseData.periodNumToSeqMap.get(o2);
                            return Integer.compare(seq1 == null ? Integer.MAX_VALUE : seq1, seq2 == null ? Integer.MAX_VALUE : seq2);
                        }
                    });

                    // The key carries the three ids plus the sorted period list; the value is the
                    // list of entity-number and period-number pairs used for the detail table.
                    value.add(Pair.onePair(new Object[]{versionId,datatypeId,auditTrailId,userPeriodList}, value1));
                }
                if( modelId ==null|| busModelId ==null || viewId ==null || value.isEmpty()) continue;
                // The key holds the model, business model and entity view id; the value is the
                // list of per-case pairs built above.
                needSave.add(Pair.onePair(new Object[]{modelId,busModelId,viewId}, value));
            }
        }

        //3. 保存

        List<Object[]> params1 =  new ArrayList<>();
        List<Object[]> params2 =  new ArrayList<>();
        List<Object[]> params3 =  new ArrayList<>();
        List<Object[]> params4 =  new ArrayList<>();
        List<Object[]> params5 =  new ArrayList<>();
        List<Object[]> params6 =  new ArrayList<>();
        for (Pair<Object[], List<Pair<Object[], List<Object[]>>>> pair1 : needSave) {
            Object[] key1 = pair1.getKey();
            List<Pair<Object[], List<Object[]>>> value1 = pair1.getValue();
            for(Pair<Object[],List<Object[]>> pair2 : value1){
                Object[] key2 = pair2.getKey();
                // One case row is written per sub-group: fid from getId, then model, business
                // model, creator, creation time, entity view, and a name that is unique within the
                // model. param1[0], the case id, links every child and detail row below, and each
                // of those rows takes its own fresh id.
                Object[] param1 = new Object[]{baseData.getId(), key1[0], key1[1], baseData.getUserId(), baseData.getDate(), key1[2],getName(baseData, (Long)key1[0],(Long) key2[0],(Long) key2[1],(Long) key2[2])};
                params1.add(param1);
                params2.add(new Object[]{baseData.getId(), param1[0], key2[0]});
                params3.add(new Object[]{baseData.getId(), param1[0], key2[1]});
                params4.add(new Object[]{baseData.getId(), param1[0], key2[2]});
                List<String> userPeriods = (List<String>)key2[3];
                for(String userPeriod : userPeriods) {
                    // Period numbers that have no id in the period structure are dropped from the
                    // case's period list, but their detail rows are still written.
                    Long periodId = baseData.periodNumToIdMap.get(userPeriod);
                    if (periodId==null) continue;
                    params5.add(new Object[]{baseData.getId(), param1[0], periodId});
                }
                List<Object[]> value2 = pair2.getValue();
                for(Object[] objects : value2){
                    // Detail rows store the entity number and the period number as text, not as
                    // ids.
                    params6.add(new Object[]{baseData.getId(), objects[0], objects[1], param1[0]});
                }
            }
            // The buffers are flushed once the detail list passes 5000 rows. The check runs only
            // after a whole model and business model group has been added, so a single batch can
            // hold more than 5000 rows.
            if(params6.size() > 5000 ){
                saves(params1, params2, params3, params4, params5, params6);
            }
        }
        // Writes whatever is left after the last group.
        saves(params1, params2, params3, params4, params5, params6);
        return null;
    }

    /**
     * Case rows are inserted first, then the version, data type, audit trail and period child
     * tables, then the details. Each save clears its list, so the same buffers can be filled
     * again.
     */
    private void saves(List<Object[]> params1, List<Object[]> params2, List<Object[]> params3, List<Object[]> params4, List<Object[]> params5, List<Object[]> params6) {
        String insertSql1 =
                "insert into t_bgmd_datalockcase(fid,fmodelid,fbusinessmodelid,fcreaterid,fcreatedate,fentityviewid,fname) values (?,?,?,?,?,?,?)";
        String insertSql2 =
                "insert into t_bgmd_datalockcase_v(fpkid,fid,fbasedataid) values (?,?,?)";
        String insertSql3 =
                "insert into t_bgmd_datalockcase_dt(fpkid,fid,fbasedataid) values (?,?,?)";
        String insertSql4 =
                "insert into t_bgmd_datalockcase_at(fpkid,fid,fbasedataid) values (?,?,?)";
        String insertSql5 =
                "insert into t_bgmd_datalockcase_bp(fpkid,fid,fbasedataid) values (?,?,?)";
        String insertSql6 =
                "insert into t_bgmd_datalockcasedetail(fid,fentity,fperiod,fcaseid) values (?,?,?,?)";

        save(insertSql1,params1);
        save(insertSql2,params2);
        save(insertSql3,params3);
        save(insertSql4,params4);
        save(insertSql5,params5);
        save(insertSql6,params6);
    }

    /**
     * Names already handed out, keyed by model id; the grouping loop clears the whole map when the
     * model id changes from one group to the next.
     */
    Map<Long,Set<String>> existNames = new HashMap<>();
    /**
     * Builds version_datatype_audittrail from the zh_CN names. If the model has already used that
     * name, it appends _1, _2 and so on; for example, a second "V_D_A" in the same model becomes
     * "V_D_A_1" and a third becomes "V_D_A_2".
     */
    private String getName(BaseData baseData, Long modelId, Long versionId, Long dataTypeId, Long auditTrailId) {
        String versionName = baseData.versionIdToNameMap.get(versionId);
        String datatypeName = baseData.datatypeIdToNameMap.get(dataTypeId);
        String auditTrailName = baseData.audittrailIdToNameMap.get(auditTrailId);
        String name = versionName + "_" + datatypeName + "_" + auditTrailName;
        Set<String> names = existNames.computeIfAbsent(modelId, v -> new HashSet<>());
        if( names.add(name)){
            return name;
        }
        name = name + "_";
        int index = 1;
        while (true){
            String curName = name + index;
            if (names.add(curName)){
                return curName;
            }
            index ++;
        }
    }

    /**
     * Lookup state shared by the whole run: one creation time and one creator id for every case,
     * an id pool, the id, number, name and seq maps from the model structures, and the ids of
     * models that already have cases.
     */
    static class BaseData{
        Date date=new Date();
        private Date getDate() {
            return date;
        }
        Long userId = UserUtils.getUserId();
        private Long getUserId() {
            return userId;
        }
        long[] ids ;
        int idIndex = 0;
        /**
         * Hands out ids from a block of 5000 fetched by DB.genGlobalLongIds. A new block is
         * fetched on first use and whenever idIndex reaches 5000, at which point idIndex is reset
         * to 0.
         */
        private long getId() {
            if( ids == null || idIndex ==5000){
                idIndex =0;
                ids = DB.genGlobalLongIds(5000);
            }
            return ids[idIndex++];
        }

        Map<Long, String> periodIdToNumMap = new HashMap<>(16);
        Map<String,Long> periodNumToIdMap = new HashMap<>(16);
        Map<String,Integer> periodNumToSeqMap = new HashMap<>(16);
        Map<Long,String> versionIdToNumMap = new HashMap<>(16);
        Map<Long, String> datatypeIdToNumMap = new HashMap<>(16);
        Map<Long, String> audittrailIdToNumMap = new HashMap<>(16);
        Map<Long,String> versionIdToNameMap = new HashMap<>(16);
        Map<Long, String> datatypeIdToNameMap = new HashMap<>(16);
        Map<Long, String> audittrailIdToNameMap = new HashMap<>(16);
        Set<Long> hasUpgradeModelMap = new HashSet<>(16);
    }

    /**
     * With a model id, every query is limited to that model; without one, to the models that
     * appear in t_bgmd_datalock. Names come from the zh_CN rows of the language tables.
     */
    private void queryBaseData(BaseData baseData, Long modelId) {
        String periodSql,versionSql,datatypeSql,audittrailSql,caseSql;
        if (modelId != null) {
            periodSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofbperiod a " +
                    "left join  t_eb_structofbperiod_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid = " + modelId;
            versionSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofversion a " +
                    "left join  t_eb_structofversion_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid = " + modelId;
            datatypeSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofdatetype a " +
                    "left join  t_eb_structofdatetype_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid = " + modelId;
            audittrailSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofaudittrial a " +
                    "left join  t_eb_structofaudittrial_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid = " + modelId;
            caseSql = "select fid,fmodelid from t_bgmd_datalockcase where fmodelid = " + modelId;
        }else{
            periodSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofbperiod a " +
                    "left join  t_eb_structofbperiod_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid in (select fmodelid from t_bgmd_datalock)";
            versionSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofversion a " +
                    "left join  t_eb_structofversion_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid in (select fmodelid from t_bgmd_datalock)";
            datatypeSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofdatetype a " +
                    "left join  t_eb_structofdatetype_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid in (select fmodelid from t_bgmd_datalock)";
            audittrailSql = "select a.fid,a.fnumber,a.fseq,b.fname from t_eb_structofaudittrial a " +
                    "left join  t_eb_structofaudittrial_l b on a.fid = b.fid where b.flocaleid = 'zh_CN' and " +
                    "fmodelid in (select fmodelid from t_bgmd_datalock)";
            caseSql = "select fid,fmodelid from t_bgmd_datalockcase";
        }
        try (DataSet ds1 = DB.queryDataSet("queryBaseData1", BgBaseConstant.epm,periodSql, null)) {
            for (Row row : ds1) {
                Long periodId = row.getLong("fid");
                String periodNumber = row.getString("fnumber");
                Integer seq = row.getInteger("fseq");
                baseData.periodIdToNumMap.put(periodId,periodNumber);
                baseData.periodNumToIdMap.put(periodNumber,periodId);
                baseData.periodNumToSeqMap.put(periodNumber,seq);
            }
        }
        try (DataSet ds1 = DB.queryDataSet("queryBaseData2", BgBaseConstant.epm,versionSql, null)) {
            for (Row row : ds1) {
                Long versionId = row.getLong("fid");
                String versionNumber = row.getString("fnumber");
                String versionName = row.getString("fname");
                baseData.versionIdToNumMap.put(versionId, versionNumber);
                baseData.versionIdToNameMap.put(versionId, versionName);
            }
        }
        try (DataSet ds1 = DB.queryDataSet("queryBaseData3", BgBaseConstant.epm,datatypeSql, null)) {
            for (Row row : ds1) {
                Long datatypeId = row.getLong("fid");
                String datatypeNumber = row.getString("fnumber");
                String name = row.getString("fname");
                baseData.datatypeIdToNumMap.put(datatypeId,datatypeNumber);
                baseData.datatypeIdToNameMap.put(datatypeId, name);
            }
        }
        try (DataSet ds1 = DB.queryDataSet("queryBaseData4", BgBaseConstant.epm,audittrailSql, null)) {
            for (Row row : ds1) {
                Long audittrailId = row.getLong("fid");
                String audittrailNumber = row.getString("fnumber");
                String name = row.getString("fname");
                baseData.audittrailIdToNumMap.put(audittrailId,audittrailNumber);
                baseData.audittrailIdToNameMap.put(audittrailId, name);
            }
        }
        // Any existing case marks its model as already upgraded.
        try (DataSet ds1 = DB.queryDataSet("queryBaseData5", BgBaseConstant.epm, caseSql, null)) {
            for (Row row : ds1) {
                baseData.hasUpgradeModelMap.add(row.getLong("fmodelid"));
            }
        }
    }

    /**
     * Empty lists are skipped. After a batch runs, the list is cleared so the caller's buffer
     * starts empty again.
     */
    private void save(String sql, List<Object[]> params){
        if(!params.isEmpty()){
            DB.executeBatch(BgBaseConstant.epm,sql,params);
            params.clear();
        }
    }

    /**
     * Walks the period tree depth first. When checkLock accepts the stored integer for a node's
     * periods, the node's real number, prefixed by the year number, is added and its children are
     * not visited; otherwise each child is tried in turn. A node with null children ends its
     * branch.
     */
    private void dfs(BgmdDataLockPeriodTreeNode rootNode, Integer periodInt, String yearNumber, Set<String> sets) {
        if (BgmdDataLockUtils.checkLock(periodInt,rootNode.getPeriods())){
            sets.add(yearNumber + rootNode.getRealNumber());
            return;
        }
        List<BgmdDataLockPeriodTreeNode> children = rootNode.getChildren();
        if (children != null){
            for (BgmdDataLockPeriodTreeNode child : children) {
                dfs(child, periodInt, yearNumber, sets);
            }
        }
    }

}
