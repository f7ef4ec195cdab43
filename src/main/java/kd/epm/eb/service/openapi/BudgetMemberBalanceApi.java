/*
 * Serves an open-API request that reads budget balance amounts from an OLAP cube for the dimension
 * members named in a JSON body. doCustomService parses the body and resolves the model. When
 * isModelByEB is false it also resolves the dataset and business model. It then runs the
 * read-permission checks, which fill the per-dimension permission fields and the power flag.
 * getApiResult turns the remaining body entries into query dimensions and filters, adds the
 * default or dataset dimensions, runs an aggregation first on the EB path, queries the cube and
 * passes the rows to getDataMap. getDataMap maps each row's member numbers to Member objects,
 * leaves out members the caller may not read, and keeps only rows in which every expected
 * dimension resolved; the permission sets, userDefine and power are instance state written by the
 * checks and read while building rows.
 */
package kd.epm.eb.service.openapi;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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

import static kd.epm.eb.common.enums.SysDimensionEnum.Account;
import static kd.epm.eb.common.enums.SysDimensionEnum.AuditTrail;
import static kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod;
import static kd.epm.eb.common.enums.SysDimensionEnum.ChangeType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Currency;
import static kd.epm.eb.common.enums.SysDimensionEnum.DataType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Entity;
import static kd.epm.eb.common.enums.SysDimensionEnum.InternalCompany;
import static kd.epm.eb.common.enums.SysDimensionEnum.Metric;
import static kd.epm.eb.common.enums.SysDimensionEnum.Period;
import static kd.epm.eb.common.enums.SysDimensionEnum.Process;
import static kd.epm.eb.common.enums.SysDimensionEnum.Scenario;
import static kd.epm.eb.common.enums.SysDimensionEnum.Version;
import static kd.epm.eb.common.enums.SysDimensionEnum.Year;

/**
 * 按维度成员查询预算余额数据的开放API
 */
public class BudgetMemberBalanceApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetMemberBalanceApi.class);
    /**
     * System dimension numbers, fifteen in all. checkMemberByBcm keeps body keys found here.
     * addQuery treats a value equal to any of these numbers as a request for the whole dimension,
     * so it adds the dimension without a filter.
     */
    private final List<String> DIMENSIONS = Arrays.asList(Entity.getNumber(), Account.getNumber(), Year.getNumber(), Period.getNumber(),
            BudgetPeriod.getNumber(), Version.getNumber(), Currency.getNumber(), DataType.getNumber(), ChangeType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),SysDimensionEnum.Metric.getNumber(), InternalCompany.getNumber(), SysDimensionEnum.Project.getNumber(), Scenario.getNumber(),Process.getNumber());
    /**
     * Read-permitted member ids per system dimension, filled by dataPower and checkPowerByBGMD and
     * read by getDataMap through powerDataMap. A null set admits every member, and an empty set
     * makes the checks fail the request. Any other set limits the returned rows to members whose
     * id it holds.
     */
    private Set<Long> entityPermMembId = null,accountPermMembId=null,versionPermMembId=null,
            auditTrailPermMembId=null,changeTypePermMembId=null,dataTypePermMembId=null,metricPermMembId=null;
    /**
     * User-defined dimension numbers mapped to the text that UserDefineDataPower puts into its
     * failure message. getDataMap walks it to build member maps and permission sets for those
     * dimensions, so it must be assigned before getDataMap runs.
     */
    private Map<String,String> userDefine=null;
    /**
     * Set to true by the permission checks when ControlRecordUtils.isModelPer reports true for the
     * model. While it is true the checks are skipped, and powerDataMap and powerDataMapByUser add
     * every resolved member without looking at permission sets. The request's own "power" entry
     * never sets it, because isPower only removes that entry.
     */
    private boolean power=false;
    /**
     * The body must be a JSON string under "data". A non-string value fails the cast and, like
     * every other exception here, ends in the catch block as a failed result carrying the
     * exception message.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        try {
            String param = (String) params.get("data");
            if(param == null||StringUtils.isBlank(param)){
                result=ApiResult.fail(ResManager.loadKDString("查询失败,参数为空", "BudgetMemberBalanceApi_3", "epm-eb-formplugin"));
                return result;
            }
            Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(param, Map.class);
            IModelCacheHelper modelContext = ControlRecordUtils.getModelCache(valueMap);
            // Strips "power" before anything else reads valueMap, so it never reaches checkMember
            // or addQuery as a dimension key.
            isPower(valueMap);
            if (modelContext == null) {
                result = ApiResult.fail(ResManager.loadKDString("查询体系为空,请检查。", "BudgetMemberBalanceApi_0", "epm-eb-formplugin"));
                return result;
            }
            Model model = modelContext.getModelobj();
            Long modelId=model.getId();
            // Must run before the query is built, because it removes and rewrites entries of
            // valueMap that addQuery later turns into dimensions and filters.
            checkMember(model, valueMap);
            SelectCommandInfo query = new SelectCommandInfo();
            // The only measure. getDataMap reads the first key of each result row as "amount" and
            // the following keys as members of the query dimensions, in order.
            query.addMeasures(new String[]{"FMONEY"});
            // EB-based models query a dataset built directly from the model's id and number, with
            // business model id 0. Other models need a dataset and business model resolved from
            // the body.
            if(modelContext.getModelobj().isModelByEB()){
                ApiResult apiResult = checkPowerByEB(modelId);
                if (apiResult != null) {
                    return apiResult;
                }
                Dataset dataset= new Dataset(model.getId(),model.getNumber());
                result = getApiResult(valueMap, modelContext, model, query, dataset,true,0L);
                return result;
            }else {
                Object dataSetNumber = valueMap.get("dataSetNumber");
                long datasetId=0L;
                long businessModelId=0L;
                // Without dataSetNumber the ids come from ControlRecordUtils.getBussModlId, which
                // maps dataset id to business model id. When it returns more than one entry, the
                // loop leaves the pair of the last entry iterated.
                if(dataSetNumber==null){
                    Map<Long, Long> bussModlId = ControlRecordUtils.getBussModlId(valueMap, modelContext);
                    if(bussModlId.size()<=0){
                        return ApiResult.fail(ResManager.loadKDString("查询业务模型失败,请检查。", "BudgetMemberBalanceApi_1", "epm-eb-formplugin"));
                    }
                    for (Map.Entry<Long, Long> entry : bussModlId.entrySet()) {
                        datasetId = entry.getKey();
                        businessModelId = entry.getValue();
                    }
                }
                // A dataSetNumber that is present but not a String matches neither branch, so both
                // ids stay 0 and the dataset lookup runs with id 0.
                if(dataSetNumber instanceof String ){
                    String setNumber = (String) dataSetNumber;
                    DynamicObject businessmodel = ControlRecordUtils.businessmodel(setNumber,modelId);
                    if(businessmodel==null){
                        return ApiResult.fail(ResManager.loadKDString("缺少业务管控范围。", "BudgetMemberBalanceApi_2", "epm-eb-formplugin"));
                    }
                    datasetId=businessmodel.getLong("id");
                    businessModelId=businessmodel.getLong("businessmodel");
                }
                Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
                if (dataset == null) {
                    return ApiResult.fail(ResManager.loadKDString("查询业务模型失败,请检查。", "BudgetMemberBalanceApi_1", "epm-eb-formplugin"));
                }
               // Runs after the dataset is resolved because the permission lookups are scoped by
               // businessModelId. A non-null result is the failure to return.
               ApiResult apiResult=checkPowerByBGMD(modelId,businessModelId);
                if (apiResult != null) {
                    return apiResult;
                }
                result = getApiResult(valueMap, modelContext, model, query, dataset,false,businessModelId);
                return result;
            }
        } catch (Exception ex) {
            log.error("BudgetMemberBalanceApi:error", ex);
            result = ApiResult.fail(ex.getMessage());
            return result;
        }
    }

    /**
     * Permission check for models whose isModelByEB is false. It is skipped, setting power to
     * true, when the model passes isModelPer or power is already set. Otherwise it fills the
     * system permission fields through dataPower, loads Metric permissions, and checks only those
     * user-defined dimensions listed in the business model's viewentry. The first empty permission
     * set ends the request with a failure naming the dimension.
     */
    private ApiResult checkPowerByBGMD(Long modelId, long businessModelId) {
        if(!ControlRecordUtils.isModelPer(modelId)&&!power){
            ApiResult apiResult = dataPower(modelId, businessModelId);
            if (apiResult != null) {
                return apiResult;
            }
            metricPermMembId = DimMembPermHelper.getPermMembIds(Metric.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
            // A null set passes as unrestricted; only an empty set fails.
            if (metricPermMembId!=null&&metricPermMembId.size()==0) {
                return ApiResult.fail(ResManager.loadKDString("查询无度量维度权限,请检查。", "BudgetMemberBalanceApi_4", "epm-eb-formplugin"));
            }
            QFilter qFilter=new QFilter("id", "=", businessModelId);
            // Loads only the viewentry.dimension field of the business model. When no business
            // model matches the id, the user-defined check is skipped.
            DynamicObject load = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "viewentry.dimension", qFilter.toArray());
            if (load!=null) {
                DynamicObjectCollection objects = (DynamicObjectCollection) load.get("viewentry");
                ApiResult entry =UserDefineDataPower( modelId,  businessModelId,  objects);
                if (entry != null)  {
                    return entry;
                }
            }
        }else {
            power=true;
        }
        return null;
    }
    /**
     * Same gate as checkPowerByBGMD, for EB-based models. It uses business model id 0 and checks
     * every user-defined dimension of the model, since there is no business model to narrow them.
     */
    private ApiResult checkPowerByEB(Long modelId) {
        if(!ControlRecordUtils.isModelPer(modelId)&&!power){
            ApiResult apiResult = dataPower(modelId, 0L);
            if (apiResult != null) {
                return apiResult;
            }
            ApiResult entry = UserDefineDataPower(modelId, 0L);
            if (entry != null)  {
                return entry;
            }
        }else {
            power=true;
        }
        return null;
    }
    /**
     * Only a Boolean true under "checkMember" turns on member checking. Any other value is
     * ignored, but the key is always removed so addQuery never takes it as a dimension.
     */
    private void checkMember(Model model, Map<String, Object> valueMap) {
        boolean checkMember=false;
        Object check = valueMap.get("checkMember");
        if(check!=null){
            if(check instanceof Boolean){
                checkMember = (Boolean) check;
            }
            valueMap.entrySet().removeIf(next -> "checkMember".equals(next.getKey()));
        }
        if(checkMember){
            checkMemberByBcm(model, valueMap);
        }
    }

    /**
     * Prunes and repairs the body before the query is built. Keys that are not in DIMENSIONS, not
     * a dimension of the model, and not "model" or "dataSetNumber" are dropped. Each remaining
     * dimension value is then checked member by member against the model, and unknown member
     * numbers are removed or replaced by the dimension's own number.
     */
    private void checkMemberByBcm(Model model, Map<String, Object> valueMap) {
        valueMap.entrySet().removeIf(next -> {
            if (!DIMENSIONS.contains(next.getKey()) && model.getDimension(next.getKey()) == null && !"model".equals(next.getKey()) && !"dataSetNumber".equals(next.getKey())) {
                return true;
            }
            return false;
        });
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            // The same skip rule as addQuery: besides "model" and "dataSetNumber", an EB-based
            // model skips BudgetPeriod and any other model skips Year and Period. So for an
            // EB-based model a BudgetPeriod key is passed over here and is also left out of the
            // query, while a Year key is checked.
            if ("model".equals(key) || "dataSetNumber".equals(key)||!(model.isModelByEB()?!BudgetPeriod.getNumber().equals(key):(!Year.getNumber().equals(key)&&!Period.getNumber().equals(key)))) {
                continue;
            }
            Dimension dimension = model.getDimension(key);
            // Keys kept only because they are in DIMENSIONS may not exist in this model; their
            // values are left as they are.
            if(dimension==null){
                continue;
            }
            if (entry.getValue() instanceof List) {
                List<String> value = (List<String>) entry.getValue();
                // Removes unknown numbers in place, so the list held in valueMap itself shrinks.
                // Example: ["A","X"] where the dimension has no member X becomes ["A"].
                Iterator<String> iterator = value.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    Member member = dimension.getMember(next);
                    if (member == null) {
                        iterator.remove();
                    }
                }
                // When no number survives, the dimension's own number is put into the list. For a
                // dimension in DIMENSIONS, addQuery then adds it without a filter instead of with
                // an empty one.
                if (value.size() == 0) {
                    value.add(key);
                }
            } else if (entry.getValue() instanceof String) {
                String value = (String) entry.getValue();
                Member member = dimension.getMember(value);
                if (member == null) {
                    // Replaces an unknown single member by the dimension's number, with the same
                    // effect on addQuery as the empty-list case.
                    valueMap.put(key, key);
                }
            }
        }
    }

    private void isPower(Map<String, Object> valueMap) {
        // 请求数据中的power不能跳过维度权限校验，只从查询条件中去掉
        Object bcmPower = valueMap.get("power");
        if (bcmPower != null) {
            valueMap.entrySet().removeIf(next -> "power".equals(next.getKey()));
        }
    }

    /**
     * Variant used for business models. It reloads userDefine for the model, then fails on the
     * first empty read-permission set among user-defined dimensions that appear in the viewentry
     * rows; dimensions not in the viewentry are not checked. It reads number from each row's
     * dimension object, so every row must carry one.
     */
    private ApiResult UserDefineDataPower(Long modelId,long businessModelId,DynamicObjectCollection objects) {
        userDefine= getUserDefine(modelId);
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            for (DynamicObject object : objects) {
                DynamicObject dynamicObject = (DynamicObject) object.get("dimension");
                String number = dynamicObject.getString("number");
                if(entry.getKey().equals(number)) {
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(entry.getKey(), modelId, businessModelId, DataPermTypeEnum.READ, true);
                    if (permMembIds!=null&&permMembIds.size()==0) {
                        return ApiResult.fail(ResManager.loadKDString("查询无 %s维度权限,请检查。", "BudgetMemberBalanceApi_5", "epm-eb-formplugin", entry.getValue()));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Variant for EB-based models. It checks every user-defined dimension with business model id 0
     * and fails on the first empty read-permission set.
     */
    private ApiResult UserDefineDataPower(Long modelId,long businessModelId) {
        userDefine= getUserDefine(modelId);
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(entry.getKey(), modelId, businessModelId, DataPermTypeEnum.READ, true);
            if (permMembIds!=null&&permMembIds.size()==0) {
                return ApiResult.fail(ResManager.loadKDString("查询无 %s维度权限,请检查。", "BudgetMemberBalanceApi_5", "epm-eb-formplugin", entry.getValue()));
            }
        }
        return null;
    }
    /**
     * Loads read permissions for six system dimensions into the instance fields before testing any
     * of them, so the fields are filled even when the request fails. The tests run in a fixed
     * order (entity, account, version, audit trail, change type, data type), and the first empty
     * set decides the failure message.
     */
    private ApiResult dataPower(Long modelId,long businessModelId) {
        entityPermMembId = DimMembPermHelper.getPermMembIds(Entity.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        accountPermMembId = DimMembPermHelper.getPermMembIds(Account.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        versionPermMembId = DimMembPermHelper.getPermMembIds(Version.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        auditTrailPermMembId = DimMembPermHelper.getPermMembIds(SysDimensionEnum.AuditTrail.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        changeTypePermMembId = DimMembPermHelper.getPermMembIds(ChangeType.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);
        dataTypePermMembId = DimMembPermHelper.getPermMembIds(DataType.getNumber(), modelId, businessModelId, DataPermTypeEnum.READ, true);

        if (entityPermMembId!=null&&entityPermMembId.size()==0) {
            return ApiResult.fail(ResManager.loadKDString("查询无组织维度权限,请检查。", "BudgetMemberBalanceApi_6", "epm-eb-formplugin"));
        }
        if (accountPermMembId!=null&&accountPermMembId.size()==0) {
            return ApiResult.fail(ResManager.loadKDString("查询无科目维度权限,请检查。", "BudgetMemberBalanceApi_7", "epm-eb-formplugin"));
        }
        if (versionPermMembId!=null&&versionPermMembId.size()==0) {
            return ApiResult.fail(ResManager.loadKDString("查询无版本维度权限,请检查。", "BudgetMemberBalanceApi_8", "epm-eb-formplugin"));
        }
        if (auditTrailPermMembId!=null&&auditTrailPermMembId.size()==0) {
            return ApiResult.fail(ResManager.loadKDString("查询无线索维度权限,请检查。", "BudgetMemberBalanceApi_9", "epm-eb-formplugin"));
        }
        if (changeTypePermMembId!=null&&changeTypePermMembId.size()==0) {
            return ApiResult.fail(ResManager.loadKDString("查询无变动类型维度权限,请检查。", "BudgetMemberBalanceApi_10", "epm-eb-formplugin"));
        }
        if (dataTypePermMembId!=null&&dataTypePermMembId.size()==0) {
            return ApiResult.fail(ResManager.loadKDString("查询无数据类型维度权限,请检查。", "BudgetMemberBalanceApi_11", "epm-eb-formplugin"));
        }
        return null;
    }

    /**
     * 结果封装
     * @param valueMap
     * @param modelContext
     * @param model
     * @param query
     * @param dataset
     * @return
     */
    private ApiResult getApiResult(Map<String, Object> valueMap, IModelCacheHelper modelContext, Model model, SelectCommandInfo query, Dataset dataset,boolean isByEB,long businessModelId) {
        // Holds the dimension numbers the body already added, so the default, dataset and
        // user-defined steps below add only what is missing.
        Set<String> dimension  = new HashSet<>(16);
        addQuery(valueMap, query, dimension,isByEB);
        // On the EB path the query gets the ten default system dimensions, Process and Scenario,
        // and all user-defined dimensions. aggregate runs last because it reads the finished
        // dimension list and filters. The other path takes its dimensions from the dataset and
        // only reloads userDefine for getDataMap.
        if(isByEB){
            addQueryDim(query,  dimension);
            processAndScenario(query,  dimension);
            userDefine=getUserDefine( modelContext,  query,dimension);
            aggregate(query, modelContext);
        }else {
            addQueryDim(query,  dimension, dataset);
            userDefine = getUserDefine(modelContext.getModelobj().getId());
        }
        log.info("BudgetMemberBalanceApi:query:" + query.getFilter()+"dataSetNumber:" +dataset.getNumber());
        // Rows with no amount are dropped before mapping; filterResultNullData also caps the
        // number of rows.
        List<MembersKey> membersKeys = filterResultNullData(ShrekOlapServiceHelper.queryData(model, dataset, query));
        List<Map<String, Object>> dataMap = getDataMap(modelContext, membersKeys,isByEB,businessModelId,query);
        return ApiResult.success(dataMap);
    }

    /**
     * Loads the model's user-defined dimensions and appends to the query each one the body did not
     * already add. It returns the map so the caller can store it in userDefine.
     */
    private Map<String,String> getUserDefine(IModelCacheHelper modelContext, SelectCommandInfo query,Set<String> dimension){
        Map<String, String> byModel = getUserDefine(modelContext.getModelobj().getId());
        if(byModel.size()>0){
            for (Map.Entry<String, String> stringStringEntry : byModel.entrySet()) {
                if(!dimension.contains(stringStringEntry.getKey())){
                    query.addDims(new String[]{stringStringEntry.getKey()});
                }
            }
        }
        return byModel;
    }
    private Map<String,String> getUserDefine(Long modelId){
        return DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, true);
    }

    /**
     * Builds one AggregateExpr covering every query dimension and runs it through a ScriptCommand
     * on the model's cube before the data is read. Each dimension uses the query's filter values
     * when present; otherwise it uses a fixed member set per system dimension. For Entity,
     * Account, Year, Period and any dimension not listed, the fallback is the dimension's own
     * number. Version always gets "ACTUAL" added, with or without filter values.
     */
    private void aggregate(SelectCommandInfo query,IModelCacheHelper modelContext){
        AggregateExpr expr=new AggregateExpr();
        List<String> dimensions = query.getDimensions();
        List<DimensionFilterItem> filter = query.getFilter();
        Map<String, Set<String>> members=new HashMap<>(16);
        Set<String> set=null;
        // Copies each filter's values into a new set, so adding "ACTUAL" below changes only this
        // copy and not the query's filter. If two filters share a name, the later one replaces the
        // earlier.
        for (DimensionFilterItem dim : filter) {
            set=new HashSet<>(16);
            set.addAll(dim.getValues());
            members.put(dim.getName(),set);
        }

        for (String dimension : dimensions) {
            if(Entity.getNumber().equals(dimension)||Account.getNumber().equals(dimension)||Year.getNumber().equals(dimension)||Period.getNumber().equals(dimension)){
                setExpr(expr, members, dimension);
            } else if(SysDimensionEnum.Version.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    // Example: a Version filter of ["V1"] aggregates over "V1" and "ACTUAL"; with
                    // no Version filter it aggregates over "VNone" and "ACTUAL".
                    entry.add("ACTUAL");
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(1);
                    set.add("VNone");
                    set.add("ACTUAL");
                    expr.addMembers(dimension, set);
                }
            }else if(SysDimensionEnum.Currency.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(1);
                    set.add("CNone");
                    expr.addMembers(dimension, set);
                }
            } else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(1);
                    set.add("ICNone");
                    expr.addMembers(dimension, set);
                }
            } else if(SysDimensionEnum.Scenario.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(1);
                    set.add("NoScenario");
                    expr.addMembers(dimension, set);
                }
            } else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(5);
                    set.add("CurrentPeriod");
                    set.add("ActualChanges");
                    set.add("EBChanges");
                    set.add("Execute");
                    set.add("Occupation");
                    expr.addMembers(dimension, set);
                }
            }else if(SysDimensionEnum.Process.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(1);
                    set.add("IRpt");
                    expr.addMembers(dimension, set);
                }
            }else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(1);
                    set.add("ATTotal");
                    set.add("BudgetOccupation");
                    expr.addMembers(dimension, set);
                }
            }else if(SysDimensionEnum.DataType.getNumber().equals(dimension)){
                Set<String> entry= members.get(dimension);
                if(entry!=null&&entry.size()>0){
                    expr.addMembers(dimension, entry);
                }else {
                    set=new HashSet<>(2);
                    set.add("Budget");
                    set.add("Actual");
                    expr.addMembers(dimension, set);
                }
            } else{
                setExpr(expr, members, dimension);
            }
        }
        List<IExpress> expresses=new ArrayList<>();
        expresses.add(expr);
        ScriptCommand command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(modelContext.getModelobj().getCubeNumber()));
        command.execute(modelContext.getModelobj().getId(), expresses);
    }

    /**
     * Uses the query's filter values for the dimension. When there is no filter or it is empty, it
     * uses a one-element set holding the dimension's own number.
     */
    private void setExpr(AggregateExpr expr, Map<String, Set<String>> members, String dimension) {
        Set<String> entry;
        Set<String> set;
        entry = members.get(dimension);
        if(entry!=null&&entry.size()>0){
            expr.addMembers(dimension, entry);
        }else {
            set=new HashSet<>(1);
            set.add(dimension);
            expr.addMembers(dimension, set);
        }
    }

    /**
     * 系统默认维度
     * @param query
     * @param dimension
     */
    private void addQueryDim(SelectCommandInfo query, Set<String> dimension) {
        // Adds each of the ten system dimensions of the EB path that the body did not name, so
        // none of them is added twice.
        if(!dimension.contains(Entity.getNumber())){
            query.addDims(new String[]{Entity.getNumber()});
        }
        if(!dimension.contains(Account.getNumber())){
            query.addDims(new String[]{Account.getNumber()});
        }
        if(!dimension.contains(Year.getNumber())){
            query.addDims(new String[]{Year.getNumber()});
        }
        if(!dimension.contains(Period.getNumber())){
            query.addDims(new String[]{Period.getNumber()});
        }
        if(!dimension.contains(Version.getNumber())){
            query.addDims(new String[]{Version.getNumber()});
        }
        if(!dimension.contains(Currency.getNumber())){
            query.addDims(new String[]{Currency.getNumber()});
        }
        if(!dimension.contains(SysDimensionEnum.AuditTrail.getNumber())){
            query.addDims(new String[]{AuditTrail.getNumber()});
        }
        if(!dimension.contains(ChangeType.getNumber())){
            query.addDims(new String[]{ChangeType.getNumber()});
        }
        if(!dimension.contains(InternalCompany.getNumber())){
            query.addDims(new String[]{InternalCompany.getNumber()});
        }
        if(!dimension.contains(DataType.getNumber())){
            query.addDims(new String[]{DataType.getNumber()});
        }
    }

    /**
     * Process and Scenario are queried on the EB path, but getDataMap maps neither of them to a
     * Member unless they are among the user-defined dimensions. This is why its EB row check
     * expects two entries fewer than the dimension count plus amount.
     */
    private void processAndScenario(SelectCommandInfo query, Set<String> dimension) {
        if(!dimension.contains(Process.getNumber())){
            query.addDims(new String[]{Process.getNumber()});
        }
        if(!dimension.contains(Scenario.getNumber())){
            query.addDims(new String[]{Scenario.getNumber()});
        }
    }

    /**
     * 数据集维度
     * @param query
     * @param dimension
     */
    private void addQueryDim(SelectCommandInfo query, Set<String> dimension, Dataset dataset) {
        // Adds every dataset dimension not already named by the body. On this path no Process,
        // Scenario or user-defined dimensions are added beyond what the dataset holds.
        List<Dimension> dimensions = dataset.getDimensions();
        for (Dimension dim : dimensions) {
            String number = dim.getNumber();
            if(!dimension.contains(number)){
                query.addDims(new String[]{number});
            }

        }
    }


    /**
     * 查询条件封装
     * @param valueMap
     * @param query
     * @param dimension
     * @param isModelByEB
     */
    private void addQuery(Map<String, Object> valueMap, SelectCommandInfo query, Set<String> dimension, boolean isModelByEB) {
        // Each key that survives the skip rule (shared with checkMemberByBcm) becomes a query
        // dimension in the map's iteration order. Body dimensions therefore come first in
        // query.getDimensions and in each result row.
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            if("model".equals(key)||"dataSetNumber".equals(key)||!(isModelByEB?!BudgetPeriod.getNumber().equals(key):(!Year.getNumber().equals(key)&&!Period.getNumber().equals(key)))){
                continue;
            }
            dimension.add(key);
            query.addDims(new String[]{key});
            if(entry.getValue() instanceof List){
                List<String> value = (List<String>) entry.getValue();
                // A list gets a filter only if none of its values is a DIMENSIONS number. A single
                // such value drops the filter for the whole list, so the dimension is read
                // unfiltered. An empty list passes isDimensionByEnum and adds a filter with no
                // values.
                if(isDimensionByEnum(value)){
                    query.addFilter(key, value.toArray(new String[0]));
                }
            }else if(entry.getValue() instanceof String){
                String value = (String) entry.getValue();
                // Example: {"k": "m1"} filters dimension k to m1, while a value equal to a
                // DIMENSIONS number adds k with no filter. Values that are neither List nor String
                // add the dimension without a filter.
                if(!DIMENSIONS.contains(value)){
                    query.addFilter(key, new String[]{value});
                }
            }
        }
    }



    /**
     * 组装返回数据,按维度成员权限过滤
     */
    private List<Map<String, Object>> getDataMap(IModelCacheHelper modelContext, List<MembersKey> membersKeys,boolean isModelByEB,long businessModelId,SelectCommandInfo query) {
        // Turns each cube row into a map of "amount" plus one Member per dimension, keyed by
        // dimension number. A member that is unknown or not permitted leaves its key out. The size
        // check at the end then drops any row that is short.
        List<Map<String,Object>> dataList =new ArrayList<>(16);
       Map<String,Member> dimYear=null,dimPeriod=null,dimBudgetPeriod=null,dimMetric=null;
        Map<String,Set<Long>> permMembIds= Maps.newHashMapWithExpectedSize(32);
        Map<String, Member> dimEntity = modelContext.getDimension(SysDimensionEnum.Entity.getNumber()).getAllMemberMap();
        Map<String, Member> dimAccount = modelContext.getDimension(SysDimensionEnum.Account.getNumber()).getAllMemberMap();
        // Only the period dimensions of the current path are loaded. The other pair stays null and
        // is tested for null before use below.
        if(isModelByEB){
            dimYear = modelContext.getDimension(SysDimensionEnum.Year.getNumber()).getAllMemberMap();
            dimPeriod = modelContext.getDimension(SysDimensionEnum.Period.getNumber()).getAllMemberMap();
        }else {
            dimBudgetPeriod= modelContext.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberMap();
            dimMetric= modelContext.getDimension(SysDimensionEnum.Metric.getNumber()).getAllMemberMap();
        }
        Map<String, Member> dimVersion = modelContext.getDimension(SysDimensionEnum.Version.getNumber()).getAllMemberMap();
        Map<String, Member> dimCurrency = modelContext.getDimension(SysDimensionEnum.Currency.getNumber()).getAllMemberMap();
        Map<String, Member> dimAuditTrail = modelContext.getDimension(SysDimensionEnum.AuditTrail.getNumber()).getAllMemberMap();
        Map<String, Member> dimInternalCompany = modelContext.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getAllMemberMap();
        Map<String, Member> dimDataType = modelContext.getDimension(SysDimensionEnum.DataType.getNumber()).getAllMemberMap();
        Map<String, Member> dimChangeType = modelContext.getDimension(SysDimensionEnum.ChangeType.getNumber()).getAllMemberMap();
        Map<String,Map<String,Member>> projectMap= new HashMap<>(16);

        // For each user-defined dimension, keeps its member map and, unless power is set, its
        // read-permission set. The set is scoped to business model 0 on the EB path and to
        // businessModelId otherwise. A null set stored here admits every member.
        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            Dimension dimension = modelContext.getDimension(entry.getKey());
            if(dimension!=null){
                projectMap.put(entry.getKey(),dimension.getAllMemberMap());
            }
            if(!power){
                Set<Long> permMemberIds ;
                if(isModelByEB){
                    permMemberIds= DimMembPermHelper.getPermMembIds(entry.getKey(), modelContext.getModelobj().getId(), 0L, DataPermTypeEnum.READ, true);
                }else {
                    permMemberIds= DimMembPermHelper.getPermMembIds(entry.getKey(), modelContext.getModelobj().getId(), businessModelId, DataPermTypeEnum.READ, true);
                }
                permMembIds.put(entry.getKey(),permMemberIds);
            }
        }
        // keys[0] is the amount and keys[i] belongs to dimensions.get(i - 1). Example: with
        // dimensions [Entity, Account], keys [100.0, "E1", "A1"] give amount 100.0 and the members
        // E1 and A1.
        List<String> dimensions = query.getDimensions();
        for (MembersKey membersKey : membersKeys) {
            Map<String, Object> objectMap =new HashMap<>(16);
            Object[] keys = membersKey.getKeys();
            for (int i = 0, length = keys.length; i < length; i++) {
                if(i==0){
                    objectMap.put("amount", keys[0]);
                }else {
                    // Non-string keys are not mapped, which leaves the row short and drops it.
                    if(keys[i] instanceof String) {
                        String key=(String)keys[i];
                        String member = dimensions.get(i-1);
                        if (SysDimensionEnum.Entity.getNumber().equals(member)&& dimEntity.get(key)!=null) {
                            powerDataMap(dimEntity, objectMap, key, SysDimensionEnum.Entity, this.entityPermMembId);
                        }else if (SysDimensionEnum.Account.getNumber().equals(member)&& dimAccount.get(key)!=null) {
                            powerDataMap(dimAccount, objectMap, key, SysDimensionEnum.Account, this.accountPermMembId);
                        }else if (SysDimensionEnum.DataType.getNumber().equals(member)&& dimDataType.get(key)!=null) {
                            powerDataMap(dimDataType, objectMap, key, SysDimensionEnum.DataType, this.dataTypePermMembId);
                        }else if (SysDimensionEnum.ChangeType.getNumber().equals(member)&& dimChangeType.get(key)!=null) {
                            powerDataMap(dimChangeType, objectMap, key, SysDimensionEnum.ChangeType, this.changeTypePermMembId);
                        }else if (SysDimensionEnum.Version.getNumber().equals(member)&& dimVersion.get(key)!=null) {
                            powerDataMap(dimVersion, objectMap, key, SysDimensionEnum.Version, this.versionPermMembId);
                        }else if (SysDimensionEnum.Currency.getNumber().equals(member)&& dimCurrency.get(key)!=null) {
                            // Currency and InternalCompany members are added without a permission
                            // check.
                            objectMap.put(SysDimensionEnum.Currency.getNumber(), dimCurrency.get(key));
                        }else if (SysDimensionEnum.AuditTrail.getNumber().equals(member)&& dimAuditTrail.get(key)!=null) {
                            powerDataMap(dimAuditTrail, objectMap, key, SysDimensionEnum.AuditTrail, this.auditTrailPermMembId);
                        }else if (SysDimensionEnum.InternalCompany.getNumber().equals(member)&& dimInternalCompany.get(key)!=null) {
                            objectMap.put(SysDimensionEnum.InternalCompany.getNumber(), dimInternalCompany.get(key));
                        }else {
                            if(isModelByEB){
                                if (SysDimensionEnum.Period.getNumber().equals(member)&& dimPeriod!=null &&dimPeriod.get(key)!=null) {
                                    objectMap.put(SysDimensionEnum.Period.getNumber(), dimPeriod.get(key));
                                } else if (SysDimensionEnum.Year.getNumber().equals(member)&& dimYear!=null &&dimYear.get(key)!=null) {
                                    objectMap.put(SysDimensionEnum.Year.getNumber(), dimYear.get(key));
                                } else {
                                    // Any other dimension, including Process and Scenario, is
                                    // treated as user-defined. If it is not one, or the member is
                                    // not permitted, no entry is added.
                                    powerDataMapByUser(permMembIds, projectMap, objectMap, key,member );
                                }
                            }else {
                                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(member)&& dimBudgetPeriod !=null &&dimBudgetPeriod.get(key)!=null) {
                                    objectMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), dimBudgetPeriod.get(key));
                                } else if (SysDimensionEnum.Metric.getNumber().equals(member)&& dimMetric!=null &&dimMetric.get(key)!=null) {
                                    powerDataMap(dimMetric, objectMap, key, SysDimensionEnum.Metric, this.metricPermMembId);
                                } else {
                                    powerDataMapByUser(permMembIds, projectMap, objectMap, key,member );
                                }
                            }
                        }
                    }
                }
            }
            // On the EB path the expected size is amount plus every dimension except Process and
            // Scenario. Example: 12 query dimensions need 11 entries, amount and 10 members. On
            // the other path every dimension must resolve, so 12 dimensions need 13 entries.
            if(isModelByEB){
                if(objectMap.size()==query.getDimensions().size()-1){
                    dataList.add(objectMap);
                }
            }else {
                if(objectMap.size()==query.getDimensions().size()+1){
                    dataList.add(objectMap);
                }
            }
        }
        return dataList;
    }

    /**
     *
     * @param permMemIdMap 权限
     * @param projectMap userdefine 结果集
     * @param objectMap
     * @param memberKey
     * @param key
     */
    private void powerDataMapByUser(Map<String, Set<Long>> permMemIdMap, Map<String, Map<String, Member>> projectMap, Map<String, Object> objectMap, String memberKey,String key) {
        // Puts the member for a user-defined dimension; memberKey is the member number and key is
        // the dimension number, as getDataMap passes them. When power is set the member is added
        // outright. Otherwise a missing permission set admits it, and a present set must contain
        // the member's id.
        Set<Long> permMembIds;
        for (Map.Entry<String, Map<String, Member>> entry : projectMap.entrySet()) {
            Map<String, Member> entryValue = entry.getValue();

            if(entry.getKey().equals(key)&&entryValue.get(memberKey)!=null){
                Member member = entryValue.get(memberKey);
                if(power){
                    if(member!=null){
                        objectMap.put(entry.getKey(), member);
                    }
                    continue;
                }
                permMembIds = permMemIdMap.get(entry.getKey());
                if(permMembIds!=null&&!permMembIds.contains(member.getId())){
                    continue;
                }
                objectMap.put(entry.getKey(), member);
            }
        }
    }

    /**
     * Adds the member under the system dimension's number. With power set, any found member is
     * added. Otherwise a null permission set admits it and a non-null set must contain its id.
     * Callers pass only keys already found in the map, so member is non-null here.
     */
    private void powerDataMap(Map<String, Member> dimEntity, Map<String, Object> objectMap, String key, SysDimensionEnum entity, Set<Long> entityPermMembId) {
        Member member = dimEntity.get(key);
        if(power){
            if(member!=null){
                objectMap.put(entity.getNumber(), member);
            }
            return;
        }
        if (entityPermMembId == null || entityPermMembId.contains(member.getId())) {
            objectMap.put(entity.getNumber(), member);
        }
    }

    /**
     * 过滤金额为空的结果
     * @param olapDataList
     * @return
     */
    private List<MembersKey> filterResultNullData(List<MembersKey> olapDataList) {
        // A null result from the cube read yields an empty list.
        if (olapDataList == null) return new ArrayList<>();
        int count = 0;
        List<MembersKey> olapDataListFilter = new ArrayList<>();
        for (MembersKey membersKey : olapDataList) {
            Object[] keys = membersKey.getKeys();
            // The cap is checked before adding, so at most 100001 rows with an amount are kept.
            // After the 100001st add, count is 100001 and the next row ends the loop.
            if (count > 100000) break;
            // A row whose key array is null, or whose first key (the amount) is null, is skipped
            // and not counted.
            if (keys != null && keys[0] != null) {
                olapDataListFilter.add(membersKey);
                count ++;
            }
        }
        return olapDataListFilter;
    }

    /**
     * True when no value is a DIMENSIONS number, including for an empty list. addQuery adds a list
     * filter only when this is true.
     */
    private boolean isDimensionByEnum(List<String> value){
        for (String dim : value) {
            if(DIMENSIONS.contains(dim)){
                return false;
            }
        }
        return true;
    }

}
