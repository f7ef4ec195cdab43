package kd.epm.eb.business.dataintegration.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 输入集成（外部数据集成到体系）的执行：记下本次执行（t_eb_integration_task：集成、体系、数据集、集成云的触发器、
 * 维度成员范围、查询规则、是否先删除旧数据），状态为执行中；集成云取数结束后回调（IntegrationStartupCallbackService），
 * 由 DataIntegrationDataService 把带回的数据存入立方体。同一触发器上未结束的执行由新的执行取代。
 */
public class DataIntegrationInService {

    private static final Log log = LogFactory.getLog(DataIntegrationInService.class);

    /** 缓存区：集成与数据集共用 */
    public static final String CACHE_REGION = "customRegion";

    /** 缓存键前缀：加触发器 id，值为 1 时先删除范围内的旧数据 */
    public static final String DELETE_DATA_KEY = "dataintegrationinisdeletedata";

    /**
     * Only rows in the running state are switched to replaced by syncData, and only for the same
     * trigger and integration.
     */
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_REPLACED = "replaced";

    /**
     * The constructor is private, so getInstance is the only way to reach this single shared
     * instance.
     */
    private static final DataIntegrationInService INSTANCE = new DataIntegrationInService();

    public static DataIntegrationInService getInstance() {
        return INSTANCE;
    }

    private DataIntegrationInService() {
    }

    /** 集成与数据集共用的缓存 */
    public static DistributeSessionlessCache getCache() {
        // Each call resolves the same named region, so values written under one call are read back
        // under another, as syncData does with the delete flag.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    /**
     * 执行输入集成
     * @param inObj 集成（eb_integration：id, modelid.id, datasetid, triggerid.id）
     * @param paramMap 维度编码 -> 成员：只集成这些成员的数据，未给出的维度不限
     * @param queries 按查询规则执行时为规则的各项（其删除旧数据的设置写入缓存），否则为 null（缓存已由调用方写入）
     * @return 本次执行的 id
     */
    public long syncData(DynamicObject inObj, Map<String, List<Member>> paramMap, List<DataIntegrationQuery> queries) {
        long integrationId = inObj.getLong("id");
        long modelId = inObj.getLong("modelid.id");
        long datasetId = inObj.getLong("datasetid");
        long triggerId = inObj.getLong("triggerid.id");
        // These dimension numbers are used only to validate the keys of paramMap; an unknown key
        // aborts the run before the cache or database is touched.
        List<String> datasetDims = java.util.Arrays.asList(ModelCacheContext.getOrCreate(modelId).getDimensionNums(datasetId));
        Map<String, List<String>> scope = new LinkedHashMap<>(16);
        if (paramMap != null) {
            for (Map.Entry<String, List<Member>> entry : paramMap.entrySet()) {
                if (!datasetDims.contains(entry.getKey())) {
                    throw new KDBizException(ResManager.loadResFormat("invalid dimNumber:%1", "DataIntegrationService_0",
                            "epm-eb-business", entry.getKey()));
                }
                // Members are reduced to their numbers in the given order; an empty member list
                // still puts the dimension into the scope with an empty list.
                List<String> numbers = new ArrayList<>(entry.getValue().size());
                entry.getValue().forEach(member -> numbers.add(member.getNumber()));
                scope.put(entry.getKey(), numbers);
            }
        }
        DistributeSessionlessCache cache = getCache();
        if (queries != null) {
            // A single item with deletion on sets "1" for the whole trigger, and this overwrites
            // whatever an earlier run stored under the same key.
            boolean delete = queries.stream().anyMatch(DataIntegrationQuery::isDeleteData);
            cache.put(DELETE_DATA_KEY + triggerId, delete ? "1" : "0");
        }
        // The flag is read back from the cache on both paths, so a missing key counts as no
        // deletion.
        boolean delete = "1".equals(cache.get(DELETE_DATA_KEY + triggerId));

        long taskId = DB.genGlobalLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The update runs before the insert so that it cannot touch the new row; any earlier
        // running row of this trigger and integration ends with the current time as its end time.
        DB.update(BgBaseConstant.epm, "update t_eb_integration_task set fstatus = ?, fendtime = ? where ftriggerid = ? and fintegrationid = ? and fstatus = ?",
                new Object[]{STATUS_REPLACED, now, triggerId, integrationId, STATUS_RUNNING});
        // fqueryjson stays null when queries is null, and both the scope and the flag are stored
        // as the values used in the log line below.
        DB.update(BgBaseConstant.epm, "insert into t_eb_integration_task (fid, fintegrationid, fmodelid, fdatasetid, ftriggerid,"
                        + " fscope, fqueryjson, fisdeletedata, fstatus, fstarttime, fcreatorid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{taskId, integrationId, modelId, datasetId, triggerId, JSON.toJSONString(scope),
                        queries == null ? null : JSON.toJSONString(queries), delete ? "1" : "0", STATUS_RUNNING, now,
                        UserUtils.getUserId()});
        log.info("data integration " + inObj.getString("number") + " started: task " + taskId + ", trigger " + triggerId
                + ", scope " + scope + ", delete old data " + delete);
        return taskId;
    }
}
