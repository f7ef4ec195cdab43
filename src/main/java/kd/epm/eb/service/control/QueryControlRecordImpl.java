/*
 * Queries budget control records for a model and returns them as a JSON string, or returns a
 * message string when a check or the query fails. queryBgControlRecord loads the model cache and
 * fetches the user-defined dimensions. When the model is not an EB model, it narrows them to the
 * control dimensions of the business model. It then builds the SQL through ControlRecordUtils and
 * turns each row into a map for the JSON list.
 */
package kd.epm.eb.service.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.service.QueryControlRecordService;

public class QueryControlRecordImpl implements QueryControlRecordService {
    private static final Log LOG = LogFactory.getLog(QueryControlRecordImpl.class);
    @Override
    public String queryBgControlRecord(Map<String, Object> valueMap, Long modelId, Long bussinessModeId) {
        // Passed to getUserDefineDimensionNumAndName and then read by getRefDim, which maps each
        // dimension id to the key that it removes from byModel.
        Map<Long, String> map = new HashMap<>(16);

        StringBuilder message = new StringBuilder();
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            if (modelCache == null) {
                message.append(ResManager.loadKDString("查询体系为空,请检查。", "BGControlRecordApi_0", "epm-eb-formplugin"));
                return message.toString();
            }
            Map<String, String> byModel = DimensionServiceHelper.getUserDefineDimensionNumAndName(modelCache.getModelobj().getId(), true, map);
            if (!modelCache.getModelobj().isModelByEB()){
                getRefDim(byModel,modelId,map,bussinessModeId);
            }

            //查询sql
            SqlBuilder sql = ControlRecordUtils.getSqlAppend(valueMap, modelCache, byModel, message, bussinessModeId);
            // getSqlAppend reports problems by appending to message; any text there ends the
            // query, and that text is returned instead of JSON.
            if (StringUtils.isNotEmpty(message.toString())){
                return message.toString();
            }
            //查询列表
            List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>(16);
            DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql);
            try {
                for (Row dynamicObject : ds) {
                    ControlRecordUtils.returnDataDimList(modelCache, byModel, recordList, dynamicObject);
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            String jsonStr = JSONUtils.toString(recordList);
            return jsonStr;
        } catch (Exception ex) {
            LOG.error("queryBgControlRecord failed", ex);
            // A message written before the exception is returned as is; the exception text is used
            // only when no message exists yet.
            if (message.length() == 0) {
                message.append(ex.toString());
            }
            return message.toString();
        }
    }

    /**
     * Removes from byModel each dimension whose id in map is not among the control dimensions for
     * the model and business model, so only control dimensions reach the SQL and the row
     * conversion.
     */
    private void getRefDim(Map<String, String> byModel,Long modelId, Map<Long, String> map,Long bussinessModeId) {
        //获取所有预算控制维度
        Set<Long> ctrlDims = BgControlUtils.getControlDimension(BgControlUtils.queryControlDimension(modelId, bussinessModeId));
        for (Map.Entry<Long, String> mapEntry : map.entrySet()) {
            if (!ctrlDims.contains(mapEntry.getKey())){
                byModel.remove(map.get(mapEntry.getKey()));
            }
        }
    }
}
