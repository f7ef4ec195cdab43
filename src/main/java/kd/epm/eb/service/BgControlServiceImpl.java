/*
 * Provides the budget control service: most methods create a new BgControlCallerImpl and hand it
 * the request, return, close, reopen, release or over-budget check, while the rest read control
 * flags or query balances. Balance queries turn each IBudgetBalance into a map and serialize the
 * list with JSONUtils, rethrowing IOException as KDBizException. The member-combination queries
 * first load every dimension of the model with its member numbers. They then fill default
 * AuditTrail, InternalCompany and Scenario members into each caller map and reject unknown
 * members. Only after that do they build a ControlParameter around a CalcMemberParameter and run
 * QueryBalanceImpl. The class has no fields, so calls share no state.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OpBizRuleUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Stateless; every caller, parameter and query object is created inside the method that uses it
 * and is dropped when that method returns.
 */
public class BgControlServiceImpl implements BgControlService {

    /**
     * 通过业务对象发起预算控制请求
     *
     * @param entityNumber
     * @param bizId
     * @param operationKey
     * @return
     */
    @Override
    public Object requestBudget(String entityNumber, String bizId, String operationKey) {

        // The caller's result is returned untouched; callers get whatever object
        // BgControlCallerImpl.requestBudget produces, typed only as Object.
        IBgControlCaller call = new BgControlCallerImpl();

        return call.requestBudget(entityNumber, bizId, operationKey);
    }

    /**
     * 通过业务对象发起预算控制请求
     *
     * @param entityNumber
     * @param bizId
     * @param operationKey
     * @return 控制结果的number和alias组成的json
     */
    @Override
    public Object requestBudget(String entityNumber, String bizId, String operationKey, boolean isToJson) {

        IBgControlCaller call = new BgControlCallerImpl();
        // Same request as the three-argument overload; only the result's enum is kept, so the
        // causes and any messages are dropped from what is returned.
        IControlResult iControlResult = call.requestBudget(entityNumber, bizId, operationKey);

        // The map holds exactly two keys, "number" and "alias", both taken from the result enum of
        // getResult().
        Map<String, Object> map = new HashMap<>();
        map.put("number", iControlResult.getResult().getNumber());
        map.put("alias", iControlResult.getResult().getAlias());

        String json = null;
        try {
            // JSONUtils.toString declares IOException; it is rethrown as KDBizException carrying
            // only the message text, with no cause attached.
            json =  JSONUtils.toString(map);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        return json;
    }




    /**
     * 通过对象进行预算注册
     * @param bizObj
     * @param operationKey
     */
    @Override
    public Object requestBudget(DynamicObject bizObj, String operationKey) {

        IBgControlCaller call = new BgControlCallerImpl();
        // Works from an already loaded object, so no entity number or bill id lookup is needed
        // here.
        return call.requestBudget(bizObj, operationKey);
    }

    /**
     * 通过对象进行预算注册,参数增加上游单据id
     * @param bizObj
     * @param operationKey
     */
    @Override
    public Object requestBudget1(DynamicObject bizObj, String operationKey, String upstreamId) {

        IBgControlCaller call = new BgControlCallerImpl();
        // upstreamId is passed through to the caller's three-argument requestBudget alongside the
        // object and operation key.
        return call.requestBudget(bizObj, operationKey, upstreamId);
    }

    /**
     * 用以进行特殊的业务操作 判断超预算
     * @param bizObj
     * @param operation
     * @return
     */
    @Override
    public Object specialBudget(DynamicObject bizObj, String operation) {

        IBgControlCaller call = new BgControlCallerImpl();

        // Returns the caller's result as is; what counts as a special operation is decided inside
        // BgControlCallerImpl.
        return call.specialBudget(bizObj, operation);
    }

    /**
     * 通过业务对象进行预算归还操作
     * @param entityNumber
     * @param bizId
     * @param operationKey
     */
    @Override
    public void returnBudget(String entityNumber, String bizId, String operationKey) {

        // No argument checks here, unlike closeBudget and reopenBudget; empty ids go straight to
        // the caller.
        IBgControlCaller call = new BgControlCallerImpl();
        call.returnBudget(entityNumber, bizId, operationKey);
    }

    /**
     * 查询动态对象的可用预算余额
     * @param bizObj:动态对象参数
     * @return
     */
    public String queryBalance(DynamicObject bizObj) {

        // A missing object or one without an entity type yields null rather than an empty JSON
        // array, so callers must treat null as "nothing queried".
        if(bizObj == null || bizObj.getDataEntityType() == null){
            return null;
        }

        IBgControlCaller caller = new BgControlCallerImpl();
        // The collection is used directly below, so it must not be null; an empty one still
        // serializes and does not return null.
        Collection<IBudgetBalance> balances = caller.queryBalance(bizObj);
        String jsonStr = null;
        try {
            // Sized to the balance count; each toMap() result becomes one element of the JSON
            // array, in the collection's iteration order.
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance:balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        return jsonStr;
    }

    /**
     * 通过业务对象的实体和单据id，获取余额
     * @param entityNumber
     * @param bizId
     * @return
     */
    @Override
    public String queryBalance(String entityNumber, String bizId) {

        // Both the entity number and the bill id must be non-empty; otherwise null is returned
        // without touching the caller.
        if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)){
            return null;
        }
        IBgControlCaller caller = new BgControlCallerImpl();
        Collection<IBudgetBalance> balances =  caller.queryBalance(entityNumber, bizId);

        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance:balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);

        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return jsonStr;

    }


    /**
     * 查询成员组合的预算余额【月】
     * @param modelId :模型
     * @param members：成员组合，例如：[
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *
     *                              ]
     * @return
     */
    public String queryMemBalance(Long modelId, List<Map<String, String>> members) {

        // Receives only the MONTH control group type further down, so this overload queries
        // monthly control groups alone.
        Collection<String> types = new ArrayList<>();

        //构建了所有的维度和维度成员
        BizModel model = ModelUtils.getBizModel(modelId);

        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        {
            QFBuilder builder = new QFBuilder();
            QFilter qfModel = new QFilter("model", "=", modelId);
            builder.add(qfModel);
            // Reads every dimension row of this model, ordered by dseq, with the fields
            // Dimension.loadFromDynamicobject is given.
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");
            dims.forEach(dim -> {
                Dimension dimension = Dimension.loadFromDynamicobject(dim);
                dimension.setModelId(modelId);
                dimensionByModel.add(dimension);
            });

            for(Dimension dimension : dimensionByModel){
                // One extra query per dimension against that dimension's own member entity; a
                // model with 10 dimensions costs 11 queries on every call.
                DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(),
                        "id,number",
                        new QFilter[] {new QFilter("dimension", "=", dimension.getId())});

                // Holds member numbers only; the contains() check below is a linear scan of this
                // list.
                List<String> list = new ArrayList<>(16);
                for(DynamicObject dynamicObject:dimensions){
                    list.add(dynamicObject.getString("number"));
                }
                // Keyed by dimension number, so member-map keys are validated only when they equal
                // a dimension number exactly.
                allDimensionMem.put(dimension.getNumber(), list);
            }
        }

        // The caller's maps are modified in place and must be mutable; an unmodifiable map throws
        // UnsupportedOperationException on put. A null list throws NullPointerException here.
        for(Map<String, String> map : members){
            if(!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                // Defaulted only when the key is absent; a key present with a null value is kept
                // and skips validation.
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }

            //固定内部往来和情景成员
            if(model.isEBByModel()){
                // Overwrites whatever the caller passed for these two dimensions, but only when
                // the model reports isEBByModel().
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }

            //校验维度与成员
            for(Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()){
                String value = map.get(mapEntry.getKey());
                if(value != null && !mapEntry.getValue().contains(value)){
                    throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2",
                            "BgControlServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                }
            }

        }

        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        // An empty list reaches queryBalance, which returns null after the dimension queries have
        // already run.
        return queryBalance(modelId, members, types);
    }


    /**
     * 查询成员组合的预算余额【月】
     * @param modelId :模型
     * @param members：成员组合，例如：[
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *
     *                              ]
     * @param bussinessModelId :业务模型ID
     * @return
     */
    @Override
    public String queryMemBalance(Long modelId, List<Map<String, String>> members, Long bussinessModelId) {
        
        // Same preparation and validation as the two-argument overload; only the final call
        // differs, passing bussinessModelId on.
        Collection<String> types = new ArrayList<>();

        //构建了所有的维度和维度成员
        BizModel model = ModelUtils.getBizModel(modelId);

        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        {
            QFBuilder builder = new QFBuilder();
            QFilter qfModel = new QFilter("model", "=", modelId);
            builder.add(qfModel);
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");
            dims.forEach(dim -> {
                Dimension dimension = Dimension.loadFromDynamicobject(dim);
                dimension.setModelId(modelId);
                dimensionByModel.add(dimension);
            });

            for(Dimension dimension : dimensionByModel){
                DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(),
                        "id,number",
                        new QFilter[] {new QFilter("dimension", "=", dimension.getId())});

                List<String> list = new ArrayList<>(16);
                for(DynamicObject dynamicObject:dimensions){
                    list.add(dynamicObject.getString("number"));
                }
                allDimensionMem.put(dimension.getNumber(), list);
            }
        }

        for(Map<String, String> map : members){
            if(!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }

            //固定内部往来和情景成员
            if(model.isEBByModel()){
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }

            //校验维度与成员
            for(Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()){
                String value = map.get(mapEntry.getKey());
                if(value != null && !mapEntry.getValue().contains(value)){
                    throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2",
                            "BgControlServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                }
            }

        }

        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        // The business model id goes into the four-argument CalcMemberParameter built in the
        // matching queryBalance overload.
        return queryBalance(modelId, members, types, bussinessModelId);
    }


    /**
     * 查询成员组合的预算余额【月】
     * @param modelId :模型
     * @param members：成员组合，例如：[
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *
     *                              ]
     * @param  hasSetQueryRule :是否填入查询规则
     * @return
     */
    @Override
    public String queryMemberBalance(Long modelId, List<Map<String, String>> members, Boolean hasSetQueryRule) {
        // Same preparation and validation again; the final call goes to the variant that turns off
        // centralized querying.
        Collection<String> types = new ArrayList<>();

        //构建了所有的维度和维度成员
        BizModel model = ModelUtils.getBizModel(modelId);

        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        {
            QFBuilder builder = new QFBuilder();
            QFilter qfModel = new QFilter("model", "=", modelId);
            builder.add(qfModel);
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");
            dims.forEach(dim -> {
                Dimension dimension = Dimension.loadFromDynamicobject(dim);
                dimension.setModelId(modelId);
                dimensionByModel.add(dimension);
            });

            for(Dimension dimension : dimensionByModel){
                DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(),
                        "id,number",
                        new QFilter[] {new QFilter("dimension", "=", dimension.getId())});

                List<String> list = new ArrayList<>(16);
                for(DynamicObject dynamicObject:dimensions){
                    list.add(dynamicObject.getString("number"));
                }
                allDimensionMem.put(dimension.getNumber(), list);
            }
        }

        for(Map<String, String> map : members){
            if(!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }

            //固定内部往来和情景成员
            if(model.isEBByModel()){
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }

            //校验维度与成员
            for(Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()){
                String value = map.get(mapEntry.getKey());
                if(value != null && !mapEntry.getValue().contains(value)){
                    throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2",
                            "BgControlServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                }
            }

        }

        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        // hasSetQueryRule is unboxed inside that method, so a null value throws
        // NullPointerException there, after the dimension queries.
        return queryBalanceWithoutCentralized(modelId, members, types, hasSetQueryRule);
    }

    /**
     * 查询成员组合的预算余额
     * @param types : 查询允许的控制组类型
     * @param members：成员组合，例如：[
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *
     *                              ]
     * @return
     */
    public String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types) {

        // modelId is unboxed for the comparison, so null throws NullPointerException. A zero id or
        // a null or empty list returns null.
        if(modelId == 0L || members ==null || members.isEmpty()){
            return null;
        }

        IControlParameter parameter = new ControlParameter();
        // The model id, member maps and allowed control group types are what the balance query
        // works from; nothing else is set on the parameter.
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types));


        // QueryBalanceImpl reads everything from the parameter; each returned balance becomes one
        // map in the JSON array.
        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance:balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        return jsonStr;
    }

    /**
     * 查询成员组合的预算余额
     * @param types : 查询允许的控制组类型
     * @param members：成员组合，例如：[
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *
     *                              ]
     * @param bussinessModelId :业务模型ID
     * @return
     */
    @Override
    public String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bussinessModelId) {

        if(modelId == 0L || members ==null || members.isEmpty()){
            return null;
        }

        IControlParameter parameter = new ControlParameter();
        // Identical to the three-argument queryBalance apart from passing bussinessModelId into
        // CalcMemberParameter.
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, bussinessModelId));


        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance:balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        return jsonStr;
    }

    /**
     * 查询成员组合的预算余额
     * @param types : 查询允许的控制组类型
     * @param members：成员组合，例如：[
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *                                {"SYS0018":"req291", "entity":"qsyb", "SYS0020":"2023"},
     *
     *                              ]
     * @param  hasSetQueryRule ： 是否填入查询规则
     * @return
     */
    @Override
    public String queryBalanceWithoutCentralized(Long modelId, List<Map<String, String>> members, Collection<String> types, Boolean hasSetQueryRule) {

        if(modelId == 0L || members ==null || members.isEmpty()){
            return null;
        }

        IControlParameter parameter = new ControlParameter();
        // Disables centralized querying on the parameter; this is the only difference from the
        // other two queryBalance variants besides the query-rule flag.
        parameter.setQueryCentralized(false);

        // booleanValue() throws NullPointerException when hasSetQueryRule is null, so callers must
        // pass TRUE or FALSE.
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasSetQueryRule.booleanValue()));


        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance:balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        return jsonStr;
    }

    @Override
    public void clearCentralizedCache(Long modelId) {

    }

    @Override
    public void clearCentralizedCache(Long modelId, Long dimensionId) {

    }

    @Override
    public void closeBudget(String entityNumber, String bizId, String operationKey) {

        // All three arguments must be non-empty; any empty one makes the close a silent no-op.
        if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)
                || StringUtils.isEmpty(operationKey)){
            return;
        }

        IBgControlCaller caller = new BgControlCallerImpl();
        caller.closeBudget(entityNumber, bizId, operationKey);
    }

    @Override
    public void reopenBudget(String entityNumber, String bizId, String operation) {
        // Only the entity number and bill id are checked here; an empty operation is still passed
        // to the caller.
        if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)){
            return;
        }
        IBgControlCaller caller = new BgControlCallerImpl();
        caller.reopenBudget(entityNumber, bizId, operation);
    }

    public boolean isControl(String entityNumber, Long orgUnitId){
        // Goes through getControlParam, so an empty entity number or a null or zero org unit
        // throws KDBizException rather than returning false.
        return BgContParamUtils.isControl(getControlParam(entityNumber, orgUnitId));
    }

    /**
     * 是否显示余额
     * @param entityNumber
     * @param orgUnitId
     * @return
     */
    public boolean isShowBalance(String entityNumber, Long orgUnitId){
        return BgContParamUtils.isShowBalance(getControlParam(entityNumber, orgUnitId));
    }

    /**
     * 是否显示成员权限校验
     * @param entityNumber
     * @param orgUnitId
     * @return
     */
    @Override
    public boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId) {
        return BgContParamUtils.isShowCheckMemPermission(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowBeyondMessage(String entityNumber, Long orgUnitId) {
        return BgContParamUtils.isShowBeyondMessage(getControlParam(entityNumber, orgUnitId));
    }

    /**
     * Loads the manager parameter array for an entity and org unit; each is* method passes this
     * array to BgContParamUtils to pick out its own flag.
     */
    public boolean[] getControlParam(String entityNumber, Long orgUnitId){
        if(StringUtils.isEmpty(entityNumber)){
            throw new KDBizException("entityNumber is null.");
        }
        // Null is tested first, so the zero comparison never unboxes null.
        if(orgUnitId == null || orgUnitId == 0L){
            throw new KDBizException("orgUnitId is null.");
        }

        return BgContParamUtils.getManagerParam(entityNumber, orgUnitId);
    }

    /**
     * 批量判断是否超预算
     * @param bizObjs 业务单据
     * @param operationKey 操作标识
     * @return
     */
    @Override
    public JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey) {
        // Stops at the first object whose result is BEYOND with a BYOND or PERMIT cause; later
        // objects are not checked. A null array throws NullPointerException, and an empty one
        // returns null.
        for (DynamicObject bizObj:bizObjs) {
            // A new caller is created for every object in the batch.
            IBgControlCaller call = new BgControlCallerImpl();
            String entityNumber = EntityUtils.getEntityNumber(bizObj);
            IControlResult controlResult = call.isBeyond(bizObj, operationKey);
            JSONObject jsonObject = new JSONObject();
            // Results other than BEYOND move on to the next object; a BEYOND result with neither
            // cause type also falls through.
            if (controlResult.getResult() == ControlResultEnum.BEYOND) {
                List<IResultCause> cause = controlResult.getCause();
                Boolean showBeyondMessage = controlResult.getShowBeyondMessage();
                // Both branches build their message with the BEYOND_BUDGET_TIP type.
                String typeNumber = ControlMessageTypeEnum.BEYOND_BUDGET_TIP.getNumber();

                // BYOND is tested before PERMIT, so when both appear only the BYOND causes are
                // reported and canBeyond is "false".
                if (cause.stream().anyMatch(c -> c.getCause() == ControlCauseEnum.BYOND)) {
                    //   超预算且不允许超出
                    List<IResultCause> beyondCauses = cause.stream().filter(c -> c.getCause() == ControlCauseEnum.BYOND).collect(Collectors.toList());
                    jsonObject.put("message", BgControlUtils.getControlMessage(beyondCauses, entityNumber, showBeyondMessage, typeNumber));
                    // canBeyond is stored as the string "false" or "true", not a boolean.
                    jsonObject.put("canBeyond", "false");
                    return jsonObject;
                } else if (cause.stream().anyMatch(c -> c.getCause() == ControlCauseEnum.PERMIT)) {
                    //   是否位于允许的超预算组中
                    List<IResultCause> permitCauses = cause.stream().filter(c -> c.getCause() == ControlCauseEnum.PERMIT).collect(Collectors.toList());
                    jsonObject.put("message", BgControlUtils.getControlMessage(permitCauses, entityNumber, showBeyondMessage, typeNumber));
                    jsonObject.put("canBeyond", "true");
                    return jsonObject;
                }
            }
        }
        // Null means no object in the batch was over budget with a BYOND or PERMIT cause.
        return null;

    }

    /**
     * 预算操作校验
     * @param entityNumber
     * @return
     */
    @Override
    public String checkOperation(String entityNumber) {
        // Returns whatever OpBizRuleUtils produces for the entity; no check on the entity number
        // is done here.
        return OpBizRuleUtils.checkOperation(entityNumber);
    }

    /**
     * 按分录行释放预算
     * @param entityNumber
     * @param bizId
     * @param entryId
     */
    @Override
    public void releaseBudget(String entityNumber, String bizId, String entryId) {
        IBgControlCaller caller = new BgControlCallerImpl();
        // Releases only the given entry row of the bill; the arguments are passed through without
        // checks.
        caller.releaseEntryBudget(entityNumber, bizId, entryId);
    }
}
