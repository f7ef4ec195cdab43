/*
 * Serves two queries against a budget model's multidimensional data. queryOlapData requires the
 * filters to cover every dimension of the model, builds a SelectCommandInfo from the requested
 * dimensions, the filters and the money measure, and returns the cube result as JSON.
 * queryTotalBalances takes rows that map dimension numbers to member numbers and checks each
 * member against its dimension. It fills in fixed members, and for a quarter or half-year row it
 * adds a copy for each earlier period of that year, each tied to a control setting type. Each row
 * goes to BgControlCallerImpl.queryBalance on its own, and the returned balances are matched back
 * to the input rows, so a quarter or half-year row yields a running total. The input rows are
 * changed in place and later used as HashMap keys, so they must be complete before
 * dealSettingTypeAndDimList runs.
 */
package kd.epm.eb.service.olap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;

public class OlapDataQueryServiceImpl implements OlapDataQueryService {

    /**
     * Column list used by both the epm_dimension and the bcm_dimension queries;
     * queryAllUserDefineDimensionNumber reads only number from it.
     */
    public  static final String FIELDS ="id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel";

    private static final Log logger = LogFactory.getLog(OlapDataQueryServiceImpl.class);


    /**
     * 获取多维数据库数据
     *
     * @param modelId   模型id
     * @param dimension 需要取数的维度
     * @param filterMap 过滤条件 key=dim number,value=维度成员number
     *
     * @return Json格式数据
     */
    @Override
    public String queryOlapData(Long modelId, List<String> dimension, Map<String, List<String>> filterMap) {
        try {
            DynamicObject model = ModelUtils.getModel(modelId);
            List<Dimension> dimensionByModel = getDimensionByModel(modelId);
            // Every dimension of the model must be a key of filterMap, otherwise this throws
            // before any command is built.
            checkFilterDimension(filterMap, dimensionByModel);
            SelectCommandInfo commadInfo = new SelectCommandInfo();
            this.setDimensionToComm(dimension, commadInfo);
            this.setFilterToComn(filterMap, commadInfo);
            commadInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // The cube is addressed by the model's number rather than by its id.
            Map<String, Object> olapData = EbOlapServiceHelper.queryData(commadInfo, model.getString("number"));
            return JSONUtils.toString(olapData);
        } catch (Exception e) {
            // Any failure, the dimension check included, reaches the caller as a KDBizException
            // carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String queryTotalBalances(Long modelId, Long busModelId, List<Map<String, String>> dimlist) {
        try {
            logger.info(dimlist.toString());
            BizModel model = ModelUtils.getBizModel(modelId);
            List<Dimension> dimensionByModel = getDimensionByModel(modelId);
            Map<String, List<String>> allDimensionMem = getAllDimensionMem(dimensionByModel);
            // Members are checked on the rows as the caller sent them; the fixed members added
            // next are not checked.
            creatDimListAndCheckDimension(dimlist, allDimensionMem);
            addDimAndMem(dimlist, model.isEBByModel());
            logger.info("queryTotalBalances.addDimAndMem: " + dimlist.toString());
            /**
             * 转换期间为季度之后 使用转换后的期间进行取数
             */
            Map<Map<String, String>, Collection<String>> collectionMapMap = dealSettingTypeAndDimList(dimlist, model);
            // A null result means that a non-EB row had no budget period, and queryData then
            // returns an empty list.
            if(collectionMapMap != null){
                logger.info("queryTotalBalances.dealSettingTypeAndDimList: " + JSONUtils.toString(collectionMapMap));
            }
            Collection<IBudgetBalance> iBudgetBalances = queryData(collectionMapMap, modelId, busModelId);
            // EB and non-EB models keep the period in different keys, so the model type decides
            // which key dealbalances reads.
            Map<String, BigDecimal> dealbalances = dealbalances(iBudgetBalances, dimlist, model.isEBByModel());
            return JSONUtils.toString(dealbalances);
        } catch (Exception ex) {
            logger.info(ex.toString());
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Builds a map from each matched balance's member key to an amount: the plain balance for
     * month and other periods, or a running sum for quarter and half-year periods. balances and
     * key are reset for each input row.
     */
    private Map<String, BigDecimal> dealbalances(Collection<IBudgetBalance> iBudgetBalances,  List<Map<String, String>> dimlist, Boolean isFromEb) {

        Map<String, BigDecimal> balance = new HashMap<>(16);
        //增加key，需要把原来的key带上
        for (Map<String, String> mapDim : dimlist){
            BigDecimal balances = BigDecimal.ZERO;
            String period = null;
            //1、获取期间
            if(isFromEb){
                period = mapDim.get("Period");
            } else{
                period = mapDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
            }
            String key = "";
            // mon is the final digit of the period, e.g. 3 for Q_Q3; only a single trailing digit
            // is read.
            int mon = Integer.parseInt(period.substring(period.length()-1));
            // 预算期间编码去掉年度前缀，仅非EB模型使用
            String period_new = isFromEb ? period : period.substring(7);
            for (IBudgetBalance iBudgetBalance:iBudgetBalances){
                //只取本行的余额（季、半年时含同年此前的季、半年）
                Map<String, String> members = new HashMap<>(((ControlParam) iBudgetBalance).getMembers());
                // Setting the balance's period to the row's period makes the equality test ignore
                // the period, and put hands back the balance's real period for the prefix test.
                String balancePeriod = members.put(isFromEb ? "Period" : SysDimensionEnum.BudgetPeriod.getNumber(), period);
                // Example: for a row with Period Q_Q3, balances at Q_Q1, Q_Q2 and Q_Q3 pass
                // because all share the prefix "Q_Q" and the other members are equal; a balance
                // whose other members differ is skipped.
                if (!members.equals(mapDim) || !balancePeriod.regionMatches(0, period, 0, period.length() - 1)) {
                    continue;
                }
                //2、 过滤出相同季的期间 然后加和
                if( (!period.startsWith("Q_Q") && !period.startsWith("HF_")) && (isFromEb || (!period_new.startsWith("Q") && !period_new.startsWith("HF"))) ){
                    //非季度没有特殊处理
                    key = ((ControlParam)iBudgetBalance).getMemberKeyByBudget(true);
                    balance.put(key, iBudgetBalance.getBalance());
                }else{
                    // Trace with mon 3: Q_Q1 and Q_Q2 are added because their digits are below 3,
                    // and Q_Q3 adds its own balance and sets the key; a balance whose digit is
                    // above 3 adds nothing.
                    String period_m = iBudgetBalance.getPeriod(false).getNumber();
                    int mon_new = Integer.parseInt(period_m.substring(period_m.length()-1));
                    if(!iBudgetBalance.getPeriod(false).getNumber().equals(period) && mon_new<mon){
                        balances = balances.add(iBudgetBalance.getBalance());
                    }
                    if(iBudgetBalance.getPeriod(false).getNumber().equals(period)){
                        balances = balances.add(iBudgetBalance.getBalance());
                        key = ((ControlParam)iBudgetBalance).getMemberKeyByBudget(true);
                    }
                    // The total is stored again under the same key after every match. Sums
                    // gathered while key is still empty stay in balances, so the final stored
                    // value holds every earlier period no matter the order in which the balances
                    // arrive.
                    if(!key.isEmpty()){
                        //3、新增key
                        balance.put(key, balances);
                    }
                }
            }
        }
        return balance;
    }

    /**
     * 因为不能完全匹配所以先替换系统维度的“none”为用户自定义第一个名称
     * @param dimlist 入参
     * @param dimensionByModel 系统维度
     * @param modelId 模型
     */
    private void changeSysDimension(List<Map<String, String>> dimlist, List<Dimension> dimensionByModel, Long modelId) {
        // Only dimensions that are user-defined in bcm_dimension and absent from a row get a
        // filler, made of the dimension's short number followed by "None"; members already present
        // are left as they are.
        List<String> list = queryAllUserDefineDimensionNumber(modelId);
        for (Map<String, String> map : dimlist){
            for (Dimension mapEntry :dimensionByModel){
                String dimNumber = mapEntry.getNumber();
                String value = map.get(dimNumber);
                if (value == null && list.contains(dimNumber)){
                    map.put(dimNumber, mapEntry.getShortNumber() + "None");
                }
            }
        }

    }


    private Collection<IBudgetBalance> queryData(Map<Map<String, String>, Collection<String>> collectionMapMap,
                                                 Long modelId, Long busModelId) {
        // A null map or a null model id gives an empty list, so dealbalances then returns an empty
        // map.
        if(collectionMapMap != null && modelId != null){
            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            List<Map<String, String>> dimlist = new ArrayList<>(16);
            Collection<IBudgetBalance> iBudgetBalances = new ArrayList<>(16);
            for (Map.Entry<Map<String, String>, Collection<String>> mapEntry : collectionMapMap.entrySet()) {
                //因为queryBalance按照dimlist循环查询缓存的，之前的往里面添加未添加清空，然后形成多个dim都相同
                dimlist.clear();
                dimlist.add(mapEntry.getKey());
                try {
                    // Each call carries exactly one row together with that row's setting-type
                    // collection.
                    iBudgetBalances.addAll(bgControlCaller.queryBalance(modelId, dimlist, mapEntry.getValue(), true, busModelId));
                } catch (Exception e) {
                    // A failed call stops the whole query; balances already collected are not
                    // returned.
                    throw new KDBizException(e.getMessage());
                }
            }
            return iBudgetBalances;
        }
        return Collections.emptyList();
    }

    private void addDimAndMem(List<Map<String, String>> dimlist, Boolean isFromEb) {
        // 补充维度成员
        for (Map<String, String> map : dimlist) {
            // Overwrites any AuditTrail member the caller supplied; the maps are changed in place,
            // so the caller's list sees the added members.
            map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            if(isFromEb){
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
        }
    }

    private void creatDimListAndCheckDimension(List<Map<String, String>> dimlist, Map<String, List<String>> allDimensionMem) {
        // 判断维度成员是否存在
        for (Map<String, String> map : dimlist) {
            for (Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()) {
                String value = map.get(mapEntry.getKey());
                // Only dimensions present in a row are checked, so a row may leave dimensions out;
                // row keys that match no model dimension are never looked at.
                if(value != null && !mapEntry.getValue().contains(value)){
                    throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2","OlapDataQueryServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                }
            }
        }
    }

    private Map<String, List<String>> getAllDimensionMem(List<Dimension> dimensionByModel) {
        Map<String, List<String>> dimAndMemMap = new HashMap<>(dimensionByModel.size());
        for (Dimension dimension : dimensionByModel) {
            // One query per dimension, against that dimension's own member entity and filtered by
            // dimension id; only member numbers are kept.
            DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(),"id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
            List<String> list = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dimensions){
                list.add(dynamicObject.getString("number"));
            }
            dimAndMemMap.put(dimension.getNumber(), list);
        }
        return dimAndMemMap;
    }

    private void setFilterToComn(Map<String, List<String>> filterMap, SelectCommandInfo commadInfo) {
        for (Map.Entry<String, List<String>> mapEntry : filterMap.entrySet()) {
            // Each entry becomes one filter: the dimension number with all of its member numbers.
            commadInfo.addFilter(mapEntry.getKey(), mapEntry.getValue().toArray(new String[1]));
        }
    }

    private void setDimensionToComm(List<String> dimension, SelectCommandInfo commadInfo) {
        for (String value : dimension) {
            // Dimensions are added one at a time, in the order of the list.
            commadInfo.addDims(new String[]{value});
        }
    }

    private void checkFilterDimension(Map<String, List<String>> filterMap, List<Dimension> dimensionByModel) {
        Set<String> filterDimension = filterMap.keySet();
        for (Dimension dimension : dimensionByModel) {
            String number = dimension.getNumber();
            // Extra filter keys that belong to no model dimension pass; only a missing model
            // dimension fails.
            if (!filterDimension.contains(number)){
                throw new KDBizException(ResManager.loadResFormat("传入的过滤维度中缺少维度(%1)","OlapDataQueryServiceImpl_2", "epm-eb-mservice", number));
            }
        }
    }

    public List<Dimension> getDimensionByModel(Long modelId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        if (modelId == null) {
            // A null model id returns an empty list without querying.
            return dimensions;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // Results are sorted by dseq, so dimensions come back in their configured sequence.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", OlapDataQueryServiceImpl.FIELDS, builder.toArrays(), "dseq");
        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            // The loaded Dimension gets the requested model id explicitly.
            dimension.setModelId(modelId);
            dimensions.add(dimension);

        });
        return dimensions;
    }

    /**
     * 处理期间为季或半年期间情况
     * @param dimlist
     * @param model
     * @return
     */
    private Map<Map<String, String>, Collection<String>> dealSettingTypeAndDimList(List<Map<String, String>> dimlist, BizModel model) {

        Map<Map<String, String>, Collection<String>> map = new HashMap<>();
        for(Map<String, String> mapDim : dimlist) {
            Collection<String> type = new ArrayList<>();

            if(!model.isEBByModel()) {
                String budgetPeriod = mapDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
                // An empty budget period on any non-EB row makes the whole method return null,
                // dropping rows already mapped.
                if (StringUtils.isEmpty(budgetPeriod))
                    return null;
                // The second dot-separated segment, e.g. Q3 from a period ending in ".Q3", decides
                // the setting type; the full value stays in the row.
                String[] budgetPeriodArr = budgetPeriod.split("\\.");
                budgetPeriod = budgetPeriodArr[1];
                if (budgetPeriod.startsWith("Q")) {
                    type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                    map.put(mapDim, type);
                    dealQAndHFPeriod(budgetPeriod, mapDim, map, type);
                } else if (budgetPeriod.startsWith("HF")) {
                    type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                    map.put(mapDim, type);
                    dealQAndHFPeriod(budgetPeriod, mapDim, map, type);
                }else if (budgetPeriod.startsWith("M")){
                    type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
                    map.put(mapDim, type);
                }
            }else{
                // EB rows read Period directly and recognise the prefixes Q_Q, HF_ and M_.
                String period = mapDim.get("Period");
                if (period.startsWith("Q_Q")) {
                    type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                    map.put(mapDim, type);
                    dealQAndHFPeriod(period, mapDim, map, type);
                } else if (period.startsWith("HF_")) {
                    type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                    map.put(mapDim, type);
                    dealQAndHFPeriod(period, mapDim, map, type);
                }else if (period.startsWith("M_")){
                    type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
                    map.put(mapDim, type);
                }
            }
        }
        return map;
    }

    /**
     * 根据季和半年循环查出小于所确定的数据
     * @param period
     * @param mapDim
     * @param map
     * @param type
     */
    private void dealQAndHFPeriod(String period, Map<String, String> mapDim,
                                  Map<Map<String, String>, Collection<String>> map, Collection<String> type) {
        // Counts down from the period's last digit, e.g. Q3 gives copies for periods 2 and 1 and
        // period 1 gives none, so every earlier period of the same year is queried as well.
        for (int q = Integer.parseInt(period.substring(period.length()-1)); q > 1; q--) {
            Map<String, String> mapDim_new = new HashMap<>(mapDim.size());
            mapDim_new.putAll(mapDim);
            String budgetPeriod = mapDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // For a non-EB row, the last character of the full budget period is replaced, e.g. a
            // value ending in ".Q3" becomes one ending in ".Q2".
            if(budgetPeriod != null && budgetPeriod.endsWith("." + period)){
                mapDim_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod.substring(0, budgetPeriod.length()-1) + (q-1));
            }else if(period.startsWith("Q_Q")){
                // For an EB row, Period is rewritten as the same prefix followed by the earlier
                // number.
                mapDim_new.put("Period", "Q_Q" + (q-1));
            }else{
                mapDim_new.put("Period", "HF_HF" + (q-1));
            }
            // Every copy shares the original row's type collection, so all of them are queried
            // with the same setting type.
            map.put(mapDim_new, type);
        }
    }

    public List<String>  queryAllUserDefineDimensionNumber(Long modelId) {
        List<String> dimensions = new ArrayList<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        // issysdimension = 0 keeps only non-system dimensions of the model; the numbers come back
        // in dseq order.
        QFilter qfIsSys = new QFilter("issysdimension", "=",0);
        builder.add(qfModel);
        builder.add(qfIsSys);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", OlapDataQueryServiceImpl.FIELDS, builder.toArrays(), "dseq");
        dims.forEach(dim -> dimensions.add(dim.getString("number")));
        return dimensions;
    }
}
