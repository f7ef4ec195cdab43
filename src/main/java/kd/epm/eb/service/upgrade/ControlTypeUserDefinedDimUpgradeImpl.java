/*
 * Fills in missing user-defined dimension ids on control rule definition rows during the upgrade,
 * before its SQL scripts run. The read step loads each rule row joined to its seven user-defined
 * slots. It keeps only rows where some slot has a member but no dimension, grouped by model and
 * business model. The ids of those members are then looked up in the member structure table to get
 * their dimension. Each kept row is rewritten with its member ids and resolved dimension ids, one
 * batch update per group. All of it runs inside one new transaction that is marked for rollback on
 * any error.
 */
package kd.epm.eb.service.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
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
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

public class ControlTypeUserDefinedDimUpgradeImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ControlTypeUserDefinedDimUpgradeImpl.class);

    /**
     * Number of user-defined slots per rule. The column names end in 1 to 7 and each update array
     * holds 2 × 7 + 1 = 15 values, so changing this also means changing the SQL and the fixed
     * array size.
     */
    private static final int MAX_USER_DEFINED = 7;

    /**
     * Parameter rows for the batch update, recreated at the start of each update pass; each array
     * holds 15 values in the placeholder order used by updateRows.
     */
    private List<Object[]> updateList;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = null;
        // A separate new transaction, so marking it for rollback only affects the updates made by
        // this upgrade.
        try (TXHandle tx = TX.requiresNew("ControlTypeUserDefinedDimUpgrade")) {
            try {
                result = this.upgrade();
                // On success the log text built inside upgrade is replaced by this fixed message.
                result.setLog("controltype userdefineddim upgrade success.");
            } catch (Throwable e) {
                log.error("controltype.userdefineddim.upgrade.error", e);
                result = new UpgradeResult();
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                // Marking rollback undoes any rows already updated when the handle closes, and the
                // caller gets a failed result with the exception message instead of the exception
                // itself.
                tx.markRollback();
            }
        }
        return result;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Nothing is done after the SQL scripts run, so null is returned.
        return null;
    }

    /**
     * upgrade
     * @return upgrade result
     */
    private UpgradeResult upgrade() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        // Collects step messages that become the log of the result returned here.
        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-controltype-userdefineddim-upgrade.");

        Map<String,List<Map<String,Object>>> controlTypeUserDefinedDimMap = getAllControlTypeUserDefinedDim();
        // An empty map means no rule row has a member without a dimension, so both the lookup and
        // the update are skipped.
        if (!controlTypeUserDefinedDimMap.isEmpty()){
            Map<Long,Map<String,Object>> userDefinedMemberMap = getUserDefinedMemberByMemberIds(controlTypeUserDefinedDimMap);
            controlTypeUserDefinedDimUpgrade(userDefinedMemberMap , controlTypeUserDefinedDimMap);
            stats.addInfo("controltype userdefineddim upgrade success.");
        }else{
            stats.addInfo("controltype userdefineddim has no data.");
        }
        stats.addInfo("end-controltype-userdefineddim-upgrade.");
        result.setLog(stats.toString());
        return result;
    }

    /**
     * Query the dimension of every user-defined member whose dimension is not set yet
     * @param controlTypeUserDefinedDimMap key: modelid-bussmodelid value: controlruledefineds info
     * @return key: member fid value: member fid and its dimension id
     */
    private Map<Long,Map<String,Object>> getUserDefinedMemberByMemberIds(Map<String,List<Map<String,Object>>> controlTypeUserDefinedDimMap) {

        // Uses the same member-without-dimension test that selected the rows, so the list is never
        // empty here: every row passed in has at least one such slot. A member used by several
        // rows is added more than once, which the IN list tolerates.
        List<Long> memberIds = new ArrayList<>(16);
        for (Map.Entry<String,List<Map<String,Object>>> entry : controlTypeUserDefinedDimMap.entrySet()){
            List<Map<String,Object>> value = entry.getValue();
            for (Map<String,Object> map : value){
                for (int i = 1 ; i <= MAX_USER_DEFINED ; i ++){
                    Long memId = (Long) map.get("memId" + i);
                    Long dimId = (Long) map.get("dim" + i + "Id");
                    if (memId != null && memId > 0 && (dimId == null || dimId == 0)){
                        memberIds.add(memId);
                    }
                }
            }
        }

        Map<Long,Map<String,Object>> userDefinedMemberMap = Maps.newLinkedHashMap();
        // The ids are joined straight into the IN list, e.g. members 500 and 501 give "fid in
        // (500,501)".
        String sql = "select fid ,fdimensionid from t_eb_structofdefined where fid in (" + StringUtils.join(memberIds, ",") + ");";
        try (final DataSet ds = DB.queryDataSet("queryUserDefinedMemberByMemberIds",BgBaseConstant.epm, sql,null)) {
            if(ds != null){
                for (Row row : ds){
                    // Keyed by member fid. A member id absent from the table gets no entry, and
                    // that slot's dimension is later written back unchanged.
                    Map<String,Object> userDefinedMember = userDefinedMemberMap.computeIfAbsent(row.getLong("fid"), f -> Maps.newLinkedHashMap());
                    userDefinedMember.put("fid",row.getLong("fid"));
                    userDefinedMember.put("fdimensionid",row.getLong("fdimensionid"));
                }
            }
        }
        return userDefinedMemberMap;
    }

    /**
     * upgrade control type user defined dim
     * @param controlUserDefinedDimMap key: fid value: dimension info
     * @param controlTypeUserDefinedDimMap key: modelid-bussmodelid value: controlruledefineds info
     */
    private void controlTypeUserDefinedDimUpgrade(Map<Long,Map<String,Object>> controlUserDefinedDimMap, Map<String,List<Map<String,Object>>> controlTypeUserDefinedDimMap) {
        // Created fresh here so rows from an earlier call on the same instance are not carried
        // over.
        updateList = new ArrayList<>(16);
        for (Map.Entry<String,List<Map<String,Object>>> entry : controlTypeUserDefinedDimMap.entrySet()){

            List<Map<String,Object>> value = entry.getValue();
            for (Map<String,Object> map : value){
                Object[] objectsEntry = new Object[15];
                objectsEntry[0] = map.get("dim1Id");
                objectsEntry[1] = map.get("dim2Id");
                objectsEntry[2] = map.get("dim3Id");
                objectsEntry[3] = map.get("dim4Id");
                objectsEntry[4] = map.get("dim5Id");
                objectsEntry[5] = map.get("dim6Id");
                objectsEntry[6] = map.get("dim7Id");

                objectsEntry[7] = map.get("memId1");
                objectsEntry[8] = map.get("memId2");
                objectsEntry[9] = map.get("memId3");
                objectsEntry[10] = map.get("memId4");
                objectsEntry[11] = map.get("memId5");
                objectsEntry[12] = map.get("memId6");
                objectsEntry[13] = map.get("memId7");

                // This loop overwrites positions 0 to 13, so the final layout is member ids 1–7 in
                // positions 0–6 and dimension ids 1–7 in positions 7–13, matching the SET order in
                // updateRows. Example: memId3 = 500, dim3Id null, member 500 with dimension 42
                // gives position 2 = 500 and position 9 = 42. If 500 is not found, position 9
                // keeps the original null or 0.
                for (int i = 1 ; i <= MAX_USER_DEFINED ; i ++){
                    Long memId = (Long) map.get("memId" + i);
                    Long dimId = (Long) map.get("dim" + i + "Id");
                    objectsEntry[i - 1] = memId;
                    if (memId != null && memId > 0 && (dimId == null || dimId == 0)){
                        Map<String,Object> userDefinedMem = controlUserDefinedDimMap.get(memId);
                        if (userDefinedMem != null && userDefinedMem.size() > 0){
                            dimId = (Long) userDefinedMem.get("fdimensionid");
                        }
                    }
                    objectsEntry[i - 1 + MAX_USER_DEFINED] = dimId;
                }
                // The last value binds the where-clause fid; it is the rule main table id, equal
                // to the definition row id by the join condition.
                objectsEntry[14] = map.get("id");
                updateList.add(objectsEntry);
            }
            // Runs a batch update once per model and business model group.
            updateRows("t_eb_controlruledefineds" , updateList);
        }
    }

    /**
     * update controlruledefineds
     * @param ebTableName controlruledefineds
     * @param paramsList update list
     */
    public void updateRows(String ebTableName, List<Object[]> paramsList) {
        // A null or empty list skips the statement, so no empty batch is sent.
        if (paramsList == null || paramsList.isEmpty()){
            return;
        }
        StringBuilder sql = new StringBuilder();
        // Fifteen placeholders: seven member ids, then seven dimension ids, then fid. Each
        // parameter array must supply them in exactly that order.
        sql.append("update ").append(ebTableName).append(" set fuserdefinedid1 = ?,fuserdefinedid2 = ?,fuserdefinedid3 = ?,fuserdefinedid4 = ?,fuserdefinedid5 = ?,fuserdefinedid6 = ?,fuserdefinedid7 = ?, \n");
        sql.append("fuserdefineddimid1 = ?,fuserdefineddimid2 = ?,fuserdefineddimid3 = ?,fuserdefineddimid4 = ?,fuserdefineddimid5 = ?,fuserdefineddimid6 = ?,fuserdefineddimid7 = ? where fid = ?;");
        // All parameter arrays go through one batched statement on the epm route.
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    /**
     * Query all controlruledefineds rows that have a user-defined member without a user-defined dimension
     * @return key: fmodelid-fbussmodelid value: list<map<String,object>> controlruledefineds
     */
    private Map<String,List<Map<String,Object>>> getAllControlTypeUserDefinedDim() {

        Map<String,List<Map<String,Object>>> controlTypeUserDefinedDimMap = Maps.newLinkedHashMap();
        // The left join keeps rule rows with no definition row; their slot columns come back
        // empty, no slot qualifies, and the row is skipped. Ordering by model and business model
        // makes the groups appear in that order in the linked map.
        String sql = "select a.fid as id ,a.fmodelid as modelId ,a.fbussmodelid as bussModelId ,b.fuserdefineddimid1 as dim1Id ,b.fuserdefineddimid2 as dim2Id ,b.fuserdefineddimid3 as dim3Id ,b.fuserdefineddimid4 as dim4Id ,b.fuserdefineddimid5 as dim5Id ,\n" +
                "b.fuserdefineddimid6 as dim6Id ,b.fuserdefineddimid7 as dim7Id ,b.fuserdefinedid1 as memId1 ,b.fuserdefinedid2 as memId2 ,b.fuserdefinedid3 as memId3 ,b.fuserdefinedid4 as memId4 ,b.fuserdefinedid5 as memId5 ,\n" +
                "b.fuserdefinedid6 as memId6 ,b.fuserdefinedid7 as memId7 from t_eb_controlrulemain a left join t_eb_controlruledefineds b on a.fid = b.fid order by a.fmodelid ,a.fbussmodelid ;";

        try (final DataSet ds = DB.queryDataSet("queryAllControlUserDefinedDim",BgBaseConstant.epm, sql,null)) {
            if(ds != null){
                for (Row row : ds){

                    boolean upgradeFlag = false;
                    Map<String,Object> controlTypeUserDefinedDim = Maps.newLinkedHashMap();
                    // Only rows with at least one user-defined member lacking its dimension need processing
                    for (int i = 1 ; i <= MAX_USER_DEFINED ; i ++){
                        Long dimId = row.getLong("dim" + i + "Id");
                        Long memId = row.getLong("memId" + i);
                        // A member counts only when positive, and a dimension counts as missing
                        // when null or 0. One qualifying slot out of seven is enough, hence the
                        // break.
                        boolean memIdFlag = (memId != null && memId > 0);
                        boolean dimIdFlag = (dimId == null || dimId == 0);
                        // 1.A user-defined must first have a user-defined member.
                        // 2.Specified user-defined dimension = empty
                        if (memIdFlag && dimIdFlag){
                            upgradeFlag = true;
                            break;
                        }
                    }

                    if (!upgradeFlag){
                        continue;
                    }
                    // Qualifying rows are copied with all seven pairs, so slots that already have
                    // a dimension are also written back, unchanged.
                    controlTypeUserDefinedDim.put("id",row.getLong("id"));
                    controlTypeUserDefinedDim.put("modelId",row.getLong("modelId"));
                    controlTypeUserDefinedDim.put("bussModelId",row.getLong("bussModelId"));

                    controlTypeUserDefinedDim.put("dim1Id",row.getLong("dim1Id"));
                    controlTypeUserDefinedDim.put("dim2Id",row.getLong("dim2Id"));
                    controlTypeUserDefinedDim.put("dim3Id",row.getLong("dim3Id"));
                    controlTypeUserDefinedDim.put("dim4Id",row.getLong("dim4Id"));
                    controlTypeUserDefinedDim.put("dim5Id",row.getLong("dim5Id"));
                    controlTypeUserDefinedDim.put("dim6Id",row.getLong("dim6Id"));
                    controlTypeUserDefinedDim.put("dim7Id",row.getLong("dim7Id"));

                    controlTypeUserDefinedDim.put("memId1",row.getLong("memId1"));
                    controlTypeUserDefinedDim.put("memId2",row.getLong("memId2"));
                    controlTypeUserDefinedDim.put("memId3",row.getLong("memId3"));
                    controlTypeUserDefinedDim.put("memId4",row.getLong("memId4"));
                    controlTypeUserDefinedDim.put("memId5",row.getLong("memId5"));
                    controlTypeUserDefinedDim.put("memId6",row.getLong("memId6"));
                    controlTypeUserDefinedDim.put("memId7",row.getLong("memId7"));

                    // The group key joins the two ids with a dash, e.g. model 10 and business
                    // model 20 give "10-20".
                    String key  = row.getLong("modelId") + "-" + row.getLong("bussModelId");
                    List<Map<String,Object>> controlTypeUserDefinedDims = controlTypeUserDefinedDimMap.computeIfAbsent(key , f -> Lists.newLinkedList());
                    controlTypeUserDefinedDims.add(controlTypeUserDefinedDim);
                }
            }
        }
        return controlTypeUserDefinedDimMap;
    }
}
