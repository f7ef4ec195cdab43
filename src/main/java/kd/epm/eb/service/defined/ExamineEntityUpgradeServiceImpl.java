/*
 * Converts the frangediminfo text of t_eb_examine rows that contain "|" into JSON that maps each
 * dimension number to a list of member conditions, once, inside a new transaction.
 * beforeExecuteSqlWithResult guards the run with an upgrade record and rolls back on any
 * exception. doUpgrade collects the models that own such rows and upgrades each model in turn. For
 * each model the range strings are parsed by ExamineServiceHelper, the member numbers they name
 * are looked up per dimension in that model's member tables, and each string is rebuilt from the
 * members found and written back in one batch.
 */
package kd.epm.eb.service.defined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * t_eb_examine 维度范围 frangediminfo 数据升级：旧格式字符串转为按维度的成员条件JSON
 */
public class ExamineEntityUpgradeServiceImpl implements IUpgradeService {

    private final static DBRoute DB_EPM = DBRoute.of("epm");
    /**
     * Key of the upgrade record for this step; it is added only when the total of updated rows is
     * above zero, so an empty run leaves the step to be checked again next time.
     */
    private final static String PLANT_KEY = "ExamineEntityUpgrade";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The new transaction lets markRollback in the catch undo every model's batch update and
        // the record insert as one unit.
        try (TXHandle tx = TX.requiresNew("ExamineEntityUpgradeService")) {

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
                        result.setLog("table t_eb_examine don't need upgrade.");
                    }
                }else{
                    result.setLog("this script had invoke.");
                }
                result.setSuccess(true);
            } catch (Exception e) {
                // The failure is reported through the result, not rethrown: message as log, stack
                // frames joined by CRLF as error info.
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
        int executeRows = 0;
        // The list gets the fmodelid of each row with a non-blank range containing "|", and it is
        // filled completely before any update runs.
        String sql = "select fid,fmodelid,frangediminfo from t_eb_examine where 1=1;";
        List<Long> needUpgradeModel = new ArrayList<>(10);
        //查询需要更新的模型列表
        DB.query(DB_EPM, sql, rs -> {
            while (rs.next()) {
                long modelId = rs.getLong("fmodelid");
                String rangeDimInfo = rs.getString("frangediminfo");
                if (StringUtils.isNotBlank(rangeDimInfo) && rangeDimInfo.contains("|")) {
                    needUpgradeModel.add(modelId);
                }
            }
            return needUpgradeModel;
        });
        // 2. 逐个模型升级
        for (Long aLong : needUpgradeModel) {
            // Each call returns the batch size for one model, so the total is the number of rows
            // sent in update batches across all calls.
            executeRows+=doUpgrade(aLong);
        }
        return executeRows;
    }


    /**
     * 执行更新-处理单个模型的数据升级
     * @param modelId 模型ID
     */
    private int doUpgrade(Long modelId) {

        // The same "|" test picks this model's rows; each old string is kept under its fid for
        // both the member lookup and the rewrite.
        String sql = "select fid,frangediminfo from t_eb_examine where fmodelid =  "+modelId +" ;";
        //存储需要升级的审批记录数据映射关系，key=审批记录id，value=frangediminfo维度范围字符串
        Map<Long,String> needUpgradeData = new HashMap<>(16);
        // 查询旧数据-需要升级的范围字符串
        DB.query(DB_EPM, sql, rs -> {
            while (rs.next()) {
                long fid = rs.getLong("fid");
                String rangeDimInfo = rs.getString("frangediminfo");
                if (StringUtils.isNotEmpty(rangeDimInfo) && rangeDimInfo.contains("|")) {
                    needUpgradeData.put(fid,rangeDimInfo);
                }
            }
            return needUpgradeData;
        });

        // 无数据则无需更新
        if(needUpgradeData.size()>0){
            // 1. 获取所有需要的维度名称、成员名称、成员编码
            // 批量获取所有需要用到的成员的信息
            Map<String,Map<String,SimpleMemberDto>> needDimMemberData=getNeedDimMemberData(modelId,needUpgradeData);
            //最后更新数据库
            String updateSql="update t_eb_examine set frangediminfo = ? where fid = ?";
            List<Object[]> paramList=new ArrayList<>(needUpgradeData.size());
            // 3. 逐个单据范围维度字符串进行处理
            for(Map.Entry<Long,String> entry:needUpgradeData.entrySet()){
                Object[] objects = new Object[2];
                // Each parameter pair is ordered as the update expects: new JSON text for
                // fentity's place first, then fid.
                objects[0]=upgradeRangeDimInfo(entry.getValue(),needDimMemberData);
                objects[1]=entry.getKey();
                paramList.add(objects);
            }
            //执行sql语句
            int[] ints = DB.executeBatch(DB_EPM, updateSql, paramList);
            return ints.length;
        }
        return 0;
    }

    /**
     *  获取所有需要用到的成员的信息
     * @param modelId 模型id
     * @param needUpgradeData 所有需要升级维度的数据
     * @return key=维度编码 value=成员编码与成员信息的映射
     */
    private Map<String,Map<String,SimpleMemberDto>> getNeedDimMemberData(Long modelId, Map<Long,String> needUpgradeData){

        Map<String,Map<String,SimpleMemberDto>> needDimMemberData=new HashMap<>(16);

        //需要查询成员表的维度以及编码
        Map<String, Set<String>> dimRangeMemberNumber = new HashMap<>(16);

        // 【从范围数据中提取维度的所有成员编码】 - 使用Set去重
        for (Map.Entry<Long, String> entry : needUpgradeData.entrySet()) {
            String dimRangeStr =  entry.getValue();

            // 解析范围字符串中各维度指定的成员
            // key = 维度number  → value 为成员编码与范围组成的列表
            Map<String, List<Pair<String, String>>> dimRangeDataMap = ExamineServiceHelper.parseDimRangeStr2Map(dimRangeStr);
            for (Map.Entry<String, List<Pair<String, String>>> dimRangeDataEntry : dimRangeDataMap.entrySet()) {
                String dimNumber = dimRangeDataEntry.getKey();
                List<Pair<String, String>> memNumberScopes = dimRangeDataEntry.getValue();
                // A dimension with no members adds nothing to the lookup.
                if(CollectionUtils.isEmpty(memNumberScopes)){
                    continue;
                }
                // 维度与对应的成员number（加引号，用于sql的in条件）
                Set<String> memberNumbers = dimRangeMemberNumber.computeIfAbsent(dimNumber, e -> new HashSet<>(16));
                for (Pair<String, String> pair : memNumberScopes) {
                    // Numbers are stored already quoted as SQL literals with each single quote
                    // doubled, e.g. A'1 becomes 'A''1'; the Set drops repeats across all rows of
                    // the model.
                    memberNumbers.add("'"+ pair.getKey().replace("'", "''") +"'");
                }
            }
        }
        if(dimRangeMemberNumber.size()>0){
            for(Map.Entry<String, Set<String>> entry:dimRangeMemberNumber.entrySet()){
                String dimNumber = entry.getKey();
                Set<String> memNums = entry.getValue();
                // One member query is run per dimension, with all of that dimension's quoted
                // numbers in a single in list.
                Map<String, SimpleMemberDto> dimMemberData=getDimMemberData(dimNumber,modelId,memNums);
                needDimMemberData.put(dimNumber,dimMemberData);
            }
        }
        return  needDimMemberData;
    }

    /**
     * 查询对应维度的信息
     * @param dimNumber 维度编码
     * @param modelId 模型id
     * @param memNums 需要的成员编码
     * @return map key=成员Number  value=成员信息
     */
    private Map<String, SimpleMemberDto> getDimMemberData(String dimNumber,Long modelId,Set<String> memNums){

        Map<String, SimpleMemberDto> dimMemberData=new HashMap<>(16);

        // 获取成员表名称
        String memberTable = SysDimensionEnum.getMemberTableByNumber(dimNumber);
        String memberTable_l = memberTable + "_l";
        Lang lang = Lang.get();
        // The left join keeps members that have no name row for the current language, whose name
        // is then null; only this model's members whose number is in the quoted set are read.
        final String sql = "select a.fid,a.fnumber,b.fname from "+memberTable + " a left join " + memberTable_l + " b on a.fid = b.fid"
                + "  AND B.FLocaleId = '" + lang.name() + "'" + " where a.fmodelid = " + modelId + " and a.fnumber in ("+String.join(",",memNums)+");";
        // 【查询该模型的成员表，仅查询所需】
        try (DataSet ds = DB.queryDataSet("getNeedModelDimMemData", DBRoute.of("epm"), sql);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                String number = row.getString("fnumber");
                String name = row.getString("fname");
                // The key is the raw fnumber without quotes, which matches the member numbers
                // upgradeRangeDimInfo takes from the parsed pairs; a repeated number keeps the
                // last row read.
                dimMemberData.put(number,new SimpleMemberDto(id,name,number));
            }
        }
        return dimMemberData;
    }


    /**
     *  升级维度范围
     * @param  dimRangeStr 维度范围字符串
     * @param needDimMemberData 所需要的各个维度的成员数据
     * @return 升级后的维度范围字符串
     */
    private String upgradeRangeDimInfo(String dimRangeStr,Map<String,Map<String,SimpleMemberDto>> needDimMemberData){
        Map<String, List<MemberCondition>> dimMemberConditionMap = new HashMap<>(16);
        // The string is parsed again, so each dimension's pairs give member number as key and
        // range as value, in the same form used for the lookup.
        Map<String, List<Pair<String, String>>> dimRangeDataMap = ExamineServiceHelper.parseDimRangeStr2Map(dimRangeStr);
        for (Map.Entry<String, List<Pair<String, String>>> entry : dimRangeDataMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<Pair<String, String>> memNumberScopes = entry.getValue();
            if (CollectionUtils.isEmpty(memNumberScopes)) {
                continue;
            }
            List<MemberCondition> memberConditions=new ArrayList<>(memNumberScopes.size());
            for(Pair<String, String> memNumberScope:memNumberScopes){
                String memNumber = memNumberScope.getKey();
                String scope = memNumberScope.getValue();
                // Members missing from the lookup, such as numbers not present in this model's
                // member table, are skipped, so a dimension can end up with an empty list.
                if(needDimMemberData.get(dimNumber)==null || needDimMemberData.get(dimNumber).get(memNumber)==null){
                    continue;
                }
                SimpleMemberDto simpleMemberDto = needDimMemberData.get(dimNumber).get(memNumber);
                MemberCondition memberCondition=new MemberCondition();
                memberConditions.add(memberCondition);
                // The id is stored as text, and the pair's value from the old string becomes the
                // condition's range unchanged.
                memberCondition.setId(String.valueOf(simpleMemberDto.getId()));
                memberCondition.setName(simpleMemberDto.getName());
                memberCondition.setNumber(simpleMemberDto.getNumber());
                memberCondition.setRange(scope);
            }
            // Dimensions skipped at the empty check are absent from the map, while a dimension
            // whose members were all skipped is written with an empty list.
            dimMemberConditionMap.put(dimNumber,memberConditions);
        }
        // This JSON map from dimension number to condition list becomes the row's new
        // frangediminfo value.
        return SerializationUtils.toJsonString(dimMemberConditionMap);
    }
}
