/*
 * Handles a JSON request to run an inbound integration rule. It parses the request into Req,
 * resolves the model by number, and finds an active input rule in eb_integration. It then builds a
 * map from dimension number to members, which it passes with an optional query list to
 * DataIntegrationInService.syncData. queryModel picks where that map comes from: "1" takes it
 * wholly from a stored query found by getExeQuery, and "3" starts from that query and overlays
 * executeCriteria. Any other value, including null, builds the map from executeCriteria alone and
 * caches the delete-old-data flag by the rule's trigger id. Every outcome, including an exception,
 * is returned as a serialized MsResult.
 */
package kd.epm.eb.service.dataintegration;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.apiservice.SyncCommonService;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.service.entity.MsResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据集成Service
 */
public class DataIntegrationMSServiceImpl  implements DataIntegrationMSService {
    private static final Log log = LogFactory.getLog(DataIntegrationMSServiceImpl.class);

    @Override
    public String executeInTask(String paramStr) {
        log.info("executeInTask param:"+paramStr);
        try {
            // A malformed JSON string throws here and lands in the catch block, so the caller gets
            // a failure result carrying the exception message.
            Req param = JSON.parseObject(paramStr, Req.class);
            // isAnyBlank rejects a null, empty or whitespace-only model or rule number before any
            // lookup is made.
            if (StringUtils.isAnyBlank(param.getModelNumber(), param.getNumber())) {
                return JSONUtils.toString(new MsResult(false,"error param"));
            }
            // The model's id keys both the model cache used for dimension and member lookups and
            // the rule filter below.
            DynamicObject model = SyncCommonService.getInstance().getModelObj(param.getModelNumber());
            long modelId = model.getLong("id");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Only a rule with this number in this model, of type input and with status true,
            // qualifies; queryOne yields null when none matches, which is answered as an invalid
            // number.
            QFilter qFilter = new QFilter("number", "=", param.getNumber());
            qFilter.and("modelid", "=", modelId);
            qFilter.and("type", "=", "input");
            qFilter.and("status", "=", true);
            DynamicObject inObj = QueryServiceHelper.queryOne("eb_integration", "id,number,name,status,modelid.id,triggerid.id,datasetid", qFilter.toArray());
            if (inObj == null) {
                return JSONUtils.toString(new MsResult(false,"invalid number"));
            }
            // 取数据集
            long datasetid = inObj.getLong("datasetid");
            // paramMap starts empty and the query list starts null, so the default branch passes a
            // null query list to syncData.
            Map<String, List<Member>> paramMap = Maps.newHashMap();
            List<DataIntegrationQuery> dataIntegrationQueryList = null;
            // 查询模式，取集成规则参数
            if (!StringUtils.equals(param.getQueryModel(), "1")) {
                // 查询模式，取集成规则查询参数
                if (StringUtils.equals(param.getQueryModel(), "3")) {
                    // The stored query is matched by executeQueryNumber within this rule; a null
                    // result fails the request before any member is resolved.
                    DynamicObject exeQuery = getExeQuery(param, inObj);
                    if (exeQuery == null) {
                        return JSONUtils.toString(new MsResult(false,"invalid executeQueryNumber"));
                    }
                    // 取数据集维度
                    Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetid);
                    // The stored query supplies the base map, and request entries replace only
                    // their own dimensions; for example, a query giving Entity and Account plus a
                    // request giving Account:[A1] keeps Entity from the query and uses A1 for
                    // Account.
                    Pair<Map<String, List<Member>>, List<DataIntegrationQuery>> paramMapAndDataIntegrationQueryListPair = DataIntegrationService.getParamMapAndDataIntegrationQueryListPair(exeQuery, modelId);
                    paramMap = paramMapAndDataIntegrationQueryListPair.getLeft();
                    dataIntegrationQueryList = paramMapAndDataIntegrationQueryListPair.getRight();
                    // If the JSON omits executeCriteria, the field keeps its empty default map and
                    // the query's map goes to syncData unchanged.
                    Map<String, List<String>> executeCriteria = param.getExecuteCriteria();
                    for (Map.Entry<String, List<String>> entry : executeCriteria.entrySet()) {
                        String dim = entry.getKey(); // 维度编码
                        // Each key must be a dimension of the rule's dataset, looked up by
                        // datasetid, not merely a dimension of the model.
                        if (!dimensionMap.containsKey(dim)) {
                            return JSONUtils.toString(new MsResult(false,"invalid dimNumber:"+dim));
                        }
                        List<String> memList = entry.getValue();
                        List<Member> members = Lists.newArrayList();
                        for (String mem : memList) {
                            // The first member number that the cache cannot resolve for this
                            // dimension aborts the whole request, so syncData never runs on partly
                            // valid input.
                            Member member = modelCache.getMember(dim, mem);
                            if (member == null) {
                                return JSONUtils.toString(new MsResult(false,"invalid Member:"+mem));
                            }
                            members.add(member);
                        }
                        // In this mode an empty member list is rejected, whereas the default
                        // branch without deletion puts an empty list into the map as given.
                        if (members.isEmpty()) {
                            return JSONUtils.toString(new MsResult(false,"empty Members:"+dim));
                        }
                        // 添加或者替换
                        paramMap.put(dim, members);
                    }
                } else {
                    // 取数据集维度
                    Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetid);
                    Map<String, List<String>> executeCriteria = param.getExecuteCriteria();
                    // Deletion is on only for the exact string "1"; null or any other text means
                    // false.
                    boolean del = StringUtils.equals(param.getDeleteOldData(), "1");
                    if (del) {
                        // 删除旧数据时数据集的每个维度都必须有成员，先做非空校验
                        List<Dimension> leftDimensionList = modelCache.getDimensionList(datasetid);
                        for (Dimension dimension : leftDimensionList) {
                            String dimNumber = dimension.getNumber();
                            List<String> memList = executeCriteria.get(dimNumber);
                            if (memList == null || memList.isEmpty()) {
                                return JSONUtils.toString(new MsResult(false,
                                        "dimension [" + dimNumber + "] must have members"));
                            }
                        }
                    }
                    // Here paramMap is still empty, so the final map holds exactly the dimensions
                    // named in the request.
                    for (Map.Entry<String, List<String>> entry : executeCriteria.entrySet()) {
                        String dim = entry.getKey(); // 维度编码
                        if (!dimensionMap.containsKey(dim)) {
                            return JSONUtils.toString(new MsResult(false,"invalid dimNumber:"+dim));
                        }
                        List<String> memList = entry.getValue();
                        List<Member> members = Lists.newArrayList();
                        for (String mem : memList) {
                            Member member = modelCache.getMember(dim, mem);
                            if (member == null) {
                                return JSONUtils.toString(new MsResult(false,"invalid Member:"+mem));
                            }
                            members.add(member);
                        }
                        // 添加或者替换
                        paramMap.put(dim, members);
                    }
                    // 缓存供数据集使用
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
                    // 集成与任务分组ID对应
                    final long triggerid = inObj.getLong("triggerid.id");
                    cache(cache, triggerid, del);
                }
            } else {
                // Mode "1" ignores executeCriteria and deleteOldData and uses only the stored
                // query's map and query list.
                DynamicObject exeQuery = getExeQuery(param, inObj);
                if (exeQuery == null) {
                    return JSONUtils.toString(new MsResult(false,"invalid executeQueryNumber"));
                }
                Pair<Map<String, List<Member>>, List<DataIntegrationQuery>> paramMapAndDataIntegrationQueryListPair = DataIntegrationService.getParamMapAndDataIntegrationQueryListPair(exeQuery, modelId);
                paramMap = paramMapAndDataIntegrationQueryListPair.getLeft();
                dataIntegrationQueryList = paramMapAndDataIntegrationQueryListPair.getRight();
            }
            // 执行业务逻辑
            DataIntegrationInService.getInstance().syncData(inObj, paramMap, dataIntegrationQueryList);
            return JSONUtils.toString(new MsResult());
        } catch (Exception e) {
            log.error(e);
            return JSONUtils.toString(new MsResult(false,e.getMessage()));
        }
    }
    
    /**
     * Finds a query by executeQueryNumber among those whose integrationid is this rule's id,
     * returning null when none matches; modes "1" and "3" both treat null as an invalid number.
     */
    public DynamicObject getExeQuery(Req param, DynamicObject inObj) {
        QFilter qFilter2 = new QFilter("integrationid", "=", inObj.getLong("id"));
        qFilter2.and("number", "=", param.getExecuteQueryNumber());
        DynamicObject exeQuery = QueryServiceHelper.queryOne("eb_integration_query", "id,number,name,queryjson,datasetid,integrationid,isdeletedata", qFilter2.toArray());
        return exeQuery;
    }

    /**
     * 缓存供数据集使用
     */
    private void cache(DistributeSessionlessCache cache, Long triggerid, boolean isdeletedata) {
        cache.put("dataintegrationinisdeletedata" + triggerid, isdeletedata ? "1" : "0");
    }
    

    /**
     * Request body bound by fastjson, with flags kept as text and compared as strings;
     * executeInTask treats any queryModel other than "1" or "3", including a missing one, like
     * mode 0.
     */
    public static class Req {
        /**
         * 模型编码
         */
        private String modelNumber;
        /**
         * 集成编码
         */
        private String number;
        /**
         * 查询模式：0：按集成规则（所有条件都取集成规则中的维度和值）
         * 1：按查询规则（所有条件取查询规则中的维度和值）
         * 3：集成规则和查询规则都作为外层条件
         */
        private String queryModel;
        /**
         * 执行查询编码
         */
        private String executeQueryNumber;
        /**
         * 数据集成维度成员
         * key为维度编码
         * value list为维度的成员编码
         */
        private Map<String,List<String>> executeCriteria=new HashMap<>(16);
        /**
         * 删除数据模式：1
         */
        private String deleteOldData;

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getQueryModel() {
            return queryModel;
        }

        public void setQueryModel(String queryModel) {
            this.queryModel = queryModel;
        }

        public String getExecuteQueryNumber() {
            return executeQueryNumber;
        }

        public void setExecuteQueryNumber(String executeQueryNumber) {
            this.executeQueryNumber = executeQueryNumber;
        }

        public String getDeleteOldData() {
            return deleteOldData;
        }

        public void setDeleteOldData(String deleteOldData) {
            this.deleteOldData = deleteOldData;
        }

        public Map<String, List<String>> getExecuteCriteria() {
            return executeCriteria;
        }

        public void setExecuteCriteria(Map<String, List<String>> executeCriteria) {
            this.executeCriteria = executeCriteria;
        }
    }
}
