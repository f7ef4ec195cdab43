/*
 * Rewrites the fentity text of adjust-rule detail rows once, inside a new transaction, as a step
 * run before SQL upgrade scripts. beforeExecuteSqlWithResult checks for an upgrade record under
 * PLANT_KEY and then runs doUpgrade. It writes that record only when doUpgrade reports updated
 * rows, and it turns any exception into a failed result and a rollback. doUpgrade reads rows whose
 * fid also exists in t_eb_adjustrule, inserts a "1" segment into each three-part member, and
 * writes all new values back in one batch.
 */
package kd.epm.eb.service.defined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 调整规则明细 fentity 数据升级：每个三段式成员在第二段前插入“1”
 */
public class AdjustRuleEntityUpgradeServiceImpl implements IUpgradeService {

    private final static DBRoute DB_EPM = DBRoute.of("epm");
    /**
     * Key of the upgrade record that marks this step as done; it is written only after a run that
     * updated rows, so a run that finds nothing leaves it unset and the check repeats on the next
     * upgrade.
     */
    private final static String PLANT_KEY = "AdjustRuleEntityUpgrade";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives the step its own transaction, so markRollback in the catch undoes this
        // step's batch update and record insert together.
        try (TXHandle tx = TX.requiresNew("AdjustRuleEntityUpgradeService")) {

            try {
                //查询数据库判断是否执行过
                boolean upgrade = UpdateRecordHelper.isUpdated(PLANT_KEY);
                if (!upgrade) {
                    int size = doUpgrade();
                    if(size>0){
                        result.setLog("upgrade success.");
                        //更新数据库记录
                        UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
                    }else{
                        result.setLog("table t_eb_adjustrule_detail don't need upgrade.");
                    }
                }else{
                    result.setLog("this script had invoke.");
                }
                result.setSuccess(true);
            } catch (Exception e) {
                // The exception is not rethrown: the caller learns of the failure from
                // success=false, the message as log, and the stack frames joined with CRLF as
                // error info.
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
     * 执行更新
     */
    private int doUpgrade() {
        String sql = "select fid,fentity from t_eb_adjustrule_detail where fid in (select fid from t_eb_adjustrule)";
        Map<Long,String> oldEntityMap = new HashMap<>(16);
        DB.query(DB_EPM, sql, rs -> {
            while (rs.next()) {
                long fid = rs.getLong("fid");
                String fentity = rs.getString("fentity");
                // Null or empty fentity values are left out here, so such rows are never updated.
                if(StringUtils.isNotEmpty(fentity)){
                    oldEntityMap.put(fid,fentity);
                }
            }
            return oldEntityMap;
        });

        Map<Long,String> newEntityMap = new HashMap<>(16);
        if(oldEntityMap.size()>0){
            for(Map.Entry<Long,String> entry:oldEntityMap.entrySet()){
                Long key = entry.getKey();
                String value = entry.getValue();
                //按分号拆分成员，并重新组织参数
                String[] split = value.split(";");
                List<String> member = new ArrayList<>(10);
                for(String s:split){
                    StringBuilder stringBuilder = new StringBuilder();
                    if(StringUtils.isNotEmpty(s)){
                        String[] strings = s.split("!!");
                        //只有3部分时候才有意义
                        if(strings.length==3){
                            for(int i=0;i<strings.length;i++){
                                if(i==1){
                                    //在第二段前插入“1”
                                    stringBuilder.append("1").append("!!");
                                }
                                //最后一个不拼接“！！”
                                if(i==strings.length-1){
                                    stringBuilder.append(strings[i]);
                                }else{
                                    stringBuilder.append(strings[i]).append("!!");
                                }
                            }
                            member.add(stringBuilder.toString());
                        }
                    }
                }
                // A row with no three-part member gets no new value and keeps its old fentity,
                // e.g. "A;B!!C" is not updated, while "A;X!!Y!!Z" becomes "X!!1!!Y!!Z".
                if(member.size()>0){
                    newEntityMap.put(key,StringUtils.join(member,";"));
                }
            }
        }
        //最后更新数据库
        if(newEntityMap.size()>0){
            String updateSql="update t_eb_adjustrule_detail set fentity = ? where fid = ?";
            List<Object[]> paramList=new ArrayList<>(newEntityMap.size());
            for(Map.Entry<Long,String> entry:newEntityMap.entrySet()){
                Object[] objects = new Object[2];
                objects[0]=entry.getValue();
                objects[1]=entry.getKey();
                paramList.add(objects);
            }
            int[] ints = DB.executeBatch(DB_EPM, updateSql, paramList);
            // The count is the length of the array executeBatch returns, one entry per parameter
            // set, and any value above zero makes the caller write the upgrade record.
            return ints.length;
        }
        return 0;
    }


}
