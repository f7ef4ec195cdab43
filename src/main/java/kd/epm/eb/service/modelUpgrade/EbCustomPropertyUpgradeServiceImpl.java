/*
 * Copies custom dimension properties of report-type-4 consolidation models from the bcm route into
 * the epm custom-property tables as an upgrade step. beforeExecuteSqlWithResult first checks that
 * every source and target table exists and that such a model exists, then doUpgrade runs three
 * phases on instance fields: prepareBcmData reads properties, property values and member
 * assignments into row buffers, deleteBeforeUpdate removes rows whose ids match the ones read, and
 * insertInfoEb batch-inserts the buffers. The phases share these fields, so they must run in that
 * order on one instance.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class EbCustomPropertyUpgradeServiceImpl implements IUpgradeService {

    private static final DBRoute epm = BgBaseConstant.epm;
    private static final DBRoute bcm = BgBaseConstant.bcm;
    /**
     * Ids of the report-type-4 models read in prepareBcmData; each one is processed in turn.
     */
    private Set<Long> bcmids;
    private String userId;

    /**
     * Source property and value ids collected while reading, later joined into the IN lists of
     * deleteBeforeUpdate.
     */
    private Set<Long> propertyIds;
    private Set<Long> propertyValueIds;
    /**
     * Row buffers filled by prepareBcmData; each Object[] holds values in the same order as the
     * column list given to insertRows in insertInfoEb.
     */
    private List<Object[]> customPropertySave;
    private List<Object[]> customProperty_LSave;
    private List<Object[]> customPropertyValueSave;
    private List<Object[]> dimCustomPropertySave;
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        if (!checkTableAndDataExist(result)) {
            return result;
        }

        doUpgrade();
        return result;
    }



    /**
     * Returns false with the result marked successful and a log line when a required table is
     * missing or no report-type-4 model exists; true means the copy should run.
     */
    private boolean checkTableAndDataExist(UpgradeResult result) {

            // 检查 t_eb_model 表和 t_bcm_model 表是否存在
        if (!DB.exitsTable(epm, "t_eb_model") || !DB.exitsTable(bcm, "t_bcm_model")) {
            result.setSuccess(Boolean.TRUE);
            result.setLog("table t_eb_model or t_bcm_model does't exist, so don't need upgrade.");
            return false;
        }

        // 检查 t_bcm_model 表中是否有指定类型的数据
        DataSet dataSet = DB.queryDataSet("", DBRoute.of("bcm"), "select fid from t_bcm_model where freporttype in ('4')",null);
        if (dataSet == null || dataSet.isEmpty()) {
            result.setSuccess(Boolean.TRUE);
            result.setLog("table t_bcm_model don't have data, so don't need upgrade.");
            return false;
        }

        //检查t_bcm_dproperty表和t_bcm_dpropertyvalue是否存在
        if(!DB.exitsTable(bcm, "t_bcm_dproperty") || !DB.exitsTable(bcm, "t_bcm_dpropertyvalue")){
            result.setSuccess(Boolean.TRUE);
            result.setLog("table t_bcm_dproperty or t_bcm_dpropertyvalue does't exist, so don't need upgrade.");
            return false;
        }

        if(!DB.exitsTable(epm, "t_eb_customproperty") || !DB.exitsTable(epm, "t_eb_custompropertyvalue")){
            result.setSuccess(Boolean.TRUE);
            result.setLog("table t_eb_customproperty or t_eb_custompropertyvalue does't exist, so don't need upgrade.");
            return false;
        }
        return true;
    }


    public void doUpgrade() {
        prepareBcmData();
        //先清理数据再跑
        deleteBeforeUpdate();
        insertInfoEb();

    }

    private void prepareBcmData(){
        // 获取报表类型为4的bcm模型
        StringBuilder modelsql = new StringBuilder();
        modelsql.append("select fid,fshownumber from t_bcm_model where freporttype='4';");
        bcmids = getBcmModelIds(modelsql);
        // With no models the buffers and id sets stay null; deleteBeforeUpdate and insertRows both
        // test for null, so nothing is deleted or written.
        if (bcmids.isEmpty()) {
            return;
        }
        customPropertySave = new ArrayList<>(16);
        customProperty_LSave = new ArrayList<>(16);
        customPropertyValueSave = new ArrayList<>(16);
        dimCustomPropertySave = new ArrayList<>(16);
        propertyIds = new HashSet<>(16);
        propertyValueIds = new HashSet<>(16);
        // 当前人
        userId = UserUtils.getUserId().toString();

        // All models append to the same buffers, so each target table gets one batch covering
        // every model.
        for(Long bcmid : bcmids){
            //dproperty表
            dealPropertySave(bcmid);
            //value表
            dealPropertyValueSave(bcmid);
            //维度自定义属性关联表
            dealDimPropertySave(bcmid);
        }
    }
    /**
     * 读取bcm自定义属性及其多语言名称
     */
    private void dealPropertySave(Long bcmid){
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,fnumber,fname,fmodelid,fdimensionid,fpropertyn from t_bcm_dproperty where fmodelid = ").append(bcmid);
        // One timestamp per call, shared by all property rows of this model as both create and
        // modify date.
        Date now = TimeServiceHelper.now();
        try (DataSet ds = DB.queryDataSet("dealPropertySave", bcm, sb.toString(), null);) {
            while (ds != null && ds.hasNext()) {
                Object[] objects = new Object[10];
                Row row = ds.next();
                //fid
                objects[0] = row.get("fid");
                //fnumber
                objects[1] = row.get("fnumber");
                //fmodelid
                objects[2] = row.get("fmodelid");
                //fdimensionid
                objects[3] = row.get("fdimensionid");
                //fcreaterid
                objects[4] = this.userId;
                //fcreatedate
                objects[5] = now;
                //fmodifierid
                objects[6] = this.userId;
                //fmodifydate
                objects[7] = now;
                //fsource
                objects[8] = "0";
                //fdseq
                String fpropertyn = row.getString("fpropertyn");
                // The slot name is "dpropertyid" followed by a number, and stripping the prefix
                // gives the sequence, e.g. "dpropertyid3" becomes 3; any other remainder or a null
                // value throws and stops the upgrade.
                Integer dseq = Integer.parseInt(fpropertyn.replace("dpropertyid", ""));
                objects[9] = dseq;

                customPropertySave.add(objects);
                //多语言
                Object[] objects_L = new Object[4];
                // The language row gets its own generated key, points back to the property through
                // fid and always uses locale zh_CN.
                objects_L[0] = getStringId();
                objects_L[1] = row.get("fid");
                objects_L[2] = "zh_CN";
                objects_L[3] = row.get("fname");
                customProperty_LSave.add(objects_L);

                // Recorded so earlier copies of this property can be deleted before reinsertion.
                propertyIds.add(row.getLong("fid"));
            }
        }
    }

    private String getStringId() {
        String id = DB.genStringId("t_eb_customproperty_l");
        return id;
    }

    private void dealPropertyValueSave(Long bcmid){
        StringBuilder sb = new StringBuilder();
        Date now = TimeServiceHelper.now();
        sb.append("select fid,fnumber,fname,fpropertyid,fkseq from t_bcm_dpropertyvalue where fmodelid = ").append(bcmid);
        try (DataSet ds = DB.queryDataSet("dealPropertyValueSave", bcm, sb.toString(), null);) {
            while (ds != null && ds.hasNext()) {
                // Slot order differs from the property row; it follows the value column list used
                // in insertInfoEb, with fkseq ending up in fdseq.
                Object[] objects = new Object[10];
                Row row = ds.next();
                //fid
                objects[0] = row.get("fid");
                //fnumber
                objects[1] = row.get("fnumber");
                //fname
                objects[2] = row.get("fname");
                //fsource
                objects[3] = "0";
                //fpropertyid
                objects[4] = row.get("fpropertyid");
                //fcreaterid
                objects[5] = this.userId;
                //fmodifierid
                objects[6] = this.userId;
                //fcreatedate
                objects[7] = now;
                //fmodifydate
                objects[8] = now;
                //fdseq
                objects[9] = row.get("fkseq");

                customPropertyValueSave.add(objects);

                propertyValueIds.add(row.getLong("fid"));
            }
        }
    }

    /**
     * Finds the dimensions of this model that have properties, with their member table names, then
     * reads each member's ten property slots and turns every filled slot into a member-value row.
     */
    private void dealDimPropertySave(Long bcmid){
        StringBuilder sb = new StringBuilder();
        Map<Long, String> hasPropertyDim = new HashMap<>(16);
        sb.append("select fid,fmembertable from t_bcm_dimension where fid in(select fdimensionid from t_bcm_dproperty where fmodelid = ").append(bcmid).append(")");
        try (DataSet ds = DB.queryDataSet("dealDimPropertySave", bcm, sb.toString(), null);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                hasPropertyDim.put(row.getLong("fid"), row.getString("fmembertable"));
            }
        }
        // 不用循环了
        if (hasPropertyDim.size() == 0) {
            return;
        }
        for(Map.Entry<Long,String> entry : hasPropertyDim.entrySet()){
            StringBuilder sb1 = new StringBuilder();
            String propertyField = "fdpropertyid1,fdpropertyid2,fdpropertyid3,fdpropertyid4,fdpropertyid5,fdpropertyid6,fdpropertyid7,fdpropertyid8,fdpropertyid9,fdpropertyid10";
            String[] fields = propertyField.split(",");
            // The member table name comes from the dimension row and is inserted into the SQL
            // text, so each dimension is read from its own table.
            sb1.append("select fid,").append(propertyField).append(" from ").append(entry.getValue()).append(" where fdimensionid =").append(entry.getKey());
            try (DataSet ds = DB.queryDataSet("dealDimPropertySave2", bcm, sb1.toString(), null);) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    Object fid = row.get("fid");
                    // Restarts at 1 for each member and counts only filled slots, e.g. slots 2 and
                    // 5 filled give sequences 1 and 2.
                    int dseq = 1;
                    for (String field : fields) {
                        // A null or zero slot means no value is assigned there.
                        if(row.getLong(field) == null || row.getLong(field) == 0L){
                            continue;
                        }
                        Object[] obj = new Object[4];
                        //fid
                        obj[0] = fid;
                        // Each member-value row gets a new global id as its entry id; the member
                        // fid is shared by all rows of that member.
                        obj[1] = getLongId();
                        //fseq
                        obj[2] = dseq;
                        //fpropertyvalueid
                        obj[3] = row.getLong(field);
                        dseq++;
                        dimCustomPropertySave.add(obj);
                    }
                }
            }
        }
    }

    private Long getLongId() {
        return GlobalIdUtil.genGlobalLongId();
    }



    private Set<Long> getBcmModelIds(StringBuilder sb) {
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("getBcmIds", bcm, sb.toString(), null);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    /**
     * Removes rows in the epm tables keyed by the source ids just read, so a rerun does not leave
     * duplicate copies before insertInfoEb writes them again.
     */
    public void deleteBeforeUpdate(){
        if(propertyIds == null || propertyIds.isEmpty()){
            return;
        }
        //要删除的数据有：t_eb_customproperty，t_eb_customproperty_l,t_eb_custompropertyvalue,t_eb_memberpropertyvalue
        String sqlHead = "delete from ";
        StringBuilder sqlTail = new StringBuilder();
        sqlTail.append("(");
        for(Long proId : propertyIds){
            sqlTail.append(proId).append(",");
        }
        // Drops the trailing comma and closes the list, e.g. ids 5 and 7 give "(5,7)"; the set is
        // non-empty here, so there is a comma to drop.
        sqlTail.deleteCharAt(sqlTail.length()-1).append(")");
        //t_eb_customproperty
        StringBuilder sb1 = new StringBuilder();
        String table = "t_eb_customproperty ";
        String isWhere = "where fid in ";
        sb1.append(sqlHead).append(table).append(isWhere).append(sqlTail);
        //t_eb_customproperty_l
        StringBuilder sb2 = new StringBuilder();
        String table_l = "t_eb_customproperty_l ";
        sb2.append(sqlHead).append(table_l).append(isWhere).append(sqlTail);
        //t_eb_custompropertyvalue
        StringBuilder sb3 = new StringBuilder();
        String table1 = "t_eb_custompropertyvalue ";
        String isWhere1 = "where fpropertyid in ";
        // Values are matched by their parent property id rather than by value id, which also
        // catches values not present in the source.
        sb3.append(sqlHead).append(table1).append(isWhere1).append(sqlTail);
        //t_eb_memberpropertyvalue
        if(propertyValueIds.size()>0){
            StringBuilder sb4 = new StringBuilder();
            sb4.append("delete from t_eb_memberpropertyvalue where fpropertyvalueid in (");
            for (Long propertyValueId : propertyValueIds){
                sb4.append(propertyValueId).append(",");
            }
            sb4.deleteCharAt(sb4.length()-1).append(")");
            DB.execute(epm,sb4.toString());
        }

        //执行
        DB.execute(epm,sb1.toString());

        DB.execute(epm,sb2.toString());

        DB.execute(epm,sb3.toString());
    }
    /**
     * Properties are written before their language rows, values and member assignments.
     */
    private void insertInfoEb() {
        //customPropertySave  insert into t_eb_customproperty
        insertRows("fid,fnumber,fmodelid,fdimensionid,fcreaterid,fcreatedate,fmodifierid,fmodifydate,fsource,fdseq","t_eb_customproperty",customPropertySave);
        //customProperty_LSave
        insertRows("fpkid,fid,flocaleid,fname","t_eb_customproperty_l",customProperty_LSave);
        //customPropertyValueSave
        insertRows("fid,fnumber,fname,fsource,fpropertyid,fcreaterid,fmodifierid,fcreatedate,fmodifydate,fdseq","t_eb_custompropertyvalue",customPropertyValueSave);
        //dimCustomPropertySave
        insertRows("fid,fentryid,fseq,fpropertyvalueid","t_eb_memberpropertyvalue",dimCustomPropertySave);
    }

    private void insertRows(String fieldStr,String ebTableName, List<Object[]> paramsList){
        StringBuilder sql = new StringBuilder();
        // One placeholder per listed column, e.g. four columns give "values(?,?,?,?)", so each
        // parameter array must have exactly that many entries in column order.
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        String[] split = fieldStr.split(",");
        int length = split.length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        // Null or empty buffers are skipped, which covers runs where no model or no rows were
        // found.
        if (paramsList != null && paramsList.size() > 0) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        }
    }

}
