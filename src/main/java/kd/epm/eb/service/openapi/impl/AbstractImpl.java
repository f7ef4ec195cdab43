/*
 * Base class for OpenAPI implementations: verify turns a raw parameter map into an ApiObject by
 * looking up the model, dimension, business model, view and dataset records by number, and by
 * parsing members, dimension lists and save or query payloads. Keys are handled in the order of
 * the keys array, and several lookups read fields filled by earlier keys (dimension, business
 * model, view and dataset need the model; view needs the dimension), so the model number must come
 * first. eachMember runs one operation per member in a single new transaction and records
 * per-member business errors in the result map. executeAction brackets dimension actions with
 * LogStats entries; the stats reference lives for one call and is cleared by destory.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.dimension.action.DimMemBaseAction;
import kd.epm.eb.service.openapi.ApiConstant;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * OpenAPI 实现基类：校验参数，并按编码取出体系、数据集、维度与数据
 */
public abstract class AbstractImpl {

    /** 接口类型 */
    public enum Type {
        /**
         * Within this class, only QUERY and UPDATE change how verify behaves.
         */
        QUERY, UPDATE, ADDNEW, DELETE, MOVE
    }

    protected static final Log log = LogFactory.getLog(AbstractImpl.class);

    /**
     * Per-call statistics, set by the constructor and written by executeAction.
     */
    private LogStats stats;

    protected AbstractImpl(@NotNull LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats() {
        return stats;
    }

    /** 释放本次调用的资源 */
    protected void destory() {
        // After this, getStats returns null.
        stats = null;
    }

    /**
     * 校验参数：compel 为 true 时 keys 中的参数必须有值；有值的参数按编码取出对应对象
     */
    protected ApiObject verify(Map<String, Object> params, String[] keys, Type type, boolean compel) {
        return verify(params, keys, new ApiObject(), type, compel);
    }

    /**
     * Passing an existing ApiObject lets a later call add to fields that an earlier call already
     * resolved.
     */
    protected ApiObject verify(Map<String, Object> params, String[] keys, ApiObject apiObject, Type type, boolean compel) {
        if (params == null) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }
        for (String key : keys) {
            Object value = params.get(key);
            // Empty covers null, a blank string, an empty collection or an empty map; when compel
            // is false such keys are skipped silently.
            if (isEmpty(value)) {
                if (compel) {
                    throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-mservice", key));
                }
                continue;
            }
            switch (key) {
                case ApiConstant.MODEL_Number:
                    apiObject.modelNumber = value.toString();
                    // The model is matched on shownumber, not number.
                    apiObject.model = QueryServiceHelper.queryOne("epm_model", ApiConstant.MODEL_FIELDS,
                            new QFilter("shownumber", "=", apiObject.modelNumber).toArray());
                    if (apiObject.model == null) {
                        throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "AbstractImpl_1", "epm-eb-mservice", value));
                    }
                    break;
                case ApiConstant.DIMENSION_NUMBER:
                    apiObject.dimNumber = value.toString();
                    // The model must already be resolved, in this call or in an earlier one on the
                    // same ApiObject.
                    requireModel(apiObject, key);
                    apiObject.dimension = QueryServiceHelper.queryOne("epm_dimension", ApiConstant.DIMENSION_FIELDS,
                            new QFilter[]{new QFilter("model", "=", apiObject.model.getLong("id")),
                                    new QFilter("number", "=", apiObject.dimNumber)});
                    if (apiObject.dimension == null) {
                        throw new KDBizException(ResManager.loadResFormat("维度%1不存在。", "AbstractImpl_3", "epm-eb-mservice", value));
                    }
                    // The cached dimension is kept alongside the database record for later
                    // cache-based lookups.
                    apiObject.cacheDim = getModelCache(apiObject.model.getLong("id")).getDimension(apiObject.dimNumber);
                    break;
                case ApiConstant.BUS_MODEL_NUMBER:
                    apiObject.busModelNumber = value.toString();
                    requireModel(apiObject, key);
                    apiObject.busModel = QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name,model",
                            new QFilter[]{new QFilter("model", "=", apiObject.model.getLong("id")),
                                    new QFilter("number", "=", apiObject.busModelNumber)});
                    if (apiObject.busModel == null) {
                        throw new KDBizException(ResManager.loadResFormat("业务模型%1不存在。", "AbstractImpl_4", "epm-eb-mservice", value));
                    }
                    apiObject.busModelId = apiObject.busModel.getLong("id");
                    break;
                case ApiConstant.VIEW_NUMBER:
                    apiObject.viewNumber = value.toString();
                    // A view is resolved only within a dimension, so the error names the dimension
                    // parameter rather than the view.
                    if (apiObject.dimension == null) {
                        throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-mservice",
                                ApiConstant.DIMENSION_NUMBER));
                    }
                    apiObject.view = QueryServiceHelper.queryOne("eb_dimensionview", ApiConstant.VIEW_FIELDS,
                            new QFilter[]{new QFilter("model", "=", apiObject.model.getLong("id")),
                                    new QFilter("dimension", "=", apiObject.dimension.getLong("id")),
                                    new QFilter("number", "=", apiObject.viewNumber)});
                    if (apiObject.view == null) {
                        throw new KDBizException(ResManager.loadResFormat("视图%1不存在。", "AbstractImpl_5", "epm-eb-mservice", value));
                    }
                    break;
                case ApiConstant.MEMBERS:
                    apiObject.members = toMembers(value);
                    break;
                case ApiConstant.DATASET_NUMBER:
                    apiObject.datasetNumber = value.toString();
                    // The dataset is matched by model id and number, then stored in two maps: one
                    // keyed by number and one keyed by id.
                    QFilter filter = new QFilter("model", "=", apiObject.model.getLong("id"));
                    filter.and("number", "=", apiObject.datasetNumber);
                    DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,name,model", filter.toArray());
                    if (dataset == null) {
                        throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "AbstractImpl_2", "epm-eb-mservice", value));
                    }
                    apiObject.datasetMap.put(apiObject.datasetNumber, dataset);
                    apiObject.datasetIdMap.put(dataset.getLong("id"), dataset);
                    break;
                case ApiConstant.DIMENSIONS:
                    apiObject.dimensions = toStrings(value).toArray(new String[0]);
                    break;
                case ApiConstant.SHREK_SAVE_DATA:
                    // Save data is only read for UPDATE calls; it is expected to be a collection
                    // of row collections, and each row becomes an Object array.
                    if (type == Type.UPDATE) {
                        List<Object[]> rows = new ArrayList<>();
                        for (Object row : (Collection<?>) value) {
                            rows.add(((Collection<?>) row).toArray());
                        }
                        apiObject.saveData = rows;
                    }
                    break;
                case ApiConstant.SHREK_QUERY_DATA:
                    if (type == Type.QUERY) {
                        apiObject.filters = new LinkedHashMap<>();
                        // Each filter value is turned into an ordered, duplicate-free set; for
                        // example, "a, b,a" becomes {a, b}.
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                            apiObject.filters.put(entry.getKey().toString(), new LinkedHashSet<>(toStrings(entry.getValue())));
                        }
                        // A dimensions list resolved earlier in the loop is kept; otherwise
                        // queryDimensions works it out.
                        if (apiObject.dimensions == null) {
                            apiObject.dimensions = queryDimensions(params, apiObject);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return apiObject;
    }

    /** 查询的维度：参数 dimensions，否则数据集（体系）的全部维度 */
    private String[] queryDimensions(Map<String, Object> params, ApiObject apiObject) {
        // Reads params directly, so a DIMENSIONS parameter is honoured even when it comes after
        // the query data in keys.
        if (!isEmpty(params.get(ApiConstant.DIMENSIONS))) {
            return toStrings(params.get(ApiConstant.DIMENSIONS)).toArray(new String[0]);
        }
        IModelCacheHelper modelCache = getModelCache(apiObject.model.getLong("id"));
        // With no dataset, all of the model's dimensions are used; otherwise those of the first
        // dataset stored.
        if (apiObject.datasetIdMap.isEmpty()) {
            return modelCache.getModelobj().getDimensionNums();
        }
        return modelCache.getDimensionNums(apiObject.datasetIdMap.keySet().iterator().next());
    }

    protected IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** 取模型缓存，reload 为 true 时重新加载 */
    protected IModelCacheHelper getModelCache(Long modelId, boolean reload) {
        return ModelCacheContext.getOrCreate(modelId, reload);
    }

    /** 成员树实体是否有简称 */
    protected boolean hasSimpleName(ApiObject apiObject) {
        String memberModel = apiObject.getMemberModel();
        // Without a member entity, the result is false and no metadata is read.
        return memberModel != null && EntityMetadataCache.getDataEntityType(memberModel).getProperty("simplename") != null;
    }

    /**
     * 在一个新事务中逐个处理参数的成员：operation 以成员与其编码（去空格，没有时为 null）返回成员 id；
     * 成功的编码记入 result 的 success，KDBizException 记入 errors（编码，没有编码时为成员本身 -> 原因），其他异常回滚事务后抛出
     *
     * @return 处理成功的成员 id
     */
    protected Set<Long> eachMember(ApiObject apiObject, String txName, Map<String, Object> result,
                                   BiFunction<Map<String, Object>, String, Long> operation) {
        Map<String, Object> errors = new LinkedHashMap<>(16);
        Set<String> success = new LinkedHashSet<>();
        result.put(ApiConstant.SUCCESS, success);
        result.put(ApiConstant.ERRORS, errors);
        Set<Long> ids = new LinkedHashSet<>();
        // All members share one new transaction: business errors are only recorded, while any
        // other throwable rolls back the whole batch.
        try (TXHandle tx = TX.requiresNew(txName)) {
            try {
                for (Map<String, Object> member : apiObject.members) {
                    Object value = member.get(ApiConstant.FIELD_NUMBER);
                    // The number is trimmed; for a member with no number, the key falls back to
                    // the member map's string form.
                    String number = value == null ? null : value.toString().trim();
                    String key = number == null ? String.valueOf(member) : number;
                    try {
                        // A member counts as successful only if operation returns without
                        // throwing; an id returned twice is kept once.
                        ids.add(operation.apply(member, number));
                        success.add(key);
                    } catch (KDBizException e) {
                        // A later error under the same key replaces the earlier message.
                        errors.put(key, e.getMessage());
                    }
                }
            } catch (Throwable ex) {
                log.error(txName + "-error:", ex);
                // Rollback is marked before rethrowing, so work already done for earlier
                // successful members is undone too.
                tx.markRollback();
                throw ex;
            }
        }
        return ids;
    }

    /**
     * 执行维度管理的成员操作：confirm 为 false 时为点击按钮，为 true 时为确认后执行
     */
    protected void executeAction(DimMemBaseAction action, boolean confirm) {
        // Entries look like "begin-action-KEY-confirm." or "begin-action-KEY."; the end entry is
        // not written if the action throws.
        getStats().add("begin-action-" + action.getActionKey() + (confirm ? "-confirm." : "."));
        if (confirm) {
            action.confirmAction();
        } else {
            action.doAction();
        }
        getStats().add("end-action-" + action.getActionKey() + ".");
    }

    private static void requireModel(ApiObject apiObject, String key) {
        if (apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-mservice",
                    ApiConstant.MODEL_Number));
        }
    }

    /** 维度成员参数：成员对象的列表；编码（列表或逗号分隔）转为只有 number 的成员 */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toMembers(Object value) {
        // Map items are used as members unchanged, other items become number-only members, and
        // null items are skipped; a single map gives one member, and "A, B" gives members A and B.
        List<Map<String, Object>> members = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof Map) {
                    members.add((Map<String, Object>) item);
                } else if (item != null) {
                    Map<String, Object> member = new LinkedHashMap<>();
                    member.put(ApiConstant.FIELD_NUMBER, item.toString().trim());
                    members.add(member);
                }
            }
        } else if (value instanceof Map) {
            members.add((Map<String, Object>) value);
        } else {
            for (String number : toStrings(value)) {
                Map<String, Object> member = new LinkedHashMap<>();
                member.put(ApiConstant.FIELD_NUMBER, number);
                members.add(member);
            }
        }
        return members;
    }

    private static boolean isEmpty(Object value) {
        // The blank-string test applies to any value's toString, so a value whose text is only
        // spaces counts as empty.
        return value == null || value.toString().trim().isEmpty()
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    /** 列表或逗号分隔的编码 */
    private static List<String> toStrings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> list.add(String.valueOf(v)));
        } else {
            // Splits on commas and trims each part; "a,,b" yields "a", an empty string and "b".
            for (String item : value.toString().split(",")) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
