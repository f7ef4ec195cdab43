/*
 * Answers a web API query for budget amounts from the model's OLAP cube and returns one map per
 * data cell. doCustomService resolves the model, then validates and rewrites the requested
 * dimension members in the caller's parameter map. It then takes one of two paths: a model flagged
 * by isModelByEB runs a permission check and an aggregation script before querying the whole
 * model, while any other model first resolves a dataset and business model from dataSetNumber or
 * from the caller's context. The permission checks store per-dimension permitted member sets and
 * the power flag in instance fields, which getDataMap later reads to keep only cells the user may
 * see, so a check must run before getApiResult. Each result row maps "amount" to the cell value
 * and each dimension number to the member's name and number.
 */
package kd.epm.eb.service.openapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * Implements the bill web API plugin entry point doCustomService; the instance fields below carry
 * state between the private steps that doCustomService calls.
 */
public class BudgetMemberOlapNewApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetMemberOlapNewApi.class);
    /**
     * System dimension numbers that checkMemberByBcm keeps in the parameter map even when the
     * model has no such dimension; other keys survive only if the model has a dimension of that
     * number or the key is "model" or "dataSetNumber".
     */
    private final List<String> DIMENSIONS = Arrays.asList(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Project.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Process.getNumber()
    );
    /**
     * Permitted member ids per system dimension, filled by dataPower and read by powerDataMap in
     * getDataMap. A null set means the permission helper placed no limit and every member passes;
     * an empty set is rejected by dataPower before any query runs. They stay null for a model
     * manager, for whom power is true and the sets are not consulted.
     */
    private Set<Long> entityPermMembId = null;
    private Set<Long> accountPermMembId = null;
    private Set<Long> versionPermMembId = null;
    private Set<Long> auditTrailPermMembId = null;
    private Set<Long> changeTypePermMembId = null;
    private Set<Long> dataTypePermMembId = null;
    /**
     * User-defined dimension numbers mapped to their names for the model; getApiResult reloads it
     * just before getDataMap iterates it, so getDataMap never sees null.
     */
    private Map<String, String> userDefine = null;
    /**
     * Set by assPower when isModelPer reports the user as a model manager; while true,
     * powerDataMap and powerDataMapByUser add every known member without checking permitted ids.
     * Only assPower assigns it, and only to true.
     */
    private boolean power = false;
    /**
     * Turns on the "*" wildcard in checkMemberByBcm, where it then stands for all leaf members of
     * a dimension; read from the "SpecificSymbol" parameter by isSpecificSymbol.
     */
    protected boolean SpecificSymbol = false;

    /**
     * Failures return an ApiResult carrying only a message, through setMessage or ApiResult.fail;
     * any exception is logged and its message returned the same way. checkMemberByBcm rewrites
     * params in place, so every later step sees the filtered keys and normalized member sets
     * rather than the caller's original values.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult result = new ApiResult();
        try {
            // A null or empty parameter map fails before any model lookup.
            if (params == null || params.size() <= 0) {
                result.setMessage(
                        ResManager.loadKDString("查询失败,参数为空",
                                "BudgetMemberOlapNewApi_4", "epm-eb-formplugin"));
                return result;
            }
            // ControlRecordUtils resolves the model from the parameters; a null context stops the
            // request with a message.
            IModelCacheHelper modelContext = ControlRecordUtils.getModelCache(params);
            if (modelContext == null) {
                result.setMessage(
                        ResManager.loadKDString("查询体系为空,请检查。",
                                "BudgetMemberOlapNewApi_0", "epm-eb-formplugin"));
                return result;
            }
            Model model = modelContext.getModelobj();
            Long modelId = model.getId();
            isSpecificSymbol(params);
            // Receives at most one entry, because checkMemberByBcm returns on the first dimension
            // that fails; the message names that entry's key.
            Map<String, List<String>> messageMap = new HashMap<>(16);
            //校验维度成员是否正确
            if (!checkMemberByBcm(model, params, messageMap,modelContext)) {
                if (messageMap.size() > 0) {
                    String dimension = messageMap.keySet().iterator().next();
                    result.setMessage(
                            ResManager.loadResFormat("查询%1的成员失败,请检查。",
                                    "BudgetMemberOlapNewApi_1", "epm-eb-formplugin", dimension));
                }
                // A member-validation failure carries an empty list as data, not null.
                result.setData(new LinkedList<>());
                return result;
            }
            SelectCommandInfo query = new SelectCommandInfo();
            // FMONEY is the only measure requested; its value arrives as the first key of each row
            // and becomes "amount" in getDataMap.
            query.addMeasures(new String[]{"FMONEY"});
            if (modelContext.getModelobj().isModelByEB()) {
                ApiResult apiResult = checkPowerByEB(modelId);
                if (apiResult != null) {
                    return apiResult;
                }
                // The EB path builds the dataset from the model's own id and number instead of
                // loading one, and passes 0 as the business model id.
                Dataset dataset = new Dataset(model.getId(), model.getNumber());
                //处理数据
                getApiResult(params, modelContext, model, query, dataset, true, 0L, result);
                return result;

            } else {
                // Resolves datasetId and businessModelId from dataSetNumber when it is a String,
                // or from the caller's context when it is absent; a value of any other type leaves
                // both at 0.
                Object object = params.get("dataSetNumber");
                long datasetId = 0L;
                long businessModelId = 0L;
                if (object == null) {
                    Map<Long, Long> bussModlId = ControlRecordUtils.getBussModlId(params, modelContext);
                    if (bussModlId.size() <= 0) {
                        return ApiResult.fail(
                                ResManager.loadKDString("查询业务模型失败,请检查。",
                                        "BudgetMemberOlapNewApi_2", "epm-eb-formplugin"));
                    }
                    // Keeps whichever entry the loop visits last, so a context with several
                    // datasets yields only one; each entry's key is the dataset id and its value
                    // the business model id.
                    for (Map.Entry<Long, Long> entry : bussModlId.entrySet()) {
                        datasetId = entry.getKey();
                        businessModelId = entry.getValue();
                    }
                }
                if (object instanceof String) {
                    String setNumber = (String) object;
                    DynamicObject businessmodel = ControlRecordUtils.businessmodel(setNumber, modelId);
                    if (businessmodel == null) {
                        return ApiResult.fail(
                                ResManager.loadKDString("缺少业务管控范围。",
                                        "BudgetMemberOlapNewApi_3", "epm-eb-formplugin"));
                    }
                    datasetId = businessmodel.getLong("id");
                    businessModelId = businessmodel.getLong("businessmodel");
                }
                // Loads the dataset row by id through the cache; Dataset.of may give null, which
                // is reported as a failed business model lookup.
                Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
                if (dataset == null) {
                    return ApiResult.fail(
                            ResManager.loadKDString("查询业务模型失败,请检查。",
                                    "BudgetMemberOlapNewApi_2", "epm-eb-formplugin"));
                }
                // A null result means the user passed every permission check; otherwise the
                // failure result is returned unchanged.
                ApiResult apiResult = checkPowerByBGMD(modelId, businessModelId);
                if (apiResult == null) {
                    //处理数据
                    getApiResult(params, modelContext, model, query, dataset, false, businessModelId, result);
                    return result;
                } else {
                    return apiResult;
                }
            }

        } catch (Exception ex) {
            log.error("BudgetMemberBalanceApi:error", ex);
            result.setMessage(ex.getMessage());
            return result;
        }

    }

    /**
     * Only a Boolean value changes the flag; a missing or non-Boolean parameter leaves the current
     * value, which starts as false.
     */
    private void isSpecificSymbol(Map<String, Object> params) {
        Object ssl = params.get("SpecificSymbol");
        if (ssl instanceof Boolean) {
            SpecificSymbol = (Boolean) ssl;
        }
    }

    /**
     * Returns null when access is allowed. For a non-manager it checks the six system dimensions
     * through dataPower, then Metric, then only those user-defined dimensions that appear in the
     * business model's view entries; the first dimension with an empty permitted set fails the
     * request. For a manager it only sets power.
     */
    private ApiResult checkPowerByBGMD(Long modelId, long businessModelId) {
        //当前用户是否是模型管理员
        if (!isModelPer(modelId)) {
            ApiResult apiResult = dataPower(modelId, businessModelId);
            if (apiResult != null) {
                return apiResult;
            }
            Set<Long> metricPermMembId = DimMembPermHelper
                    .getPermMembIds(SysDimensionEnum.Metric.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ,
                            true);
            // Null means Metric is unrestricted and passes; only an empty set fails.
            if (metricPermMembId != null && metricPermMembId.size() == 0) {
                return ApiResult.fail(
                        ResManager.loadKDString("查询无度量维度权限,请检查。",
                                "BudgetMemberOlapNewApi_5", "epm-eb-formplugin"));
            }
            // Only the view entries' dimension field is loaded; if no business model row is found,
            // user-defined dimensions are not checked.
            QFilter qFilter = new QFilter("id", "=", businessModelId);
            DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "viewentry.dimension",
                    qFilter.toArray());
            if (load != null) {
                DynamicObjectCollection objects = (DynamicObjectCollection) load.get("viewentry");
                ApiResult entry = UserDefineDataPower(modelId, businessModelId, objects);
                if (entry != null) {
                    return entry;
                }

            }
        }else{
            assPower();
        }
        return null;
    }

    /**
     * Marks the current user as unrestricted for the result filtering in getDataMap.
     */
    public void assPower() {
        power = true;
    }

    /**
     * Same order as checkPowerByBGMD but with business model id 0, no Metric check, and every
     * user-defined dimension of the model checked rather than only those in a view.
     */
    private ApiResult checkPowerByEB(Long modelId) {
        if (!isModelPer(modelId)) {
            ApiResult apiResult = dataPower(modelId, 0L);
            if (apiResult != null) {
                return apiResult;
            }

            ApiResult entry = UserDefineDataPower(modelId);
            if (entry != null) {
                return entry;
            }

        }else{
            assPower();
        }
        return null;
    }

    /**
     * Delegates to ControlRecordUtils; a true result skips all permission checks and sets power.
     */
    public boolean isModelPer(Long modelId) {
        return ControlRecordUtils.isModelPer(modelId);
    }

    /**
     * Validates requested members and rewrites valueMap in place: unrelated keys are removed, list
     * values become a de-duplicated Set of existing members, and a "*" string becomes the list of
     * leaf numbers when SpecificSymbol is on. Returns false on the first dimension with no usable
     * member, recording that dimension and its bad members in messageMap. Keys without a model
     * dimension, "model", "dataSetNumber" and the skipped period keys are left unchecked.
     */
    private boolean checkMemberByBcm(Model model, Map<String, Object> valueMap, Map<String, List<String>> messageMap, IModelCacheHelper modelContext) {
        // Removal happens before the loop so that the loop only replaces values under existing
        // keys and never adds or removes entries while iterating.
        valueMap.entrySet().removeIf(next -> !DIMENSIONS.contains(next.getKey()) &&
                model.getDimension(next.getKey()) == null && !"model".equals(next.getKey()) && !"dataSetNumber".equals(next.getKey()));
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            // EB models skip BudgetPeriod here and non-EB models skip Year and Period; addQuery
            // skips the same keys, so they never become query filters.
            if ("model".equals(key) || "dataSetNumber".equals(key) ||
                    (model.isModelByEB() ? SysDimensionEnum.BudgetPeriod.getNumber().equals(key) :
                    (SysDimensionEnum.Year.getNumber().equals(key) || SysDimensionEnum.Period.getNumber().equals(key)))) {
                continue;
            }
            Dimension dimension = model.getDimension(key);
            if (dimension == null) {
                continue;
            }
            // For a list, unknown members are collected but do not fail the check while one member
            // is valid: ["A", "B"] with only A in the dimension leaves {A} as the filter and drops
            // B. Only when nothing valid remains is the request rejected.
            if (entry.getValue() instanceof List) {
                List<String> messageList = new ArrayList<>(16);
                List<String> value = (List<String>) entry.getValue();
                List<String> collect=null;
                Set<String>  members=new HashSet<>(16);
                for (String member : value) {
                    // A "*" entry still goes through the member lookup below; the leaf list it
                    // produces is merged into members after the loop.
                    if (SpecificSymbol && "*".equals(member)) {
                         collect = getMemberLeaf(modelContext, dimension);

                    }
                    Member dimensionMember = dimension.getMember(member);
                    if (dimensionMember == null) {
                        messageList.add(member);
                    }else {
                        members.add(member);
                    }
                }
                if (collect != null && collect.size() > 0) {
                    members.addAll(collect);
                }
                // Replacing the List with a Set is why addQuery also accepts Set values.
                valueMap.put(key,members);
                if (members.size() == 0) {
                    messageMap.put(key, messageList);
                    return false;
                }
            } else if (entry.getValue() instanceof String) {
                String value = (String) entry.getValue();
                // The replacement is a List of leaf numbers, which addQuery turns into a
                // multi-member filter; the "*" string itself is not looked up.
                if (SpecificSymbol && "*".equals(value)) {
                    valueMap.put(key,getMemberLeaf(modelContext, dimension));
                    continue;
                }
                Member member = dimension.getMember(value);
                if (member == null) {
                    messageMap.put(key, Collections.singletonList(value));
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Looks up the member whose number equals the dimension number and returns the numbers of all
     * its leaves, in the order getLeaf gives them.
     */
    private List<String> getMemberLeaf(IModelCacheHelper modelContext, Dimension dimension) {
        Member member = modelContext.getMember(dimension.getNumber(), dimension.getNumber());
        List<Member> leaf = member.getLeaf();
        List<String> collect = leaf.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        return collect;
    }

    /**
     * Checks only user-defined dimensions that occur among the business model's view entries,
     * matched by dimension number; for each match an empty permitted set fails with the
     * dimension's name and a null set passes. It also stores the model's user-defined dimensions
     * in userDefine.
     */
    private ApiResult UserDefineDataPower(Long modelId, long businessModelId, DynamicObjectCollection objects) {
        userDefine = getUserDefine(modelId);
        // Each user-defined dimension is compared against every view entry, so a dimension listed
        // twice in the view is checked twice with the same result.
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            for (DynamicObject object : objects) {
                DynamicObject dynamicObject = (DynamicObject) object.get("dimension");
                String number = dynamicObject.getString("number");
                if (entry.getKey().equals(number)) {
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(entry.getKey(), modelId, businessModelId, DataPermTypeEnum.READ,
                            true);
                    if (permMembIds != null && permMembIds.size() == 0) {
                        return ApiResult.fail(
                                ResManager.loadResFormat("查询无 %s维度权限,请检查。",
                                        "BudgetMemberOlapNewApi_6", "epm-eb-formplugin", entry.getValue()));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks every user-defined dimension of the model with business model id 0; an empty
     * permitted set fails the request and a null set passes.
     */
    private ApiResult UserDefineDataPower(Long modelId) {
        userDefine = getUserDefine(modelId);
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(entry.getKey(), modelId, 0L, DataPermTypeEnum.READ,
                    true);
            if (permMembIds != null && permMembIds.size() == 0) {
                return ApiResult.fail(
                        ResManager.loadKDString("查询无 %s维度权限,请检查。",
                                "BudgetMemberOlapNewApi_6", "epm-eb-formplugin", entry.getValue()));
            }
        }
        return null;
    }

    /**
     * Loads and stores the permitted sets for Entity, Account, Version, AuditTrail, ChangeType and
     * DataType before checking any, so all six fields are set even when the method fails. Checks
     * run in that order and the first empty set decides the message; a null set means unrestricted
     * and passes.
     */
    private ApiResult dataPower(Long modelId, long businessModelId) {
        entityPermMembId = DimMembPermHelper
                .getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        accountPermMembId = DimMembPermHelper
                .getPermMembIds(SysDimensionEnum.Account.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        versionPermMembId = DimMembPermHelper
                .getPermMembIds(SysDimensionEnum.Version.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        auditTrailPermMembId = DimMembPermHelper
                .getPermMembIds(SysDimensionEnum.AuditTrail.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ,
                        true);
        changeTypePermMembId = DimMembPermHelper
                .getPermMembIds(SysDimensionEnum.ChangeType.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ,
                        true);
        dataTypePermMembId = DimMembPermHelper
                .getPermMembIds(SysDimensionEnum.DataType.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ,
                        true);
        if (entityPermMembId != null && entityPermMembId.size() == 0) {
            return ApiResult.fail(
                    ResManager.loadKDString("查询无组织维度权限,请检查。",
                            "BudgetMemberOlapNewApi_7", "epm-eb-formplugin"));
        }
        if (accountPermMembId != null && accountPermMembId.size() == 0) {
            return ApiResult.fail(
                    ResManager.loadKDString("查询无科目维度权限,请检查。",
                            "BudgetMemberOlapNewApi_8", "epm-eb-formplugin"));
        }
        if (versionPermMembId != null && versionPermMembId.size() == 0) {
            return ApiResult.fail(
                    ResManager.loadKDString("查询无版本维度权限,请检查。",
                            "BudgetMemberOlapNewApi_9", "epm-eb-formplugin"));
        }
        if (auditTrailPermMembId != null && auditTrailPermMembId.size() == 0) {
            return ApiResult.fail(
                    ResManager.loadKDString("查询无线索维度权限,请检查。",
                            "BudgetMemberOlapNewApi_10", "epm-eb-formplugin"));
        }
        if (changeTypePermMembId != null && changeTypePermMembId.size() == 0) {
            return ApiResult.fail(
                    ResManager.loadKDString("查询无变动类型维度权限,请检查。",
                            "BudgetMemberOlapNewApi_11", "epm-eb-formplugin"));
        }
        if (dataTypePermMembId != null && dataTypePermMembId.size() == 0) {
            return ApiResult.fail(
                    ResManager.loadKDString("查询无数据类型维度权限,请检查。",
                            "BudgetMemberOlapNewApi_12", "epm-eb-formplugin"));
        }
        return null;
    }

    /**
     * Builds the filters from valueMap, adds the dimensions of the model (EB) or of the dataset
     * (other models), queries the cube and stores the mapped rows in result. For EB models
     * aggregate runs after filters and dimensions are set and before queryData, because it reads
     * both from query.
     */
    private void getApiResult(Map<String, Object> valueMap, IModelCacheHelper modelContext, Model model,
                              SelectCommandInfo query, Dataset dataset, boolean isByEB, long businessModelId,
                              ApiResult result) {
        Set<String> dimension = new HashSet<>(16);
        addQuery(valueMap, query, dimension, isByEB);
        if (isByEB) {
            // An EB query spans every dimension of the model.
            String[] dimensionNums = modelContext.getDimensionNums();
            query.addDims(dimensionNums);
            aggregate(query, modelContext);
        } else {
            // A non-EB query spans only the dimensions attached to the dataset, looked up by its
            // id.
            String[] dimensionNums = modelContext.getDimensionNums(dataset.getId());
            query.addDims(dimensionNums);
        }
        userDefine = getUserDefine(modelContext.getModelobj().getId());
        log.info("BudgetMemberBalanceApi:query:" + query.getFilter() + "dataSetNumber:" + dataset.getNumber());
        // Rows with no value are dropped and the row count is capped before mapping.
        List<MembersKey> membersKeys = filterResultNullData(ShrekOlapServiceHelper.queryData(model, dataset, query));
        log.info("BudgetMemberBalanceApi:membersKeys:" + membersKeys + "membersKeys:" + membersKeys.size());
        List<Map<String, Object>> dataMap = getDataMap(modelContext, membersKeys, isByEB, businessModelId, query);
        log.info("BudgetMemberBalanceApi:dataMap:" + dataMap + "dataMap:" + dataMap.size());
        result.setData(dataMap);

    }

    private Map<String, String> getUserDefine(Long modelId) {
        return DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, true);
    }

    /**
     * Builds one AggregateExpr naming, for every query dimension, the members to aggregate, and
     * executes it on the cube's OLAP connection. Members come from the query filter for that
     * dimension when it has any; otherwise each listed system dimension uses a fixed default set,
     * and Entity, Account, Year, Period and every other dimension use the member numbered like the
     * dimension itself.
     */
    private void aggregate(SelectCommandInfo query, IModelCacheHelper modelContext) {
        AggregateExpr expr = new AggregateExpr();
        List<String> dimensions = query.getDimensions();
        List<DimensionFilterItem> filter = query.getFilter();
        Map<String, Set<String>> members = new HashMap<>(16);
        Set<String> set = null;
        // Copies each filter's values into a fresh set, so the ACTUAL added below for Version does
        // not change the query filter.
        for (DimensionFilterItem dim : filter) {
            set = new HashSet<>(16);
            set.addAll(dim.getValues());
            members.put(dim.getName(),set);
        }
        for (String dimension : dimensions) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimension) ||
                    SysDimensionEnum.Account.getNumber().equals(dimension) ||
                    SysDimensionEnum.Year.getNumber().equals(dimension) ||
                    SysDimensionEnum.Period.getNumber().equals(dimension)
            ) {
                setExpr(expr, members, dimension);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    // Version always includes ACTUAL beside the requested versions: a filter of
                    // {V1} aggregates {V1, ACTUAL}.
                    entry.add("ACTUAL");
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(1);
                    set.add("VNone");
                    set.add("ACTUAL");
                    expr.addMembers(dimension, set);
                }

            } else if (SysDimensionEnum.Currency.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(1);
                    set.add("CNone");
                    expr.addMembers(dimension, set);
                }
            } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(1);
                    set.add("ICNone");
                    expr.addMembers(dimension, set);
                }
            } else if (SysDimensionEnum.Scenario.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(1);
                    set.add("NoScenario");
                    expr.addMembers(dimension, set);
                }
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(5);
                    set.add("CurrentPeriod");
                    set.add("ActualChanges");
                    set.add("EBChanges");
                    set.add("Execute");
                    set.add("Occupation");
                    expr.addMembers(dimension, set);
                }
            } else if (SysDimensionEnum.Process.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(1);
                    set.add("IRpt");
                    expr.addMembers(dimension, set);
                }
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(1);
                    set.add("ATTotal");
                    set.add("BudgetOccupation");
                    expr.addMembers(dimension, set);
                }
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimension)) {
                Set<String> entry = members.get(dimension);
                if (entry != null && entry.size() > 0) {
                    expr.addMembers(dimension, entry);
                } else {
                    set = new HashSet<>(2);
                    set.add("Budget");
                    set.add("Actual");
                    expr.addMembers(dimension, set);
                }
            } else {
                setExpr(expr, members, dimension);
            }

        }
        List<IExpress> expresses = new ArrayList<>();
        expresses.add(expr);
        ScriptCommand command = ScriptCommand.getIntance(
                OlapServiceHelper.getOlapConnection(modelContext.getModelobj().getCubeNumber()));
        command.execute(modelContext.getModelobj().getId(), expresses);
    }

    /**
     * Uses the filtered members for the dimension, or falls back to the single member whose number
     * equals the dimension number: dimension D with no filter gives {D}.
     */
    private void setExpr(AggregateExpr expr, Map<String, Set<String>> members, String dimension) {
        Set<String> entry = members.get(dimension);
        if (entry != null && entry.size() > 0) {
            expr.addMembers(dimension, entry);
        } else {
            Set<String> set = new HashSet<>(1);
            set.add(dimension);
            expr.addMembers(dimension, set);
        }
    }

    /**
     * Turns each remaining parameter into a filter on the dimension of the same number; List,
     * String and Set values are accepted, and a value of any other type adds no filter. Period
     * keys are skipped by the same rule as in checkMemberByBcm.
     */
    private void addQuery(Map<String, Object> valueMap, SelectCommandInfo query, Set<String> dimension,
                          boolean isModelByEB) {
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            if ("model".equals(key) || "dataSetNumber".equals(key) ||
                    (isModelByEB ? SysDimensionEnum.BudgetPeriod.getNumber().equals(key) :
                    (SysDimensionEnum.Year.getNumber().equals(key) || SysDimensionEnum.Period.getNumber().equals(key)))) {
                continue;
            }
            dimension.add(key);
            if (entry.getValue() instanceof List) {
                List<String> value = (List<String>) entry.getValue();
                query.addFilter(key, value.toArray(new String[0]));
            } else if (entry.getValue() instanceof String) {
                String value = (String) entry.getValue();
                query.addFilter(key, new String[]{value});
            } else if (entry.getValue() instanceof Set) {
                Set<String> value = (Set)  entry.getValue();
                query.addFilter(key, value.toArray(new String[0]));
            }
        }
    }

    /**
     * Turns each cube row into a map of "amount" plus one name/number entry per dimension the user
     * may see. keys[0] is the measure value and keys[i] is the member of dimensions.get(i - 1), so
     * the key order must match query.getDimensions(). A cell whose member is unknown or not
     * permitted gets no entry, and the size check at the end then drops the whole row.
     */
    private List<Map<String, Object>> getDataMap(IModelCacheHelper modelContext, List<MembersKey> membersKeys,
                                                 boolean isModelByEB, long businessModelId, SelectCommandInfo query) {
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        Map<String, Member> dimYear = null;
        Map<String, Member> dimPeriod = null;
        Map<String, Member> dimBudgetPeriod = null;
        Map<String, Member> dimMetric = null;
        // Union of permitted member ids across all user-defined dimensions, used by
        // powerDataMapByUser; it stays empty when power is true.
        Set<Long> permMembIds = new HashSet<>(16);
        Map<String, Member> dimEntity = modelContext.getDimension(SysDimensionEnum.Entity.getNumber()).getAllMemberMap();
        Map<String, Member> dimAccount = modelContext.getDimension(SysDimensionEnum.Account.getNumber()).getAllMemberMap();

        // EB models resolve Year and Period; other models resolve BudgetPeriod and Metric. The two
        // maps not loaded stay null, which disables the matching branch below.
        if (isModelByEB) {
            dimYear = modelContext.getDimension(SysDimensionEnum.Year.getNumber()).getAllMemberMap();
            dimPeriod = modelContext.getDimension(SysDimensionEnum.Period.getNumber()).getAllMemberMap();
        } else {
            dimBudgetPeriod = modelContext.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberMap();
            dimMetric = modelContext.getDimension(SysDimensionEnum.Metric.getNumber()).getAllMemberMap();
        }
        Map<String, Member> dimVersion = modelContext.getDimension(SysDimensionEnum.Version.getNumber()).getAllMemberMap();
        Map<String, Member> dimCurrency = modelContext.getDimension(SysDimensionEnum.Currency.getNumber()).getAllMemberMap();
        Map<String, Member> dimAuditTrail = modelContext.getDimension(SysDimensionEnum.AuditTrail.getNumber()).getAllMemberMap();
        Map<String, Member> dimInternalCompany = modelContext.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getAllMemberMap();
        Map<String, Member> dimDataType = modelContext.getDimension(SysDimensionEnum.DataType.getNumber()).getAllMemberMap();
        Map<String, Member> dimChangeType = modelContext.getDimension(SysDimensionEnum.ChangeType.getNumber()).getAllMemberMap();
        Map<String, Map<String, Member>> projectMap = new HashMap<>(16);
        // projectMap gets only user-defined dimensions the model cache knows; the permission
        // lookup still runs for any that it does not.
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            Dimension dimension = modelContext.getDimension(entry.getKey());
            if (dimension != null) {
                projectMap.put(entry.getKey(), dimension.getAllMemberMap());
            }
            if (!power) {
                if (isModelByEB) {
                    Set<Long> membIds = DimMembPermHelper.getPermMembIds(entry.getKey(), modelContext.getModelobj().getId(),
                            0L, DataPermTypeEnum.READ,
                            true);
                    // A null permission set means unrestricted, so every member id of the
                    // dimension is added instead.
                    if (membIds != null) {
                        permMembIds.addAll(membIds);
                    } else if (dimension != null) {
                        dimension.getAllMemberMap().values().forEach(m -> permMembIds.add(m.getId()));
                    }
                } else {
                    Set<Long> membIds = DimMembPermHelper.getPermMembIds(entry.getKey(), modelContext.getModelobj().getId(),
                            businessModelId, DataPermTypeEnum.READ,
                            true);
                    if (membIds != null) {
                        permMembIds.addAll(membIds);
                    } else if (dimension != null) {
                        dimension.getAllMemberMap().values().forEach(m -> permMembIds.add(m.getId()));
                    }
                }
            }
        }
        List<String> dimensions = query.getDimensions();
        for (MembersKey membersKey : membersKeys) {
            Map<String, Object> objectMap = new HashMap<>(16);
            Object[] keys = membersKey.getKeys();
            for (int i = 0, length = keys.length; i < length; i++) {
                if (i == 0) {
                    // A string value in the "/OADate(n)/" form is converted to a Date; any other
                    // value, string or not, is stored unchanged.
                    if (keys[0] instanceof String) {
                        String oaDate = getOADate((String) keys[0]);
                        if (StringUtils.isNotEmpty(oaDate)) {
                            Date date = oaDateToDate((String) keys[0]);
                            objectMap.put("amount", date);
                        } else {
                            objectMap.put("amount", keys[0]);
                        }
                    } else {
                        objectMap.put("amount", keys[0]);
                    }
                    continue;
                }
                if (keys[i] instanceof String) {
                    String key = (String) keys[i];
                    String member = dimensions.get(i - 1);
                    // Each system-dimension branch requires the member to exist in that
                    // dimension's map; an unknown number falls to the final else, where it is
                    // added only if that dimension is user-defined.
                    if (SysDimensionEnum.Entity.getNumber().equals(member) && dimEntity.get(key) != null) {
                        powerDataMap(dimEntity, objectMap, key, SysDimensionEnum.Entity, entityPermMembId);
                    } else if (SysDimensionEnum.Account.getNumber().equals(member) && dimAccount.get(key) != null) {
                        powerDataMap(dimAccount, objectMap, key, SysDimensionEnum.Account, accountPermMembId);
                    } else if (SysDimensionEnum.DataType.getNumber().equals(member) && dimDataType.get(key) != null) {
                        powerDataMap(dimDataType, objectMap, key, SysDimensionEnum.DataType, dataTypePermMembId);
                    } else if (SysDimensionEnum.ChangeType.getNumber().equals(member) && dimChangeType.get(key) != null) {
                        powerDataMap(dimChangeType, objectMap, key, SysDimensionEnum.ChangeType, changeTypePermMembId);
                    } else if (SysDimensionEnum.Version.getNumber().equals(member) && dimVersion.get(key) != null) {
                        powerDataMap(dimVersion, objectMap, key, SysDimensionEnum.Version, versionPermMembId);
                    } else if (SysDimensionEnum.Currency.getNumber().equals(member) && dimCurrency.get(key) != null) {
                        // Currency and InternalCompany members are added without a permission
                        // check.
                        returnMap(objectMap, SysDimensionEnum.Currency.getNumber(), dimCurrency.get(key));
                    } else if (SysDimensionEnum.AuditTrail.getNumber().equals(member) && dimAuditTrail.get(key) != null) {
                        powerDataMap(dimAuditTrail, objectMap, key, SysDimensionEnum.AuditTrail, auditTrailPermMembId);
                    } else if (SysDimensionEnum.InternalCompany.getNumber().equals(member) && dimInternalCompany.get(key) != null) {
                        returnMap(objectMap, SysDimensionEnum.InternalCompany.getNumber(), dimInternalCompany.get(key));
                    } else {
                        // Period-type and Metric members are mapped without permission checks;
                        // anything else, including Year or Period on a non-EB model, is tried as a
                        // user-defined dimension.
                        if (isModelByEB) {
                            if (dimPeriod != null && dimYear != null) {
                                if (SysDimensionEnum.Period.getNumber().equals(member) && dimPeriod.get(key) != null) {
                                    returnMap(objectMap, SysDimensionEnum.Period.getNumber(), dimPeriod.get(key));
                                    continue;
                                }
                                if (SysDimensionEnum.Year.getNumber().equals(member) && dimYear.get(key) != null) {
                                    returnMap(objectMap, SysDimensionEnum.Year.getNumber(), dimYear.get(key));
                                    continue;
                                }
                            }
                        } else {
                            if (dimBudgetPeriod != null && dimMetric != null) {
                                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(member) && dimBudgetPeriod.get(key) != null) {
                                    returnMap(objectMap, SysDimensionEnum.BudgetPeriod.getNumber(), dimBudgetPeriod.get(key));
                                    continue;
                                }
                                if (SysDimensionEnum.Metric.getNumber().equals(member) && dimMetric.get(key) != null) {
                                    returnMap(objectMap, SysDimensionEnum.Metric.getNumber(), dimMetric.get(key));
                                    continue;
                                }
                            }
                        }
                        powerDataMapByUser(permMembIds, projectMap, objectMap, key, member);
                    }
                }
            }
            // objectMap holds "amount" plus one entry per mapped dimension. A non-EB row is kept
            // only if every dimension was mapped: 10 query dimensions need 11 entries. An EB row
            // is kept only with exactly dimensions - 1 entries, that is "amount" plus all but two
            // dimensions; 15 dimensions need 14 entries.
            if (isModelByEB) {
                if (objectMap.size() == query.getDimensions().size() - 1) {
                    dataList.add(objectMap);
                }
            } else {
                if (objectMap.size() == query.getDimensions().size() + 1) {
                    dataList.add(objectMap);
                }
            }

        }
        return dataList;
    }

    /**
     * Converts the number inside "/OADate(n)/" to a Date: n is a day count, multiplied by
     * 86,400,000 milliseconds and shifted by the fixed offset. For n = 2.5 that is 216,000,000 +
     * (-2,209,190,400,000) = -2,208,974,400,000 ms. The string must contain the pattern, as
     * getDataMap checks first, because getOADate otherwise returns null and the BigDecimal
     * constructor then throws; longValue drops any fraction of a millisecond.
     */
    public static Date oaDateToDate(String date) {
        if (date == null) {
            return null;
        }
        String oaData = getOADate(date);
        BigDecimal time = new BigDecimal(oaData);
        time = time.multiply(new BigDecimal(24 * 60 * 60 * 1000)).add(new BigDecimal("-2209190400000"));
        return new Date(time.longValue());
    }

    /**
     * Returns the text between "/OADate(" and the nearest following ")/" using look-around, so the
     * markers are not part of the result: "/OADate(45000.5)/" gives "45000.5". Null input or no
     * match gives null.
     */
    public static String getOADate(String date) {
        if (date == null) {
            return null;
        }
        String rgex = "(?<=\\/OADate\\().*?(?=\\)/)";
        Pattern pattern = Pattern.compile(rgex);
        Matcher matcher = pattern.matcher(date);
        String time = null;
        if (matcher.find()) {
            time = matcher.group();
        }
        return time;
    }

    /**
     * As called from getDataMap, memberKey holds the member number and key the dimension number.
     * The member is added only if key names a user-defined dimension in projectMap that contains
     * the number and, unless power is set, its id is in permMembIds.
     */
    private void powerDataMapByUser(Set<Long> permMembIds,
                                    Map<String, Map<String, Member>> projectMap, Map<String, Object> objectMap,
                                    String memberKey, String key) {
        for (Map.Entry<String, Map<String, Member>> entry : projectMap.entrySet()) {
            Map<String, Member> entryValue = entry.getValue();
            if (entry.getKey().equals(key) && entryValue.get(memberKey) != null) {
                Member member = entryValue.get(memberKey);
                if (power) {
                    if (member != null) {
                        returnMap(objectMap, entry.getKey(), member);
                    }

                } else {
                    // permMembIds is one union over all user-defined dimensions, so an id
                    // permitted in any of them passes here.
                    if (permMembIds.contains(member.getId())) {
                        returnMap(objectMap, entry.getKey(), member);
                    }
                }
            }
        }
    }

    /**
     * Adds the member under the given system dimension's number when power is set, when the
     * permitted set is null, or when it contains the member's id; getDataMap has already confirmed
     * the member exists in dimEntity.
     */
    private void powerDataMap(Map<String, Member> dimEntity, Map<String, Object> objectMap, String key,
                              SysDimensionEnum memb, Set<Long> entityPermMembId) {
        Member member = dimEntity.get(key);
        if (power) {
            if (member != null) {
                returnMap(objectMap, memb.getNumber(), member);
            }
        } else {
            if (entityPermMembId == null || entityPermMembId.contains(member.getId())) {
                returnMap(objectMap, memb.getNumber(), member);
            }
        }
    }

    /**
     * Every mapped dimension entry has this shape: a two-key map of the member's name and number,
     * stored under the dimension number.
     */
    private void returnMap(Map<String, Object> objectMap, String key, Member member) {
        Map<String, String> memberMap = new HashMap<>(2);
        memberMap.put("name", member.getName());
        memberMap.put("number", member.getNumber());
        objectMap.put(key, memberMap);
    }

    /**
     * Keeps rows whose keys array and first key, the measure value, are non-null. The count is
     * tested before each row, so the loop stops once 100,001 rows are kept; a null list gives an
     * empty one.
     */
    private List<MembersKey> filterResultNullData(List<MembersKey> olapDataList) {
        if (olapDataList == null) {
            return new ArrayList<>();
        }
        int count = 0;
        List<MembersKey> olapDataListFilter = new ArrayList<>();
        for (MembersKey membersKey : olapDataList) {
            Object[] keys = membersKey.getKeys();
            if (count > 100000) {
                break;
            }
            if (keys != null && keys[0] != null) {
                olapDataListFilter.add(membersKey);
                count++;
            }
        }
        return olapDataListFilter;
    }

}
