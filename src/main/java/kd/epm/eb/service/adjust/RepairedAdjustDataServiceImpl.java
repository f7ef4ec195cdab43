/*
 * Recomputes the stored dimension JSON, hash code and md5 of decompose-adjust rows after
 * AdjustUtil removes none members of user-defined dimensions. Rows are read in one pass. Each
 * model's cache helper is loaded once and reused, and models that fail to load are remembered and
 * skipped. Only rows whose dataset has a dimension on the project member tree model are
 * recomputed, and only rows whose new md5 differs from the stored one are written back in one
 * batch.
 */
package kd.epm.eb.service.adjust;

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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;

/**
 * @Description 重新计算调整分解数据的维度json、hashcode和md5（去掉自定义维度的空成员）
 */
public class RepairedAdjustDataServiceImpl implements IUpgradeService{
    private DBRoute route = new DBRoute("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {

            // Rows whose model or dataset id is zero or negative are never read.
            String selectSql = "select fid,fhashcode,fmd5,fdimensionjson,fmodel,fdataset from t_eb_decomposeadjust where fmodel > 0 and fdataset > 0";
            List<Object[]> paramList = new ArrayList<>(50);
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), route, selectSql);
            // With no rows the method returns success at once and logs a count of 0.
            if (dataSet == null || !dataSet.hasNext()) {
                result.setLog(String.format("RepairedAdjustDataService reparid data size : %s", 0));
                result.setSuccess(true);
                return result;
            }

            // Model ids whose helper failed to load; their later rows are skipped without trying
            // the load again.
            Set<Long> modelIsDelete = new HashSet<>(16);
            Map<Long,IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);

            while (dataSet.hasNext()) {

                Row next = dataSet.next();
                Long modelId = next.getLong("fmodel");
                Long datasetId = next.getLong("fdataset");

                if (modelIsDelete.contains(modelId)){
                    // 模型删除的不处理
                    continue;
                }

                IModelCacheHelper modelCacheHelper = modelCacheHelperMap.get(modelId);
                if (modelCacheHelper == null ){
                    // 缓存模型，获取失败视为模型已删除
                    try {
                        // Any exception here counts the model as deleted, so the row is skipped
                        // instead of failing the whole repair.
                        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                        modelCacheHelperMap.put(modelId, modelCacheHelper);
                    }catch (Exception e){
                        modelIsDelete.add(modelId);
                        continue;
                    }
                }

                String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
                // A dataset that yields no dimension numbers leaves its rows unchanged.
                if (dimensionNums == null || dimensionNums.length == 0){
                    continue;
                }

                String dimensionStr = next.getString("fdimensionjson");
                Map<String, String> dimensionMap = AdjustUtil.parseMap(dimensionStr);
                // This result depends only on model and dataset, so every row of a dataset without
                // a project-tree dimension is skipped.
                if (!isHasUserdefinedDimens(dimensionNums, modelCacheHelper)){
                    continue;
                }

                String md5 = next.getString("fmd5");

                Map<String, String> newDimensionMap = AdjustUtil.removeUserdefinedNoneDimens(dimensionMap, modelCacheHelper, datasetId);
                String newDimensionStr = AdjustUtil.toJsonString(newDimensionMap);
                String newMd5 = AdjustUtil.md5(newDimensionStr);

                Long fid = next.getLong("fid");

                // A null new md5, or one equal to the stored md5, produces no update for that row.
                if ( newMd5 != null && !newMd5.equals(md5) ){
                    paramList.add(new Object[]{
                            newDimensionStr,
                            newDimensionMap.hashCode(),
                            newMd5,
                            fid
                    });
                }
            }

            if (paramList.size() > 0) {
                String updateSql = "UPDATE t_eb_decomposeadjust SET fdimensionjson = ?, fhashcode = ?,fmd5 = ? WHERE fid = ? ;";

                // The logged count is the length of the batch result, one entry per parameter
                // array sent.
                int[] batch = DB.executeBatch(route, updateSql, paramList);
                result.setLog( String.format("RepairedAdjustDataService reparid data size : %s", batch.length) );
            }else {
                result.setLog(String.format("RepairedAdjustDataService reparid data size : %s", 0));
            }

            result.setSuccess(true);
        } catch (Exception e) {
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
        }

        return result;
    }


    /**
     * 是否含有项目维度
     */
    private boolean isHasUserdefinedDimens(String[] dimensionNums, IModelCacheHelper modelCacheHelper) {

        // Returns true at the first dimension whose member model equals the project enum's tree
        // model; dimension numbers the cache has no dimension for are passed over.
        for ( String dimensionNum : dimensionNums ){
            Dimension dimension = modelCacheHelper.getDimension(dimensionNum);
            if ( dimension != null && dimension.getMemberModel().equals(SysDimensionEnum.Project.getMemberTreemodel()) ){
                return true;
            }
        }

        return false;
    }
}
