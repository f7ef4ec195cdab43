/*
 * Fills in the business-model id on control-related tables for each budget model whose report type
 * is '7'. beforeExecuteSqlWithResult first collects those model ids. It then maps each model to
 * the single non-empty business-model id found in its control dimensions. Batch updates then set
 * fbussmodelid on five tables, each only if that table exists. Afterwards it clears the
 * scenario-version cache and the centralized control cache for every collected model, including
 * models left out of the mapping. When there are no models or no mapping, it returns the new
 * result without setting anything on it.
 */
package kd.epm.eb.service.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BussnessMoldeUpImpl implements IUpgradeService {


    /**
     * Existence checks and queries use this route, while the batch updates address the route named
     * "epm" directly.
     */
    private static final DBRoute epm = BgBaseConstant.epm;
    private static final String versionTable = "t_eb_controlversion";
    private static final String mateRuleTable = "t_eb_dimmaterulebill";
    private static final String controlRuleTable = "t_eb_controlrulemain";
    private static final String dimmappingTable = "t_eb_dimmembermapping";
    private static final String centralizedTable = "t_eb_centralized_entity";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();

        List<Long> allBgmdModel = getAllBgmdModel();
        if (CollectionUtils.isEmpty(allBgmdModel)) {
            return result;
        }

        //封装映射关系
        Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel, result);

        if (MapUtils.isEmpty(bussnessModel)) {
            return result;
        }
        // The boolean picks the key column: true matches rows on fmodel, and false matches on
        // fmodelid, which the control-rule table uses.
        updateRows(versionTable, bussnessModel, true);
        // The match-rule bill is updated through its own statement, which reaches the model
        // through the rule-app entries instead of a model column.
        updatemateRuleRows(mateRuleTable, bussnessModel);
        updateRows(controlRuleTable, bussnessModel, false);
        updateRows(dimmappingTable, bussnessModel, true);
        updateRows(centralizedTable, bussnessModel, true);

        CacheServiceHelper.clearCacheByScenVer();

        for (Long modelId : allBgmdModel) {
            BgControlCache.clearCentralized(modelId);
        }

        return result;
    }

    /**
     * Does nothing when the mapping is empty or the table is missing. Otherwise it runs one batch
     * row per model, setting fbussmodelid on bill rows whose FEntryID belongs to an app entry of a
     * match rule with that fmodelid.
     */
    private void updatemateRuleRows(String mateRuleTable, Map<Long, Long> bussnessModelAndModel) {
        List<Object[]> controlmateRuleParms = getControlMateRuleParms(bussnessModelAndModel);

        if (!controlmateRuleParms.isEmpty() && DB.exitsTable(epm, mateRuleTable)) {
            StringBuilder sql = new StringBuilder();
            sql.append("update  ").append(mateRuleTable).append("  set fbussmodelid = ? where  FEntryID in (select FEntryID from t_eb_dimmateruleapp where fid in (select fid from t_eb_dimmaterule where fmodelid = ?))");
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), controlmateRuleParms);
            return;
        } else {
            return;
        }
    }

    /**
     * 封装映射关系
     */
    private List<Object[]> getControlMateRuleParms(Map<Long, Long> bussnessModel) {
        List<Object[]> updateList = new ArrayList<>(16);

        for (Map.Entry<Long, Long> mapEntry : bussnessModel.entrySet()) {
            updateList.add(new Object[]{mapEntry.getValue(), mapEntry.getKey()});
        }

        return updateList;
    }

    /**
     * 封装映射关系
     */
    private List<Object[]> getControlVersionParms(Map<Long, Long> bussnessModel) {
        List<Object[]> updateList = new ArrayList<>(16);

        for (Map.Entry<Long, Long> mapEntry : bussnessModel.entrySet()) {
            updateList.add(new Object[]{mapEntry.getValue(), mapEntry.getKey()});
        }

        return updateList;
    }

    /**
     * 更新业务模型
     */
    public void updateRows(String ebTableName, Map<Long, Long> bussnessModel, boolean isfmodel) {
        // An empty mapping or a missing table skips the batch, so the method can run on databases
        // that lack some of these tables.
        List<Object[]> controlVersionParms = getControlVersionParms(bussnessModel);
        if (DB.exitsTable(epm, ebTableName) && !controlVersionParms.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            if (isfmodel) {
                sql.append("update  ").append(ebTableName).append("  set fbussmodelid = ? where fmodel = ?");
            } else {
                sql.append("update  ").append(ebTableName).append("  set fbussmodelid = ? where fmodelid = ?");
            }
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), controlVersionParms);
            return;
        } else {
            return;
        }
    }


    /**
     * 获取所有的预算模型
     */
    public static List<Long> getAllBgmdModel() {
        // Reads only fid from the rows of t_eb_model with freporttype '7'. The dataset is closed
        // in finally even if reading fails.
        List<Long> list = new ArrayList<>(16);
        //查找所有的预算模型
        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", epm, "select fid,fnumber,fcreatorid from t_eb_model where freporttype = '7'", null);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                list.add(row.getLong("fid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return list;
    }


    /**
     * 封装模型以及维度的业务模型中间表
     */
    public static Map<Long, Long> getBussnessModel(List<Long> modelList, UpgradeResult result) {

        Map<Long, Long> modelAndBuss = new HashMap<>(modelList.size());
        //查询控制维度中的业务模型
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension where ");
        sqlBuilder.appendIn("fmodel", modelList.toArray());

        HashSet<Long> needRemovemodelIds = new HashSet<>();

        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", epm, sqlBuilder);
        Long modelId;
        Long basedatafieldId;
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                basedatafieldId = row.getLong("fbasedatafield");
                // Rows whose base-data field fails IDUtils.isNotEmptyLong are skipped, so they
                // never count toward a conflict.
                if (!IDUtils.isNotEmptyLong(basedatafieldId)) {
                    continue;
                }
                modelId = row.getLong("fmodel");
                if (!modelAndBuss.containsKey(modelId)) {
                    modelAndBuss.put(modelId, row.getLong("fbasedatafield"));
                } else {
                    result.setErrorInfo(ResManager.loadResFormat("预算控制维度存在两个业务模型，请先删除一个再进行手动升级,fmodelid = %1,fbasedatafield = %2。", "bussnessMoldeUpImpl", "epm-eb-mservice", modelId, basedatafieldId));
                    needRemovemodelIds.add(modelId);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Removing only after the scan keeps the first value in the map, so a third row for a
        // conflicting model still lands in the error branch.
        for (Long needRemovemodelId : needRemovemodelIds) {
            modelAndBuss.remove(needRemovemodelId);
        }

        return modelAndBuss;
    }
}
