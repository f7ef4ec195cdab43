/*
 * Serves external callers that move budget between budget dimension combinations and create custom
 * dimension members. The adjust path reads control params for one business field and merges them
 * into maps keyed by model id and dimension_member pairs. It then re-reads balances under a
 * distributed lock, checks them, writes an eb_adjustbill and saves the final amounts to the OLAP
 * cube. The adjustAudio path validates and logs the call, then AddOlapDimension_new moves summed
 * business amounts out of each project member into one new member per account, entity and period
 * group. Instance fields are written during calls, so getParentMessage must run before
 * getParentDyn.
 */
package kd.epm.eb.service.adjuest;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.ProjectOperationEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

public class AdjustExternalInvokeServiceImpl implements IAdjustExternalInvokeService {
    public static final String CONTROL_VERSION_CACHE = "CONTROL_VERSION_CACHE";
    /**
     * String keys used inside every row map. budget holds the current budget, adjust the signed
     * change (negative moves money out) and finaladjust the budget after the change. restoreData
     * is the key under which callers pass the operation code, which decides between query, submit
     * and bill-writing behaviour.
     */
    public static final String KEY_BUDGET = "budget";
    public static final String KEY_ADJUST = "adjust";
    public static final String FINALBUDGET = "finaladjust";
    public static final String RESTOREDATA = "restoreData";
    /**
     * Set by getParentMessage and read by getParentDyn within the same creatMem call. Being
     * instance state, it is shared by every call made on the same service object.
     */
    private Member parentMem;
    /**
     * Written by queryDimAndDimmenberByModel: the dimension whose number equals dimNum, and the id
     * of the member in it whose number equals new_dimmemNumber. The id keeps its earlier value
     * when the member is not found.
     */
    private Dimension exitDimension;
    private Long exitDimmemId;

    private static final Log log = LogFactory.getLog(AdjustExternalInvokeServiceImpl.class);

    /**
     * Validation runs before logging, so a map missing any required key is rejected without a log
     * row. The log is saved in its own requires-new transaction, so it stays committed even when
     * the adjustment below throws.
     */
    @Override
    public String adjustAudio(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // 参数校验
        verify(dimmember);

        // 保存调用日志
        saveDataToLogTable(dynamicObject, dimmember);
        log.info("adjustAudio : dynamicobect" + dynamicObject.toString());
        log.info("adjustAudio : dimmember" + dimmember);
        return AddOlapDimension_new(dynamicObject, dimmember);
    }

    /**
     * Returns a JSON array of row maps, each holding dimension numbers and the final amount under
     * the money field. Any failure, including a lock timeout, is logged and rethrown as a
     * KDBizException that carries only the original message.
     */
    @Override
    public String adjust(DynamicObject dynamicObject, Map<String, Object> dimmember) {

        log.info("dynamicobect" + dynamicObject.toString());
        log.info("dimmember" + dimmember);
        try {
            // 校验必输项
            chenckAdjustfiled(dimmember);
            // olap数据查询
            Collection<IControlParam> iControlParams = queryOlapData(dynamicObject, dimmember);
            // The model comes from the first control param, so every param is expected to share
            // it. An empty collection makes this index throw, and the outer catch wraps that
            // exception.
            BizModel model = ((IBudgetBalance) iControlParams.toArray()[0]).getBizModel();
            // Both are filled as out-parameters by getAdjustMap: leaf members per dimension keyed
            // by number, and custom dimensions in dseq order. They are read later when the bill is
            // built.
            Map<String, Map<String, Member>> numberAndDimemberId = new HashMap<>(16);
            LinkedList<Dimension> defDimension = new LinkedList<>();
            // 根据olap获取到数据封装为map
            Map<String, Map<String, String>> adjustMap = getAdjustMap(iControlParams, model, dimmember, numberAndDimemberId,
                    defDimension);
            //加释放锁进行控制查询，保证最新
            DLock lock = DLock.create("eb/AdjustIAdjustExternal");
            try {
                // Waits up to 5000 ms. On timeout a localized lock-failure message is thrown and
                // nothing has been written.
                if (lock.tryLock(5000L)) {
                    //查询数据，判断是否够用
                    Collection<IBudgetBalance> newBalances = getNewBalances(adjustMap, model);
                    putBudgetToAdjustList(adjustMap, newBalances);
                    // Must follow putBudgetToAdjustList, because it parses the budget and balance
                    // strings that step adds. An entry left unmatched has neither value, so
                    // parsing it fails.
                    checkBalance(adjustMap);
                    // 移除需要不调剂的金额
                    removeAdjustIdZeroValue(adjustMap);
                    //生成调剂单
                    createAdjustBillByAdjustMap(adjustMap, dynamicObject, numberAndDimemberId, model, defDimension);
                    // 去掉没必要的数据，组装返回
                    List<Map<String, String>> adjustList = removeMapOtherDataAndGetList(adjustMap, false);
                    saveOlapData(adjustList, model.getId(),model.getCubeNumber());
                    String returnData = getReturnData(adjustList);
                    return returnData;
                } else {
                    throw new KDBizException(getLockErrorMessage("AdjustExternalInvokeServiceImpl/control"));
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                lock.unlock();
            }
        } catch (Exception ex) {
            log.error("adjust-error", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Never throws. Any failure, including a missing map key, ends with the exception message
     * being returned in place of "success".
     */
    @Override
    public String creatMem(Map<String, Object> MemberMessage) {
        try {
            // 校验传入的参数
            checkMemberMessage(MemberMessage);
            // 校验体系信息
            BizModel bizModel = CommonUtils.getModel(MemberMessage.get("modelNumber").toString());
            // 校验维度信息
            checkDim(MemberMessage, bizModel);
            // 查询父节点信息
            DynamicObject parentMessage = getParentMessage(MemberMessage, bizModel);
            // 组装查询维度成员方法所需入参
            Map<String, Object> dimmemberMap = putMessageToDimmemberMap(MemberMessage, bizModel);
            // 生成维度成员
            createMemByAdjust(MemberMessage, dimmemberMap, bizModel, parentMessage);
            return "success";
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Returns only dimId and dimNum, the two keys the member-creation helpers read from their
     * dimmember argument.
     */
    private Map<String, Object> putMessageToDimmemberMap(Map<String, Object> memberMessage, BizModel bizModel) {
        Map<String, Object> dimmember = new HashMap<>(16);
        String dimNumber = memberMessage.get("dimNumber").toString();
        kd.epm.eb.common.model.Dimension dimension = bizModel.getDimension(dimNumber);
        dimmember.put("dimId", dimension.getId());
        dimmember.put("dimNum", dimension.getNumber());
        return dimmember;
    }

    /**
     * The bcm tree row is written inside a new transaction while holding a 5000 ms lock, and only
     * when the model id also exists in bcm_model. Cube membership and the
     * epm_userdefinedmembertree row are written after that block closes. When a bcm row was made,
     * its id is reused for the epm row so both tables share one id; otherwise a fresh global id is
     * used.
     */
    private void createMemByAdjust(Map<String, Object> memberMessage, Map<String, Object> dimmemberMap,
                                   BizModel bizModel, DynamicObject parentMessage) {
        DynamicObject object = null;
        String dimMemNumber = memberMessage.get("dimMemNumber").toString();
        String dimMemName = memberMessage.get("dimMemName").toString();
        DLock lock = DLock.create("eb/Adjustcreate" + "MemByAdjust");
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (lock.tryLock(5000L)) {
                    // 是否是bcm模型
                    if (isExitModel(bizModel)) {
                        object = createMemberToBcm(dimMemNumber, dimMemName, dimmemberMap, parentMessage, bizModel);
                    }
                } else {
                    throw new KDBizException(getLockErrorMessage("AdjustExternalInvokeServiceImpl/control"));
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            } finally {
                lock.unlock();
            }
        }
        // object stays null when the model is not in bcm_model, or when createMemberToBcm returns
        // null for a non-EB model.
        Long id = (object == null) ? DBServiceHelper.genGlobalLongId()
                : object.getLong("id");
        String dimNumber = dimmemberMap.get("dimNum").toString();
        // 获取模型缓存
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(bizModel.getId());
        Model modelobj = orCreate.getModelobj();
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelobj);
        kd.epm.eb.common.cache.impl.Member member = new kd.epm.eb.common.cache.impl.Member();
        member.setNumber(dimMemNumber);
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(8);
        members.add(member);
        // 创建维度成员同时向立方体插入增量维度成员
        DynamicObject model_d = CommonUtils.getModel_d(bizModel.getNumber());
        // Datasets are looked up by the Entity system dimension number, and the new member is
        // added to each of those cubes before the tree row is written.
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model_d, SysDimensionEnum.Entity.getNumber());
        ShrekOlapServiceHelper.addCubeMembers(modelobj, datasets, dimNumber, members, config);
        createMemberToEb(id, dimMemNumber, dimMemName, dimmemberMap, parentMessage, bizModel);
    }

    /**
     * True only when a bcm_model row has the same id as the budget model. This decides whether a
     * bcm member is also created.
     */
    private boolean isExitModel(BizModel bizModel) {
        if (QueryServiceHelper.exists("bcm_model", new QFilter[]{new QFilter("id", "=", bizModel.getId())})) {
            return true;
        }
        return false;
    }

    /**
     * Without parentNumber, the parent is the member whose number equals the dimension number.
     * With parentNumber, the named member must exist and, if it is a leaf, must hold no OLAP data
     * under this dimension, because a member holding data cannot gain children. The member found
     * is stored in parentMem before getParentDyn reads it.
     */
    private DynamicObject getParentMessage(Map<String, Object> memberMessage, BizModel bizModel) {
        Object parentNumber = memberMessage.get("parentNumber");
        String dimNumber = memberMessage.get("dimNumber").toString();
        kd.epm.eb.common.model.Dimension dimension = bizModel.getDimension(dimNumber);
        if (parentNumber == null) {
            parentMem = CommonUtils.getMemberByNumber(dimension, bizModel.getId(), dimNumber);
            if (parentMem == null) {
                throw new KDBizException(ResManager.loadKDString("\u4e0d\u5b58\u5728\u76f8\u5e94\u7684\u7ef4\u5ea6\u6210\u5458", "AdjustExternalInvokeServiceImpl_0", "epm-eb-mservice", new Object[0]));
            }
        } else {
            parentMem = CommonUtils.getMemberByNumber(dimension, bizModel.getId(), parentNumber.toString());
            if (parentMem == null) {
                throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u7236\u8282\u70b9\u5728\u7ef4\u5ea6\u6210\u5458\u4e2d\u4e0d\u5b58\u5728", "AdjustExternalInvokeServiceImpl_1", "epm-eb-mservice", new Object[0]));
            }
            Set<Long> memberIds = new HashSet<>(16);
            memberIds.add(parentMem.getId());
            // olap查询父节点是否已有数据
            IOlapServiceCaller olapServiceCaller = new OlapServiceCaller();
            // The leaf test runs first, so the OLAP existence query is only sent for leaf parents.
            if (parentMem.isLeaf() && olapServiceCaller.existData(bizModel.getId(), dimNumber, memberIds)) {
                throw new KDBizException(ResManager.loadKDString("\u7236\u8282\u70b9\u5b58\u5728\u6570\u636e\uff0c\u4e0d\u80fd\u521b\u5efa\u4e0b\u7ea7", "AdjustExternalInvokeServiceImpl_2", "epm-eb-mservice", new Object[0]));
            }
        }
        return getParentDyn(bizModel, dimension);
    }

    /**
     * 查询父节点信息，用于创建成员
     *
     * @param bizModel
     * @param dimension
     * @return
     */
    private DynamicObject getParentDyn(BizModel bizModel, kd.epm.eb.common.model.Dimension dimension) {
        // Loads the writable tree row for parentMem, restricted to the same model. Returns null
        // when no row matches.
        QFBuilder qf = new QFBuilder("model", "=", bizModel.getId());
        qf.add("id", "=", parentMem.getId());
        return BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", "id,number,longnumber,isleaf,level", qf.toArray());
    }

    /**
     * Rejects a dimNumber that is not among the model's dimension numbers before any member lookup
     * uses it.
     */
    private void checkDim(Map<String, Object> memberMessage, BizModel bizModel) {
        List<String> allDimNumber = CommonUtils.getAllDimNumber(bizModel.getId());
        String dimNumber = memberMessage.get("dimNumber").toString();
        if (!allDimNumber.contains(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u7ef4\u5ea6\u7f16\u7801\u5728\u4f53\u7cfb\u4e2d\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "AdjustExternalInvokeServiceImpl_3", "epm-eb-mservice", new Object[0]));
        }
    }

    /**
     * 校验必要参数
     *
     * @param memberMessage
     */
    private void checkMemberMessage(Map<String, Object> memberMessage) {
        // Only a key that is present with an empty string value is rejected here. An absent key
        // passes; the later toString call on it throws, and creatMem returns that exception's
        // message.
        if (memberMessage == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684map\u4e3a\u7a7a,\u8bf7\u68c0\u67e5\u3002", "AdjustExternalInvokeServiceImpl_4", "epm-eb-mservice", new Object[0]));
        }
        if (memberMessage.get("modelNumber") != null && StringUtils.isEmpty(memberMessage.get("modelNumber").toString())) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u4f53\u7cfb\u7f16\u7801\u4e3a\u7a7a,\u8bf7\u68c0\u67e5\u3002", "AdjustExternalInvokeServiceImpl_5", "epm-eb-mservice", new Object[0]));
        }
        if (memberMessage.get("dimNumber") != null && StringUtils.isEmpty(memberMessage.get("dimNumber").toString())) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u7ef4\u5ea6\u7f16\u7801\u4e3a\u7a7a,\u8bf7\u68c0\u67e5\u3002", "AdjustExternalInvokeServiceImpl_6", "epm-eb-mservice", new Object[0]));
        }
        if (memberMessage.get("dimMemNumber") != null && StringUtils.isEmpty(memberMessage.get("dimMemNumber").toString())) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u7ef4\u5ea6\u6210\u5458\u7f16\u7801\u4e3a\u7a7a,\u8bf7\u68c0\u67e5\u3002", "AdjustExternalInvokeServiceImpl_7", "epm-eb-mservice", new Object[0]));
        }
        if (memberMessage.get("dimMemName") != null && StringUtils.isEmpty(memberMessage.get("dimMemName").toString())) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u7ef4\u5ea6\u6210\u5458\u540d\u79f0\u4e3a\u7a7a,\u8bf7\u68c0\u67e5\u3002", "AdjustExternalInvokeServiceImpl_8", "epm-eb-mservice", new Object[0]));
        }
    }

    /**
     * 获取要返回的数据
     *
     * @param adjustList
     * @return
     */
    private String getReturnData(List<Map<String, String>> adjustList) {
        // Serializes the row maps to a JSON array. A serialization IOException is rethrown as
        // KDBizException.
        try {
            String data = JSONUtils.toString(adjustList);
            return data;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 过滤不必要数据并获取返回数据
     *
     * @param adjustMap
     * @return
     */
    private List<Map<String, String>> removeMapOtherDataAndGetList(Map<String, Map<String, String>> adjustMap,
                                                                   boolean flag) {
        // Strips budget, adjust and balance from each entry and moves finaladjust under the
        // FIELD_MONEY name. For example, adjust -150, budget 500, finaladjust 350 leaves only the
        // money field set to 350 beside the dimension numbers. The returned maps are the same
        // objects held in adjustMap, in HashMap iteration order.
        List<Map<String, String>> adjustList = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> map : adjustMap.entrySet()) {
            map.getValue().remove(KEY_BUDGET);
            map.getValue().remove(KEY_ADJUST);
            map.getValue().remove("balance");
            String removeValue = map.getValue().remove(FINALBUDGET);
            map.getValue().put(FacTabFieldDefEnum.FIELD_MONEY.getField(), removeValue);
            adjustList.add(map.getValue());
        }
        return adjustList;
    }

    /**
     * 生成调整单
     *
     * @param adjustMap
     * @param dynamicObject
     * @param numberAndDimemberIdMap
     * @param model
     * @param defDimension
     */
    private void createAdjustBillByAdjustMap(Map<String, Map<String, String>> adjustMap, DynamicObject dynamicObject,
                                             Map<String, Map<String, Member>> numberAndDimemberIdMap, BizModel model,
                                             LinkedList<Dimension> defDimension) {
        // Builds and saves one eb_adjustbill in a requires-new transaction. Header members (data
        // type, version, year, change type, currency) come from the first entry, so all entries
        // are expected to share them. Each entry becomes a detail row whose member ids are
        // resolved through numberAndDimemberIdMap, which holds only leaf members. A number missing
        // there makes the lookup throw, which rolls back and rethrows.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String codeRuleNumber = getCodeRuleNumber("eb_adjustbill", null);
                // The applier is the current session user, whereas createAdjusstBill takes the
                // user from the input map.
                Long userId = UserUtils.getUserId();
                DynamicObject adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("eb_adjustbill");
                long adjpstId = GlobalIdUtil.genGlobalLongId();
                adjpstbillDoc.set("billno", codeRuleNumber);
                adjpstbillDoc.set("billstatus", "E");
                adjpstbillDoc.set("applier", userId);
                adjpstbillDoc.set("applydate", TimeServiceHelper.now());
                adjpstbillDoc.set("billtype", "1");
                String entityName = getEntityName(dynamicObject);
                String number = getbillNumber(dynamicObject);
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("%1\u8c03\u6574\u5355,\u7f16\u7801\u4e3a%2", "AdjustExternalInvokeServiceImpl_9", "epm-eb-mservice", entityName, number));
                setUserMessage(adjpstbillDoc, userId);
                DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
                // If every entry was removed as zero, adjustMap is empty and this index throws.
                // The catch rolls back and rethrows it as KDBizException.
                Map<String, String> entryHand = adjustMap.get(adjustMap.keySet().toArray()[0]);
                adjpstbillDoc.set("model", model.getId());
                adjpstbillDoc.set("datatype",
                        numberAndDimemberIdMap.get(SysDimensionEnum.DataType.getNumber())
                                .get(entryHand.get(SysDimensionEnum.DataType.getNumber())).getId());
                adjpstbillDoc.set("version",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Version.getNumber())
                                .get(entryHand.get(SysDimensionEnum.Version.getNumber())).getId());
                adjpstbillDoc.set("year",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Year.getNumber())
                                .get(entryHand.get(SysDimensionEnum.Year.getNumber())).getId());
                adjpstbillDoc.set("changetype",
                        numberAndDimemberIdMap.get(SysDimensionEnum.ChangeType.getNumber())
                                .get(entryHand.get(SysDimensionEnum.ChangeType.getNumber())).getId());
                adjpstbillDoc.set("currency",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Currency.getNumber())
                                .get(entryHand.get(SysDimensionEnum.Currency.getNumber())).getId());
                adjpstbillDoc.set("id", adjpstId);
                List<String> isExitNumber = new ArrayList<>(16);
                Map<String, String> isExitkey = new HashMap<>(16);
                DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");
                // i is the detail row index, and it also serves as the group marker written into
                // ordersign.
                int i = 0;
                for (Map.Entry<String, Map<String, String>> map : adjustMap.entrySet()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    DynamicObject doc = adjdetailentity.addNew();
                    Map<String, String> entry = map.getValue();
                    doc.set("seq", i + 1);
                    Member member_entity = numberAndDimemberIdMap.get(SysDimensionEnum.Entity.getNumber())
                            .get(entry.get(SysDimensionEnum.Entity.getNumber()));
                    Member member_account = numberAndDimemberIdMap.get(SysDimensionEnum.Account.getNumber())
                            .get(entry.get(SysDimensionEnum.Account.getNumber()));
                    doc.set("entity", member_entity.getId());
                    stringBuilder.append(member_entity.getNumber()).append("!");
                    doc.set("account", member_account.getId());
                    stringBuilder.append(member_account.getNumber()).append("!");
                    // Custom dimensions fill customdim1, customdim2 and so on in defDimension
                    // order, which is dseq order from getDimension. Each member number is also
                    // appended to the grouping key.
                    for (int j = 0; j < defDimension.size(); j++) {
                        Member member_def = numberAndDimemberIdMap.get(defDimension.get(j).getNumber())
                                .get(entry.get(defDimension.get(j).getNumber()));
                        doc.set("customdim" + (j + 1), member_def.getId());
                        stringBuilder.append(member_def.getNumber()).append("!");
                    }
                    Member member_period = numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                            .get(entry.get(SysDimensionEnum.Period.getNumber()));
                    // Rows that share entity, account and custom members reuse the index of the
                    // first such row. Trace: row0 (key K, period P1) gets ordersign "0:1"; row1
                    // (K, P2) gets "0:2"; row2 (K2, P1) reuses P1, so it adds no multperiod row
                    // and gets no ordersign.
                    String value = isExitkey.get(stringBuilder.toString());
                    if (value == null) {
                        value = i + "";
                    }
                    // isExitNumber lists the distinct period ids. Each new period adds one
                    // multperiod row, and the ordersign suffix is that period's 1-based position
                    // in the list.
                    if (!isExitNumber.contains(member_period.getId().toString())) {
                        DynamicObject periodDoc = multperiod.addNew();
                        periodDoc.set("fbasedataid", member_period.getId());
                        doc.set("ordersign", value + ":" + (isExitNumber.size() + 1));
                        isExitNumber.add(member_period.getId().toString());
                    }
                    if (!isExitkey.containsKey(stringBuilder.toString())) {
                        isExitkey.put(stringBuilder.toString(), i + "");
                    }
                    doc.set("period", numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                            .get(entry.get(SysDimensionEnum.Period.getNumber())).getId());
                    // Only budgetdata is converted to BigDecimal; adjustdata and finaldata are
                    // passed as their strings.
                    doc.set("budgetdata", new BigDecimal(entry.get(KEY_BUDGET)));
                    doc.set("adjustdata", entry.get(KEY_ADJUST));
                    // This is a text comparison, so "0.00" would pass it. However,
                    // removeAdjustIdZeroValue has already removed every numerically zero entry
                    // before this method runs.
                    if (entry.get(KEY_ADJUST).equals("0")) {
                        throw new KDBizException(ResManager.loadKDString("\u8c03\u6574\u6570\u4e3a\u96f6\uff0c\u8bf7\u5148\u786e\u8ba4", "AdjustExternalInvokeServiceImpl_10", "epm-eb-mservice", new Object[0]));
                    }
                    doc.set("finaldata", entry.get(FINALBUDGET));
                    i++;
                }
                BusinessDataWriter.save(adjpstbillDoc.getDynamicObjectType(), new Object[]{adjpstbillDoc});
            } catch (Exception e) {
                tx.markRollback();
                log.error("createAdjustBill_new", e);
                throw new KDBizException(e.getMessage());
            }

        }
    }

    /**
     * Returns number when the object type declares a number property, otherwise billno when that
     * is declared, otherwise an empty string. The value read can still be null.
     */
    private String getbillNumber(DynamicObject dynamicObject) {
        IDataEntityProperty number_p = (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get("number");
        IDataEntityProperty billno_p = (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get("billno");
        if (number_p != null) {
            String number = dynamicObject.getString("number");
            return number;
        }
        if (billno_p != null) {
            String billno = dynamicObject.getString("billno");
            return billno;
        }
        return "";
    }

    /**
     * Looks up the form metadata row whose number equals the object's extend name and returns its
     * display name. With no row the result is an empty string; a row with a null name yields null.
     */
    private String getEntityName(DynamicObject dynamicObject) {
        DynamicObject entitys = QueryServiceHelper.queryOne("bos_formmeta", "number,name",
                new QFilter[]{new QFilter("number", "=", dynamicObject.getDataEntityType().getExtendName())});
        String name = "";
        if (entitys != null) {
            name = entitys.getString("name");
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return name;
    }

    /**
     * 删除调剂转调的为0的金额
     *
     * @param adjustMap
     */
    private void removeAdjustIdZeroValue(Map<String, Map<String, String>> adjustMap) {
        // Keys are collected first and removed afterwards, because removing from adjustMap while
        // iterating its entrySet would throw ConcurrentModificationException. Zero is tested with
        // compareTo, so "0", "0.00" and "-0" all count.
        List<String> removeKey = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
            Map<String, String> value = mapEntry.getValue();
            String adjust = value.get(KEY_ADJUST);
            BigDecimal bigDecimal_adjust = new BigDecimal(adjust);
            if (bigDecimal_adjust.compareTo(BigDecimal.ZERO) == 0) {
                removeKey.add(mapEntry.getKey());
            }
        }
        for (String key : removeKey) {
            adjustMap.remove(key);
        }
    }

    /**
     * 设置最终金额和校验结余
     *
     * @param adjustMap
     */
    private void checkBalance(Map<String, Map<String, String>> adjustMap) {
        // Only negative adjustments, which move money out, are checked. With balance 100 and
        // adjust -150 the sum is -50, so it throws and names the entry key; a positive adjust is
        // never checked. Every entry then gets finaladjust = budget + adjust, for example 500 +
        // (-150) = 350.
        for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
            Map<String, String> value = mapEntry.getValue();
            String adjust = value.get(KEY_ADJUST);
            String balance = value.get("balance");
            String budget = value.get(KEY_BUDGET);
            BigDecimal bigDecimal_adjust = new BigDecimal(adjust);
            BigDecimal bigDecimal_balance = new BigDecimal(balance);
            BigDecimal bigDecimal_budget = new BigDecimal(budget);
            if (bigDecimal_adjust.compareTo(BigDecimal.ZERO) < 0) {
                if (bigDecimal_balance.add(bigDecimal_adjust).compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("%1\u7684\u9884\u7b97\u4f59\u989d\u4e0d\u8db3\u3002", "AdjustExternalInvokeServiceImpl_11", "epm-eb-mservice", mapEntry.getKey()));
                }
            }
            value.put(FINALBUDGET, bigDecimal_budget.add(bigDecimal_adjust).toPlainString());
        }
    }

    /**
     * 设置预算值到调剂集合内
     *
     * @param adjustMap
     * @param newBalances
     */
    private void putBudgetToAdjustList(Map<String, Map<String, String>> adjustMap, Collection<IBudgetBalance> newBalances) {
        // Matches each re-queried balance to every entry whose key contains "!dim_member!" for all
        // of its BUDGET_MEMBER pairs. A "!" is appended to the key so the last pair also ends with
        // one. For example, "9!Entity_E1!Account_A1" becomes "9!Entity_E1!Account_A1!", which
        // contains "!Entity_E1!" but not "!Entity_E10!". A balance with any null member matches
        // nothing, and a null budget or balance is stored as "0".
        for (IBudgetBalance iBudgetBalance : newBalances) {
            Map<String, Member> budget_member = (Map<String, Member>) ((ControlParam) iBudgetBalance).get("BUDGET_MEMBER");
            for (Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
                boolean isExit = true;
                String key = mapEntry.getKey();
                for (Map.Entry<String, Member> map : budget_member.entrySet()) {
                    Member member = map.getValue();
                    if (member == null) {
                        isExit = false;
                        break;
                    }
                    if (!(key + "!").contains("!" + map.getKey() + "_" + member.getNumber() + "!")) {
                        isExit = false;
                        break;
                    }
                }
                if (isExit) {
                    BigDecimal budget = iBudgetBalance.getBudget();
                    if (budget == null) {
                        mapEntry.getValue().put(KEY_BUDGET, BigDecimal.ZERO.toPlainString());
                    } else {
                        mapEntry.getValue().put(KEY_BUDGET, budget.toPlainString());
                    }
                    BigDecimal balance = iBudgetBalance.getBalance();
                    if (balance == null) {
                        mapEntry.getValue().put("balance", BigDecimal.ZERO.toPlainString());
                    } else {
                        mapEntry.getValue().put("balance", balance.toPlainString());
                    }
                }
            }
        }
        log.info(KEY_ADJUST + adjustMap.toString());
    }

    /**
     * 查询最新的预算余额
     *
     * @param dimMap
     * @param model
     */
    protected Collection<IBudgetBalance> getNewBalances(Map<String, Map<String, String>> dimMap, BizModel model) {
        // Each entry is copied without adjust, so the query parameters carry only dimension
        // numbers and the caller's maps are left intact. The query uses the MONTH control setting
        // type.
        Collection<String> types = new ArrayList<>();
        List<Map<String, String>> adjustList = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : dimMap.entrySet()) {
            Map<String, String> map = new HashMap<>(16);
            map.putAll(mapEntry.getValue());
            map.remove(KEY_ADJUST);
            adjustList.add(map);
        }
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        return bgControlCaller.queryBalance(model.getId(), adjustList, types,false);
    }

    /**
     * 组装dimMap
     *
     * @param iControlParams
     * @param model
     * @param dimmember
     * @return
     */
    private Map<String, Map<String, String>> getAdjustMap(Collection<IControlParam> iControlParams, BizModel model,
                                                          Map<String, Object> dimmember, Map<String, Map<String, Member>> numberAndDimemberId,
                                                          LinkedList<Dimension> defDimension) {
        // Keys each control param as the model id followed by "!dim_member" for each BUDGET_MEMBER
        // pair, for example "9!Entity_E1!Account_A1". A non-leaf custom member is replaced by
        // "<shortNumber>None", AuditTrail always becomes "EntityInput", and a non-leaf member in
        // any other dimension is rejected. Params with the same key are merged by summing their
        // adjust amounts. Any failure is rethrown as KDBizException with the original message.
        try {
            Map<String, Map<String, String>> dimMap = new HashMap<>(16);
            List<Dimension> dimensions = getDimension(model, defDimension);
            Map<String, String> defNumber = getDefNumber(defDimension);
            queryAllDimmems(dimensions, true, numberAndDimemberId);
            for (IControlParam iControlParam : iControlParams) {
                StringBuilder budgetKey = new StringBuilder(model.getId().toString());
                Map<String, Member> budget_member = (Map<String, Member>) ((BudgetBalance) iControlParam)
                        .get("BUDGET_MEMBER");
                Map<String, String> memberMap = new HashMap<>(16);
                // The adjust amount is the value of the business field named by "filed" in the
                // param's property map. A missing value makes toString throw.
                memberMap.put(KEY_ADJUST, iControlParam.getPropValueMap().get(dimmember.get("filed")).toString());
                for (Map.Entry<String, Member> mapEntry : budget_member.entrySet()) {
                    String dimNumber = mapEntry.getKey();
                    String memNumber = mapEntry.getValue().getNumber();
                    Map<String, Member> leafMem = numberAndDimemberId.get(dimNumber);
                    memberMap.put(dimNumber, memNumber);
                    if (defNumber.containsKey(dimNumber)) {
                        // A non-leaf custom member is swapped for the dimension's default; for
                        // example, shortNumber P gives PNone. The swapped number is used both in
                        // the row map and in the key, so params differing only in such members
                        // merge.
                        if (!leafMem.containsKey(memNumber)) {
                            Member member = leafMem.get(memNumber);
                            if (member != null) {
                                memNumber = member.getDimension().getShortNumber() + "None";
                                memberMap.put(dimNumber, memNumber);
                            } else {
                                memNumber = defNumber.get(dimNumber);
                                memberMap.put(dimNumber, memNumber);
                            }
                        }
                    } else if (!leafMem.containsKey(memNumber) && !dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
                        throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6%1\u4e0d\u5b58\u5728\u6216\u8005\u8be5\u7ef4\u5ea6\u6210\u5458\u4e0d\u662f\u660e\u7ec6\u8282\u70b9%2", "AdjustExternalInvokeServiceImpl_12", "epm-eb-mservice", dimNumber,
                                memNumber));
                    } else if (mapEntry.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                        memNumber = "EntityInput";
                        memberMap.put(mapEntry.getKey(), memNumber);
                    }
                    budgetKey.append("!").append(dimNumber).append("_").append(memNumber);
                }
                String budget = budgetKey.toString();
                // The merge replaces the earlier map with the newer one carrying the summed
                // amount. For example, amounts 30 and then -10 on the same key leave one entry
                // with adjust "20".
                if (dimMap.containsKey(budget)) {
                    Map<String, String> map = dimMap.get(budget);
                    String adjust_old = map.get("adjust");
                    String adjust = memberMap.get("adjust");
                    BigDecimal bigDecimal = new BigDecimal(adjust);
                    BigDecimal bigDecimal_old = new BigDecimal(adjust_old);
                    bigDecimal = bigDecimal.add(bigDecimal_old);
                    memberMap.put("adjust", bigDecimal.toPlainString());
                }
                dimMap.put(budget, memberMap);
            }
            return dimMap;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * key代表维度编码 value 代表非明细默认成员编码
     *
     * @param defDimension
     * @return
     */
    private Map<String, String> getDefNumber(LinkedList<Dimension> defDimension) {
        // Example: a custom dimension with shortNumber P maps to PNone.
        Map<String, String> map = new HashMap<>(16);
        for (Dimension dimension : defDimension) {
            map.put(dimension.getNumber(), dimension.getShortNumber() + "None");
        }
        return map;
    }

    /**
     * Fills numberAndDimemberId with one number-to-Member map per dimension, reading that
     * dimension's member table ordered by level. With isleaf true only leaf members are loaded, so
     * non-leaf numbers are absent from the maps.
     */
    private Map<String, Map<String, Member>> queryAllDimmems(List<Dimension> dimensions, boolean isleaf,
                                                             Map<String, Map<String, Member>> numberAndDimemberId) {
        for (Dimension dimension : dimensions) {
            String selectFiled = "id,name,number,parent.number,parent.id,parent.name,isleaf";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("dimension", "=", dimension.getId());
            if (isleaf) {
                qfBuilder.add("isleaf", "=", isleaf);
            }
            DataSet result = QueryServiceHelper.queryDataSet("epm", dimension.getMemberModel(), selectFiled,
                    qfBuilder.toArrays(), "level");
            Iterator<Row> rows = result.iterator();
            Map<String, Member> map = new HashMap<>(16);
            while (rows.hasNext()) {
                Row memberRow = rows.next();
                Member member = new Member(memberRow.getLong("id"), memberRow.getString("name"),
                        memberRow.getString("number"));
                member.setLeaf(memberRow.getBoolean("isleaf"));
                map.put(memberRow.getString("number"), member);
            }
            numberAndDimemberId.put(dimension.getNumber(), map);
        }
        return numberAndDimemberId;
    }

    /**
     * 查询业务单据联查预算维度
     *
     * @param dynamicObject
     * @param dimmember
     * @return
     */
    private Collection<IControlParam> queryOlapData(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // Queries control params only for the business field named in "filed". The toMap copies
        // exist only to log the request, and a JSON IOException is rethrown as KDBizException.
        try {
            Collection<Map<String, Object>> tmpColls = new ArrayList<>(16);
            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            Set<String> appilyValue = getAppilyValue(dimmember);
            Collection<IControlParam> iBudgetBalances = bgControlCaller
                    .queryDimensionMemberBySetFiled(dynamicObject, appilyValue);
            for (IBudgetBalance balance : (Collection<IBudgetBalance>) (Collection) iBudgetBalances) {
                tmpColls.add(balance.toMap());
            }
            log.info("begin" + JSONUtils.toString(tmpColls));
            return iBudgetBalances;
        } catch (IOException e) {
            log.error("queryOlapData", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Wraps the single "filed" value as the one-element field set passed to the control query.
     */
    private Set<String> getAppilyValue(Map<String, Object> dimmember) {
        Set<String> appilyFiled = new HashSet<>(16);
        appilyFiled.add(dimmember.get("filed").toString());
        return appilyFiled;
    }

    private void chenckAdjustfiled(Map<String, Object> dimmember) {
        // A null or empty map and a missing filed key both produce the same message.
        if (dimmember == null || dimmember.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684map\u53c2\u6570\u4e3a\u7a7a\u3002", "AdjustExternalInvokeServiceImpl_14", "epm-eb-mservice", new Object[0]));
        }

        if (dimmember.get("filed") == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684map\u53c2\u6570\u4e3a\u7a7a\u3002", "AdjustExternalInvokeServiceImpl_14", "epm-eb-mservice", new Object[0]));
        }
    }

    // 保存调入记录
    private void saveDataToLogTable(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // Writes one eb_adjustimpllog row in a requires-new transaction, copying the call's
        // inputs. The new member number and name are limited to 50 characters, as are the parent
        // kind's number and name when both are non-empty. Exceeding that throws before saving,
        // marks the transaction for rollback and rethrows as KDBizException.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("eb_adjustimpllog");
                DynamicObject kind = (DynamicObject) dimmember.get("proRootKind");
                doc.set("dyn", dynamicObject.toString());
                doc.set("userfield", dimmember.get("userId"));
                doc.set("newdimmemnumber", dimmember.get("new_dimmemNumber"));
                doc.set("newdimmemname", dimmember.get("new_dimmemName"));
                doc.set("entrytityname", dimmember.get("entrytityName"));
                doc.set("budgetmoney", dimmember.get("budgetMoney"));
                doc.set("budgetitem", dimmember.get("budgetitem"));
                doc.set("restoredata", dimmember.get("restoreData"));
                doc.set("usetime", TimeServiceHelper.now());
                // verify has already required these two inputs to be non-empty, so both reads
                // return text here.
                if (doc.getString("newdimmemnumber").length() > 50
                        || doc.getString("newdimmemname").length() > 50) {
                    throw new KDBizException(ResManager.loadKDString("\u7f16\u7801\u6216\u540d\u79f0\u8d85\u957f\uff0c\u6700\u592750\u3002", "AdjustExternalInvokeServiceImpl_73", "epm-eb-mservice", new Object[0]));
                }
                if (kind != null && !kind.getString("number").isEmpty() && !kind.getString("name").isEmpty()) {
                    if (kind.getString("number").length() > 50
                            || kind.getString("name").length() > 50) {
                        throw new KDBizException(ResManager.loadKDString("\u7f16\u7801\u6216\u540d\u79f0\u8d85\u957f\uff0c\u6700\u592750\u3002", "AdjustExternalInvokeServiceImpl_73", "epm-eb-mservice", new Object[0]));
                    }
                    doc.set("parentnumber", kind.get("number"));
                    doc.set("parentname", kind.get("name"));
                }
                doc.set("olddimmemberid", dynamicObject.getString("billno"));
                SaveServiceHelper.save(new DynamicObject[]{doc});
            } catch (Exception ex) {
                tx.markRollback();
                log.error("AdjustExternalInvokeServiceImpl", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 校验传入参数是否完整，不完整则抛出异常
     *
     * @param dimmember
     */
    private void verify(Map<String, Object> dimmember) {
        // Requires seven keys to be present with a non-empty string form. proRootKind and the key
        // names read later, such as proMemberIdKey, costOrgKey or costPeriodKey, are not checked
        // here.
        if (dimmember == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684map\u4e3anull", "AdjustExternalInvokeServiceImpl_18", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("new_dimmemNumber") == null
                || dimmember.get("new_dimmemNumber").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u65b0\u7684\u7ef4\u5ea6\u6210\u5458\u7f16\u7801\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_19", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("new_dimmemName") == null
                || dimmember.get("new_dimmemName").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u65b0\u7684\u7ef4\u5ea6\u6210\u5458\u540d\u5b57\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_20", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("userId") == null || dimmember.get("userId").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u7528\u6237id\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_21", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("entrytityName") == null || dimmember.get("entrytityName").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u5355\u636e\u4f53\u6807\u8bc6\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_22", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("budgetMoney") == null || dimmember.get("budgetMoney").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u8c03\u5242\u91d1\u989d\u6807\u8bc6\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_23", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("budgetitem") == null || dimmember.get("budgetitem").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u6807\u51c6\u9884\u7b97\u4e13\u9879\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_24", "epm-eb-mservice", new Object[0]));
        }
        if (dimmember.get("restoreData") == null || dimmember.get("restoreData").toString().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u8c03\u5242\u6307\u4ee4\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_25", "epm-eb-mservice", new Object[0]));
        }
    }

    /**
     * 删除调剂单
     *
     * @param billNumber
     * @return
     */
    @Override
    public ApiResult deleteAdjust(String billNumber) {
        // A null bill number throws. Otherwise the result is success only when exactly one
        // eb_adjpstbill row was deleted, and fail for any other count.
        if (billNumber == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u8c03\u5242\u5355\u7684\u5355\u636e\u7f16\u53f7\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_31", "epm-eb-mservice", new Object[0]));
        }
        try {
            int billno = DeleteServiceHelper.delete("eb_adjpstbill",
                    new QFilter[]{new QFilter("billno", "=", billNumber)});
            if (billno == 1) {
                Object msg = ResManager.loadKDString("\u5220\u9664\u6210\u529f", "AdjustExternalInvokeServiceImpl_32", "epm-eb-mservice", new Object[0]);
                return ApiResult.success(msg);
            } else {
                return ApiResult.fail(ResManager.loadKDString("\u5220\u9664\u5931\u8d25,\u8c03\u5242\u5355\u7684\u5355\u636e\u7f16\u7801\u4e0d\u5b58\u5728\u6216\u8005\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u68c0\u67e5", "AdjustExternalInvokeServiceImpl_33", "epm-eb-mservice", new Object[0]));
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 调剂接口 1.验证参数 2.查询新增维度和预算结余 3.如果是查询则直接返回 4.是否存在此维度成员 5.比对生成调剂数据 6.提交以外的指令生成调剂单并保存olap数据
     */
    private String AddOlapDimension_new(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // The operation code under restoreData selects the path. QueryBalance returns balances
        // without writing, and Submit only logs the comparison. Any other code creates the target
        // member if needed, writes one bill per group and saves OLAP data. ModelCacheContext is
        // removed in the finally block on every exit.
        try {
            // 判空
            if (dynamicObject == null) {
                throw new KDBizException(ResManager.loadKDString("\u4f20\u5165\u7684\u5bf9\u8c61\u4e3a\u7a7a", "AdjustExternalInvokeServiceImpl_39", "epm-eb-mservice", new Object[0]));
            }
            // Control params are queried for the whole business object, and an empty result stops
            // the call.
            Collection<IControlParam> iBudgetBalances = new BgControlCallerImpl().queryDimensionMember(dynamicObject);
            if (iBudgetBalances == null || iBudgetBalances.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("\u67e5\u8be2\u7684\u9884\u7b97\u4e0d\u5b58\u5728", "AdjustExternalInvokeServiceImpl_40", "epm-eb-mservice", new Object[0]));
            }
            List<Map<String, Object>> tmpColls = iBudgetBalances.stream().map(b -> b.toMap()).collect(Collectors.toList());
            log.info("adjustAudio : begin" + JSONUtils.toString(tmpColls));
            // 判断体系是否存在
            BizModel model = ((IBudgetBalance) iBudgetBalances.toArray()[0]).getBizModel();
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u5b58\u5728", "AdjustExternalInvokeServiceImpl_41", "epm-eb-mservice", new Object[0]));
            }
            // 判断页面上选中的维度和维度成员
            queryDimensionInfo(dynamicObject, dimmember);
            // adjustList为调剂信息
            // defDimension是自定义维度信息
            // dimensions 是模型下所有维度信息
            List<Map<String, String>> adjustList = new ArrayList<>(10);//存放调剂信息
            // getDimension fills this list with the non-system dimensions in dseq order.
            List<Dimension> defDimension = new ArrayList<>(6);//存放自定义维度信息
            // 查询模型下所有维度信息，并且把用户自定义维度信息放入defDimension中
            List<Dimension> dimensions = getDimension(model, defDimension);
            // Filled by isExitNotLeafdim with account number to dataset id, for non-EB models
            // only. It is later used to pick each row's dataset, the bill's dataset field and the
            // target cube.
            Map<String, String> accountNumAndBusModel = new HashMap<>();
            //iBudgetBalances_new为按维度成员重新查询的预算余额信息
            Collection<IBudgetBalance> iBudgetBalances_new = isExitNotLeafdim(iBudgetBalances, defDimension,
                    adjustList, dimmember, model, accountNumAndBusModel);
            tmpColls.clear();
            for (IBudgetBalance balance : iBudgetBalances_new) {
                tmpColls.add(balance.toMap());
            }
            log.info("adjustAudio : end" + JSONUtils.toString(tmpColls));
            // 如果当前为查询指令，则组装信息直接返回
            if (ProjectOperationEnum.QueryBalance.getIndex().equals(dimmember.get(RESTOREDATA))) {
                //此处需要增加单据维度信息，用于返回
                addDimmappingMessage(iBudgetBalances_new, iBudgetBalances, dimmember, model.isEBByModel());
                tmpColls.clear();
                for (IBudgetBalance balance : iBudgetBalances_new) {
                    tmpColls.add(balance.toMap());
                }
                // The last array element describes the project dimension rather than a balance:
                // its number, name, short number and id.
                Map<String, Object> defDimInfo = new HashMap<>(8);
                defDimInfo.put("number", dimmember.get("dimNum"));
                defDimInfo.put("name", dimmember.get("dimName"));
                defDimInfo.put("shortnumber", dimmember.get("dimeShortNum"));
                defDimInfo.put("id", dimmember.get("dimId"));
                tmpColls.add(defDimInfo);
                ModelCacheContext.remove();
                return JSONUtils.toString(tmpColls);
            }
            Map<String, List<Member>> dimMember = new HashMap<>(dimensions.size());
            Map<String, Map<String, String>> numberAndDimemberIdMap = new HashMap<>(16);
            // 查询当前模型下面是否存在此维度成员
            boolean isExit = queryDimAndDimmenberByModel(dimensions, numberAndDimemberIdMap, dimMember, dimmember);
            // When the member is missing, the lookup is repeated while holding a 30000 ms lock. A
            // member created by a concurrent call before the re-read is then seen, and the lock is
            // released once the re-read finishes.
            if (!isExit) {
                DLock lock = DLock.create("eb/AdjustExternalIAdjustExternal");
                try {
                    if (lock.tryLock(30000L)) {
                        // 双检查
                        isExit = queryDimAndDimmenberByModel(dimensions, numberAndDimemberIdMap, dimMember, dimmember);
                    } else {
                        throw new KDBizException(getLockErrorMessage("AdjustExternalInvokeServiceImpl/control"));
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    lock.unlock();
                }
            }
            // Emptied so it can collect the final rows to save after the bills are built.
            adjustList.clear();
            // 进行比对，返回所有涉及的单据数据
            List<List<Map<String, String>>> billLists = compareMemberMap(iBudgetBalances_new, iBudgetBalances,
                    dynamicObject, dimmember, adjustList, model);
            // Submit performs no member, bill or OLAP writes; it only logs the compared rows and
            // returns a localized confirmation.
            if (!ProjectOperationEnum.Submit.getIndex().equals(dimmember.get(RESTOREDATA))) {
                // 此部分用于查询需要更新预算的信息
                if (billLists.size() == 0) {
                    log.info("adjustAudio : \u65e0\u53ef\u8c03\u5242\u6570\u636e\uff0c\u76f4\u63a5\u8fd4\u56de\u3002");
                    // No group had a non-zero amount, so nothing is written and null is returned.
                    return null;
                }
                log.info("adjustAudio : after compare info" + SerializationUtils.toJsonString(billLists));
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // 判断父节点是否存在如不存在创建父节点
                        DynamicObject parentNode = changeParentOrCreatParentNode(isExit, dimmember, model);
                        if (isExit) {
                            // For an existing member, its budget and balance are read and checked.
                            // A newly created member keeps the budget 0 and the final amount set
                            // by compareMemberMap.
                            setNewDimBudget(billLists, dimmember, model);
                            log.info("adjustAudio : final info" + SerializationUtils.toJsonString(billLists));
                        } else {
                            DynamicObject member = createMember(dimmember.get("new_dimmemNumber").toString(),
                                    dimmember.get("new_dimmemName").toString(), dimmember, model, parentNode);
                            // Records the new member's id under its number so createAdjusstBill
                            // can resolve it, because the map was filled before the member
                            // existed.
                            numberAndDimemberIdMap.get(dimmember.get("dimNum").toString()).put(member.getString("number"),
                                    member.getString("id"));
                            log.info("adjustAudio : create member success " + member.toString());
                        }
                    } catch (Exception ex) {
                        tx.markRollback();
                        log.error("adjustAudio : error :", ex);
                        throw new KDBizException(ex.getMessage());
                    }
                }
                //刷新缓存，并校验新成员已能从缓存中获取
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(model.getId(), true);
                String dimNum = dimmember.get("dimNum").toString();
                String memNumber = dimmember.get("new_dimmemNumber").toString();
                kd.epm.eb.common.cache.impl.Member newMember = orCreate.getMember(dimNum, memNumber);
                if (newMember == null) {
                    throw new KDBizException(String.format("%s.%s cannot be found from cache", dimNum, memNumber));
                }
                // 写入日志
                writeLog(dynamicObject, billLists, dimmember.get(RESTOREDATA).toString());
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        if (!model.isEBByModel()) {
                            // Each row gets the default "<shortNumber>None" member for every
                            // dimension of its account's dataset that the row lacks, so the cells
                            // for that dataset are complete.
                            addDimensionInfo(billLists, accountNumAndBusModel, orCreate);
                        }
                        List<DynamicObject> saveDatas = new ArrayList<>(billLists.size());
                        for (List<Map<String, String>> billList : billLists) {
                            // One bill is built per group from compareMemberMap, and all are saved
                            // together in one call inside this transaction.
                            saveDatas.add(createAdjusstBill(billList, numberAndDimemberIdMap, defDimension, dimmember, model, accountNumAndBusModel, orCreate));
                        }
                        SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                        //处理olap数据
                        for (List<Map<String, String>> billList : billLists) {
                            adjustList.addAll(billList);
                        }
                        // Budget, adjust and final keys are stripped, but the money field stays
                        // because saveOlapData and getIKdCells read it as the cell value.
                        removeOtherData(adjustList, false);
                        if (model.isEBByModel()) {
                            saveOlapData(adjustList, model.getId(), model.getCubeNumber());
                        } else {
                            //需要将元组进行划分，保存到不同立方体上。
                            Map<String, List<IKDCell>> iKdCells = getIKdCells(adjustList, model, accountNumAndBusModel);
                            for (Map.Entry<String, List<IKDCell>> entry : iKdCells.entrySet()) {
                                saveOlapDataToBgmd(orCreate, model, entry.getValue(), Long.parseLong(entry.getKey()));
                            }
                        }
                        // The reply lists all generated bill numbers, the saved rows and the model
                        // number, each as a JSON string.
                        Map<String, String> returnMessage = new HashMap<>(8);
                        returnMessage.put("billNumbers", SerializationUtils.toJsonString(saveDatas.stream().map(d -> d.getString("billno")).collect(Collectors.toList())));
                        returnMessage.put("dimMessage", SerializationUtils.toJsonString(adjustList));
                        returnMessage.put("model", model.getNumber());
                        log.info("adjustAudio : " + SerializationUtils.toJsonString(returnMessage));
                        return SerializationUtils.toJsonString(returnMessage);
                    } catch (Exception ex) {
                        tx.markRollback();
                        log.error("adjustAudio : error : ", ex);
                        throw new KDBizException(ex.getMessage());
                    }
                }
            } else {
                ModelCacheContext.remove();
                writeLog(dynamicObject, billLists, dimmember.get(RESTOREDATA).toString());
                return ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f", "AdjustExternalInvokeServiceImpl_42", "epm-eb-mservice", new Object[0]);
            }
        } catch (Exception ex) {
            log.error("adjustAudio : error : ", ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            ModelCacheContext.remove();
        }
    }

    /**
     * 此处获取维度信息，如果用户录入了父节点则为用户父节点信息、如果没有则以维度作为父节点
     *
     * @param dynamicObject
     * @param dimmember
     */
    private void queryDimensionInfo(DynamicObject dynamicObject, Map<String, Object> dimmember) {
        // 根据子表信息进行查询维度编码和名称信息
        DynamicObjectCollection entrytityName = dynamicObject
                .getDynamicObjectCollection(dimmember.get("entrytityName").toString());
        // Reads the project member id from the first row of the entry collection named by
        // entrytityName, using the field named by proMemberIdKey, then loads that member's
        // dimension. The parent number and name come from proRootKind when both are non-empty,
        // otherwise from the dimension itself.
        if (entrytityName.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("\u672a\u68c0\u6d4b\u5230\u8c03\u7528\u9884\u7b97\u5206\u5f55\u5355\u636e\u4f53\u5185\u5bb9", "AdjustExternalInvokeServiceImpl_43", "epm-eb-mservice", new Object[0]));
        }
        String oldMemberId = ((DynamicObject) entrytityName.get(0))
                .getString(dimmember.get("proMemberIdKey").toString());
        QFBuilder qfBuilder = new QFBuilder("id", "=", IDUtils.toLong(oldMemberId));
        DynamicObject member = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "dimension", qfBuilder.toArray());
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("\u9884\u7b97\u9879\u76eeid\u5bf9\u5e94\u7684\u6210\u5458\u4e0d\u5b58\u5728", "AdjustExternalInvokeServiceImpl_44", "epm-eb-mservice", new Object[0]));
        }
        qfBuilder.clear();
        // 查询维度信息
        String dimId = member.getString("dimension");
        qfBuilder.add("id", "=", IDUtils.toLong(member.getString("dimension")));
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "number,name,shortnumber",
                qfBuilder.toArray());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("\u9884\u7b97\u7ef4\u5ea6\u4e0d\u5b58\u5728", "AdjustExternalInvokeServiceImpl_45", "epm-eb-mservice", new Object[0]));
        }
        // 维度信息
        dimmember.put("dimId", dimId);
        dimmember.put("dimNum", dimension.getString("number"));
        dimmember.put("dimName", dimension.getString("name"));
        dimmember.put("dimeShortNum", dimension.getString("shortnumber"));
        DynamicObject proRootKind = (DynamicObject) dimmember.get("proRootKind");
        if (proRootKind == null || proRootKind.getString("number").isEmpty()
                || proRootKind.getString("name").isEmpty()) {
            dimmember.put("parentNum", dimmember.get("dimNum"));
            dimmember.put("parentName", dimmember.get("dimName"));
        } else {
            dimmember.put("parentNum", proRootKind.getString("number"));
            dimmember.put("parentName", proRootKind.getString("name"));
        }
    }

    /**
     * 数据结构说明
     * <p>
     * adjustDataList 所有调整的元组信息 1.List<List> ===》 List 代理一条数据的调整信息 2. 层次关系代表 对于相同元组信息
     * key (account,entity,period)的元组数据需要处理方式
     * 1.数据调往同一个调整项目 ，创建一条数据 2.数据调往不同调整项目 转调一条转入一条数据
     * <p>
     * e.g.:  源数据
     * "name": "1.差旅费","number": "2018101",
     * "name": "2.补助费用","number": "2018100",
     * "name": "W部门-Ⅱ","number": "YXFW",
     * "name": "2018年", "number": "2018",
     * "name": "1月","number": "M01",
     * "name": "预算录入状态",number": "BudgetEntry",
     * "name": "调整","number": "FY2018.M01",
     * "name": "差旅费","number": "I1001", "longnumber": "FY2018.M01!I1001",
     * *
     * * 调增数据 new
     * "new_dimmemnumber": "new_01",
     * "name": "2.补助费用","number": "2018100",
     * "name": "W部门-Ⅱ","number": "YXFW",
     * "name": "2018年", "number": "2018",
     * "name": "1月","number": "M01",
     * "name": "预算录入状态",number": "BudgetEntry",
     * "name": "调整","number": "FY2018.M01",
     * "name": "补助费用","number": "I1002", "longnumber": "FY2018.M01!i1002",
     * <p>
     * 调出数据 old
     * "name": "1.差旅费","number": "2018101",
     * "name": "2.补助费用","number": "2018100",
     * "name": "W部门-Ⅱ","number": "YXFW",
     * "name": "2018年", "number": "2018",
     * "name": "1月","number": "M01",
     * "name": "预算录入状态",number": "BudgetEntry",
     * "name": "调整","number": "FY2018.M01",
     * "name": "补助费用","number": "I1002", "longnumber": "FY2018.M01!i1002",
     *
     * @param iBudgetBalances_new
     * @param iBudgetBalances
     * @param dynamicObject
     * @param dimmember
     * @param adjustList
     * @return
     */
    private List<List<Map<String, String>>> compareMemberMap(Collection<IBudgetBalance> iBudgetBalances_new,
                                                             Collection<IControlParam> iBudgetBalances, DynamicObject dynamicObject, Map<String, Object> dimmember,
                                                             List<Map<String, String>> adjustList, BizModel model) {
        // 判断是否为EB模型
        boolean isEb = model.isEBByModel();
        // 业务科目、组织与预算科目、组织的对应关系
        Map<String, String> accountMapper = new HashMap<>(16), entityMappper = new HashMap<>(16);
        // 业务科目编码与名称
        Map<String, String> bizNumAndName = new HashMap<>(16);
        // Groups the business entry rows first by budget account, budget entity and period text,
        // then by project member number. For each project member it sums the row amounts, checks
        // the sum against that combination's balance, and emits a row that moves the sum out. Each
        // group then gets one extra row moving the group total into the new member. Each returned
        // inner list becomes one bill, and its last element is always that new-member row.
        BigDecimal zero = BigDecimal.ZERO;
        String account = "Account";
        String entity = "Entity";
        // Maps request-side account and entity numbers to the budget-side numbers of the same
        // param, and keeps the request account names for the shortage message.
        for (IControlParam ic : iBudgetBalances) {
            Member reqMember = ic.getReqMember(account);
            String reqNum = reqMember.getNumber();
            accountMapper.put(reqNum, ic.getAccount(true).getNumber());
            entityMappper.put(ic.getReqMember(entity).getNumber(), ic.getOrgUnit(true).getNumber());
            bizNumAndName.put(reqNum, reqMember.getName());
        }
        String proDimNum = dimmember.get("dimNum").toString();
        // 获取维度信息（不包含科目、组织）：
        Map<String, String> commonDimData = getCommonDimMap(iBudgetBalances_new.iterator().next(), proDimNum, isEb);
        //非eb模型需要setmetric
        if (!isEb) {
            // The metric is looked up only when the first balance carried none.
            commonDimData.computeIfAbsent("Metric", v -> getDefauteMetric(dynamicObject, model));
        }
        final String newMemberNum = dimmember.get("new_dimmemNumber").toString();
        // 外部传入的为单据体模型
        final String proEntityKey = dimmember.get("costOrgKey").toString() + ".number";
        final String proAccountKey = dimmember.get("budgetitem").toString() + ".number";
        final String proDimkey = dimmember.get("ebMemberNumKey").toString();
        //数据结构=====》account+Entity+period{单据i 单据体j,sum}
        Map<String, Map<String, List<DynamicObject>>> groupObject = new HashMap<>(16);
        DynamicObjectCollection entrytityName = dynamicObject
                .getDynamicObjectCollection(dimmember.get("entrytityName").toString());
        // 排除预控模型下调用业务金额为0的数据。
        List<DynamicObject> collect = entrytityName.stream().filter(d -> zero.compareTo(getBudgetMoney(d, dimmember)) != 0)
                .collect(Collectors.toList());
        for (DynamicObject object : collect) {
            String accountNum = accountMapper.get(object.getString(proAccountKey));
            String entityNum = entityMappper.get(object.getString(proEntityKey));
            if (accountNum != null && entityNum != null) {
                // The key concatenates without separators. For example, budget account A1, entity
                // E1 and a March 2019 date in an EB model give "A1E1FY2019M_M03".
                String key = accountNum + entityNum + prasePeriods(isEb, object, dimmember);
                Map<String, List<DynamicObject>> listMap = groupObject.get(key);
                if (listMap == null) {
                    listMap = new HashMap<>(16);
                    groupObject.put(key, listMap);
                }
                String ebProKey = object.getString(proDimkey);
                List<DynamicObject> objects = listMap.get(ebProKey);
                if (objects == null) {
                    objects = new ArrayList<>(10);
                    listMap.put(ebProKey, objects);
                }
                objects.add(object);
            } else {
                throw new KDBizException(ResManager.loadKDString("\u4e1a\u52a1\u5b57\u6bb5\u4e0e\u9884\u7b97\u7ef4\u5ea6\u6210\u5458\u4e0d\u5339\u914d\uff0c\u8bf7\u68c0\u67e5\u9884\u7b97\u63a7\u5236\u914d\u7f6e\u3002", "AdjustExternalInvokeServiceImpl_46", "epm-eb-mservice",
                        new Object[0]));
            }
        }
        //公共dim和预算关联，
        Map<String, IBudgetBalance> groupBudget = new HashMap<>(16);
        for (IBudgetBalance iBudgetBalance : iBudgetBalances_new) {
            String key = getKey(iBudgetBalance, dimmember, isEb);
            groupBudget.put(key, iBudgetBalance);
        }
        //数据结构{单据i 单据体j{公共}}
        List<List<Map<String, String>>> adjustDataList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entry : groupObject.entrySet()) {
            List<Map<String, String>> billList = new ArrayList<>(entry.getValue().size());
            for (Map.Entry<String, List<DynamicObject>> listEntry : entry.getValue().entrySet()) {
                // The key shape matches getKey, which appends the Year and Period numbers (or
                // BudgetPeriod) and the project member to account and entity. The lookup succeeds
                // only when those period numbers concatenate to the same text that prasePeriods
                // built.
                IBudgetBalance iBudgetBalance = groupBudget.get(entry.getKey() + listEntry.getKey());
                if (iBudgetBalance == null) {
                    throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u9884\u7b97\u7ef4\u5ea6\u5339\u914d\u503c\uff0c\u8bf7\u68c0\u67e5\u63a7\u5236\u914d\u7f6e\u3002", "AdjustExternalInvokeServiceImpl_47", "epm-eb-mservice", new Object[0]));
                }
                // Each row starts from the shared dimensions, then receives its project member,
                // budget-side account and entity, and period members.
                Map<String, String> mapRow = new HashMap<>(commonDimData);
                mapRow.put(proDimNum, listEntry.getKey());
                mapRow.put("Account", iBudgetBalance.getAccount(true).getNumber());
                mapRow.put("Entity", iBudgetBalance.getOrgUnit(true).getNumber());
                if (isEb) {
                    mapRow.put("Year", iBudgetBalance.getMember(true, "Year").getNumber());
                    mapRow.put("Period", iBudgetBalance.getMember(true, "Period").getNumber());
                } else {
                    mapRow.put("BudgetPeriod", iBudgetBalance.getMember(true, "BudgetPeriod").getNumber());
                }
                // 调整预算值
                BigDecimal adjustMoney = BigDecimal.ZERO;
                List<DynamicObject> value = listEntry.getValue();
                for (DynamicObject object : value) {
                    adjustMoney = adjustMoney.add(getBudgetMoney(object, dimmember));
                }
                // A project member whose amounts cancel out, for example 50 and -50, produces no
                // row.
                if (zero.compareTo(adjustMoney) == 0) {
                    continue;
                }
                Object operate = dimmember.get(RESTOREDATA);
                //跟预提状态点策略，如果关闭或者反审核需要反向调剂，将负数转为正数释放预算
                if (ProjectOperationEnum.Auditee.getIndex().equals(operate)
                        || ProjectOperationEnum.Close.getIndex().equals(operate)) {
                    adjustMoney = BigDecimal.ZERO.subtract(adjustMoney);
                }
                // A null balance counts as zero, so any positive sum then fails the check below.
                BigDecimal balane = iBudgetBalance.getBalance() == null ? BigDecimal.ZERO : iBudgetBalance.getBalance();
                // With balance 80 and sum 100, 80 - 100 = -20 and the call throws, naming the
                // business account from the group's first row together with its name.
                if (balane.subtract(adjustMoney).compareTo(BigDecimal.ZERO) < 0) {
                    //累计进行比较。
                    String number = value.get(0).getString(proAccountKey);
                    log.info("\u4f59\u989d\u4e0d\u8db3\uff1a" + SerializationUtils.toJsonString(mapRow));
                    throw new KDBizException(
                            ResManager.loadResFormat("\u6807\u51c6\u9884\u7b97\u9879%1(%2)\u7684\u9884\u7b97\u4f59\u989d\u4e0d\u8db3", "AdjustExternalInvokeServiceImpl_48", "epm-eb-mservice",
                                    bizNumAndName.get(number), number));
                }
                BigDecimal budget = iBudgetBalance.getBudget() == null ? BigDecimal.ZERO : iBudgetBalance.getBudget();
                mapRow.put(KEY_BUDGET, budget.toPlainString());
                // Example: budget 500 and sum 120 give adjust -120, and final and money of 380.
                mapRow.put(KEY_ADJUST, BigDecimal.ZERO.subtract(adjustMoney).toPlainString());//正数转负数
                budget = budget.subtract(adjustMoney);
                mapRow.put(FINALBUDGET, budget.toPlainString());
                mapRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), budget.toPlainString());
                billList.add(mapRow);
            }
            if (billList.size() == 0) {
                continue;
            }
            //组装新增维度成员数据 每一组为一个调剂单
            Map<String, String> mapNew = new HashMap<>(billList.get(0));
            mapNew.put(proDimNum, newMemberNum);
            BigDecimal budget = BigDecimal.ZERO;
            mapNew.put(KEY_BUDGET, budget.toPlainString());
            //此处累积调出值，再取反作为调入值
            BigDecimal adjustNew = BigDecimal.ZERO;
            for (Map<String, String> map : billList) {
                adjustNew = adjustNew.add(new BigDecimal(map.get(KEY_ADJUST)));
            }
            // The in-amount is minus the sum of the out adjusts. Out rows of -120 and -30 give
            // +150, which becomes both the adjust and the final amount because the budget starts
            // at 0 here.
            adjustNew = BigDecimal.ZERO.subtract(adjustNew);
            if (adjustNew.compareTo(zero) == 0) {
                continue;
            }
            mapNew.put(KEY_ADJUST, adjustNew.toPlainString());
            mapNew.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), budget.add(adjustNew).toPlainString());
            mapNew.put(FINALBUDGET, adjustNew.toPlainString());
            billList.add(mapNew);
            adjustDataList.add(billList);
        }
        return adjustDataList;
    }

    /**
     * 自动获取度量字段。
     *
     * @param dynamicObject 单据对象模型
     * @param model
     * @return
     */
    private String getDefauteMetric(DynamicObject dynamicObject, BizModel model) {
        // Reads the registered business time field, the second entry of the registration array. It
        // then picks the metric from this model's dimension match rule for the bill type that is
        // effective at that date: effective time not after the date, and invalid time empty or
        // later. No matching rule, or an empty metric, throws.
        String entityNumber = EntityUtils.getEntityNumber(dynamicObject);
        //注册业务时间控制字段
        String[] props = BgRegisterUtils.queryRegisterBizUnit(entityNumber);
        // Fewer than three registered properties are reported through
        // ControlException.notDefaultBizProp before index 1 is read.
        if (props.length < 3) {
            ControlException.notDefaultBizProp(entityNumber);
        }
        String bizTimeProperty = props[1];
        Date date = dynamicObject.getDate(bizTimeProperty);
        // 查询维度匹配规则中的度量
        QFBuilder qfBuilder = new QFBuilder("model", "=", model.getId());
        qfBuilder.add("entryentity.subentryentity.bill.number", "=", entityNumber);
        qfBuilder.add("entryentity.subentryentity.effectivetime", "<=", date);
        QFilter qFilter = new QFilter("entryentity.subentryentity.invalidtime", "is null", null);
        qFilter.or(new QFilter("entryentity.subentryentity.invalidtime", ">", date));
        qfBuilder.add(qFilter);
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimmaterule", "entryentity.subentryentity.metricfield.number", qfBuilder.toArray());
        if (object == null || StringUtils.isEmpty(object.getString("entryentity.subentryentity.metricfield.number"))) {
            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u7ef4\u5ea6\u5339\u914d\u89c4\u5219\u9ed8\u8ba4\u5ea6\u91cf", "AdjustExternalInvokeServiceImpl_50", "epm-eb-mservice", new Object[0]));
        }
        return object.getString("entryentity.subentryentity.metricfield.number");
    }

    /**
     * computeIfAbsent only fills gaps, so members already in a row are kept. Each row's account
     * must be in accountNumAndBusModel for its dataset id to parse.
     */
    private void addDimensionInfo(List<List<Map<String, String>>> billLists, Map<String, String> accountNumAndBusModel,
                                  IModelCacheHelper orCreate) {
        // 查询科目所包含的维度，缺失的维度补充为默认成员
        for (List<Map<String, String>> billList : billLists) {
            for (Map<String, String> map : billList) {
                List<Dimension> dimensionList = orCreate.getDimensionList(Long.parseLong(accountNumAndBusModel.get(map.get("Account"))));
                for (Dimension d : dimensionList) {
                    map.computeIfAbsent(d.getNumber(), v -> d.getShortNumber() + "None");
                }
            }
        }
    }

    /**
     * 获取公共维度信息，返回map结构map中包含除proDimNum，科目、组织
     *
     * @param balanceObject
     * @param proDimNum
     * @param isEb
     * @return
     */
    private Map<String, String> getCommonDimMap(IBudgetBalance balanceObject, String proDimNum, boolean isEb) {
        // Builds number-only copies of the first balance's BUDGET_MEMBER entries; Collectors.toMap
        // throws on a null member number.
        Map<String, Member> map = (Map<String, Member>) ((BudgetBalance) balanceObject).get("BUDGET_MEMBER");
        Map<String, String> commonMap = map.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getNumber()));
        commonMap.remove(proDimNum);
        commonMap.remove("Account");
        commonMap.remove("Entity");
        if (isEb) {
            commonMap.remove("Year");
            commonMap.remove("Period");
        } else {
            commonMap.remove("BudgetPeriod");
        }
        return commonMap;
    }

    /**
     * Builds one adjustment bill for a group without saving it: eb_adjpstbill for EB models,
     * bgm_adjpstbill otherwise. The header, entity and account come from the first row, which
     * shares account, entity and period with every row from compareMemberMap. Values read from
     * numberAndDimemberIdMap are member id strings. Only the four listed operation codes set a
     * reason text.
     */
    private DynamicObject createAdjusstBill(List<Map<String, String>> billList,
                                            Map<String, Map<String, String>> numberAndDimemberIdMap, List<Dimension> defDimension, Map<String, Object> dimmember,
                                            BizModel model, Map<String, String> accountNumAndBusModel, IModelCacheHelper modelContext) {
        String codeRuleNumber = getCodeRuleNumber("eb_adjpstbill", null);
        String userId = dimmember.get("userId").toString();
        DynamicObject adjpstbillDoc = null;
        if (model.isEBByModel()) {
            adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("eb_adjpstbill");
        } else {
            adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("bgm_adjpstbill");
        }
        long adjpstId = GlobalIdUtil.genGlobalLongId();
        adjpstbillDoc.set("billno", codeRuleNumber);
        adjpstbillDoc.set("billstatus", "E");
        adjpstbillDoc.set("applier", userId);
        adjpstbillDoc.set("applydate", TimeServiceHelper.now());
        adjpstbillDoc.set("billtype", "2");
        String dimnumber = dimmember.get("new_dimmemNumber").toString();
        if (ProjectOperationEnum.Auditee.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("\u7acb\u9879\u5355\u53cd\u5ba1\u6838\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_51", "epm-eb-mservice", dimnumber));
        } else if (ProjectOperationEnum.Close.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("\u7acb\u9879\u5355\u5173\u95ed\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_52", "epm-eb-mservice", dimnumber));
        } else if (ProjectOperationEnum.Audit.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("\u7acb\u9879\u5355\u5ba1\u6838\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_53", "epm-eb-mservice", dimnumber));
        } else if (ProjectOperationEnum.Closeable.getIndex().equals(dimmember.get(RESTOREDATA))) {
            adjpstbillDoc.set("adjustreason",
                    ResManager.loadResFormat("\u7acb\u9879\u5355\u53cd\u5173\u95ed\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_54", "epm-eb-mservice", dimnumber));
        }
        setUserMessage(adjpstbillDoc, Long.parseLong(userId));
        Map<String, String> adjpstDataMap = billList.get(0);
        if (model.isEBByModel()) {
            DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
            DynamicObject periodDoc = multperiod.addNew();
            periodDoc.set("fbasedataid",
                    numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                            .get(adjpstDataMap.get(SysDimensionEnum.Period.getNumber())));
            adjpstbillDoc.set("year",
                    numberAndDimemberIdMap.get(SysDimensionEnum.Year.getNumber())
                            .get(adjpstDataMap.get(SysDimensionEnum.Year.getNumber())));
        } else {
            // Non-EB bills carry the dataset of the first row's account and the model's control
            // business model.
            adjpstbillDoc.set("dataset", accountNumAndBusModel.get(adjpstDataMap.get("Account")));
            adjpstbillDoc.set("bizmodel", model.getControlBusModelId());
            DynamicObjectCollection multiBudgetPeriod = adjpstbillDoc.getDynamicObjectCollection("budgetperiods");
            DynamicObject budgetPeriodDoc = multiBudgetPeriod.addNew();
            budgetPeriodDoc.set("fbasedataid",
                    numberAndDimemberIdMap.get(SysDimensionEnum.BudgetPeriod.getNumber())
                            .get(adjpstDataMap.get(SysDimensionEnum.BudgetPeriod.getNumber())));
        }
        adjpstbillDoc.set("model", model.getId());
        adjpstbillDoc.set("datatype",
                numberAndDimemberIdMap.get(SysDimensionEnum.DataType.getNumber())
                        .get(adjpstDataMap.get(SysDimensionEnum.DataType.getNumber())));
        adjpstbillDoc.set("version",
                numberAndDimemberIdMap.get(SysDimensionEnum.Version.getNumber())
                        .get(adjpstDataMap.get(SysDimensionEnum.Version.getNumber())));
        adjpstbillDoc.set("changetype",
                numberAndDimemberIdMap.get(SysDimensionEnum.ChangeType.getNumber())
                        .get(adjpstDataMap.get(SysDimensionEnum.ChangeType.getNumber())));
        adjpstbillDoc.set("currency",
                numberAndDimemberIdMap.get(SysDimensionEnum.Currency.getNumber())
                        .get(adjpstDataMap.get(SysDimensionEnum.Currency.getNumber())));
        adjpstbillDoc.set("id", adjpstId);
        String entityId = numberAndDimemberIdMap.get(SysDimensionEnum.Entity.getNumber())
                .get(adjpstDataMap.get(SysDimensionEnum.Entity.getNumber()));
        String accountNum = adjpstDataMap.get(SysDimensionEnum.Account.getNumber());
        String accountId = numberAndDimemberIdMap.get(SysDimensionEnum.Account.getNumber()).get(accountNum);
        DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < billList.size(); i++) {
            Map<String, String> map = billList.get(i);
            DynamicObject doc = adjdetailentity.addNew();
            // Every detail row gets seq 1 and ordersign "i:1", so rows differ only by the index in
            // ordersign.
            doc.set("seq", 1);
            doc.set("entity", entityId);
            doc.set("account", accountId);
            if (model.isEBByModel()) {
                doc.set("period",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                                .get(map.get(SysDimensionEnum.Period.getNumber())));
            } else {//科目维度需要取自身对应的
                doc.set("metric",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Metric.getNumber())
                                .get(map.get(SysDimensionEnum.Metric.getNumber())));
                doc.set("budgetperiod",
                        numberAndDimemberIdMap.get(SysDimensionEnum.BudgetPeriod.getNumber())
                                .get(map.get(SysDimensionEnum.BudgetPeriod.getNumber())));
                // For non-EB models, the custom dimensions are the non-system ones of the
                // account's dataset, recomputed for each row. In EB models the caller's list is
                // used and sorted in place.
                defDimension = modelContext.getDimensionList(Long.parseLong(accountNumAndBusModel.get(accountNum))).stream()
                        .filter(d -> !d.isPreset()).collect(Collectors.toList());
            }
            defDimension.sort(getComparator());
            doc.set("groupnum", 1);
            // At most six custom dimensions are written, customdim1 to customdim6, in seq order.
            for (int j = 0; j < defDimension.size() && j < 6; j++) {
                String defDimNum = defDimension.get(j).getNumber();
                doc.set("customdim" + (j + 1),
                        numberAndDimemberIdMap.get(defDimNum).get(map.get(defDimNum)));
            }
            doc.set("budgetdata", map.get(KEY_BUDGET));
            doc.set("adjustdata", map.get(KEY_ADJUST));
            doc.set("finaldata", map.get(FINALBUDGET));
            // Checked numerically after the fields are set; any zero adjust aborts building the
            // bill.
            if (BigDecimal.ZERO.compareTo(new BigDecimal(map.get(KEY_ADJUST))) == 0) {
                throw new KDBizException(ResManager.loadKDString("\u8c03\u6574\u6570\u4e3a\u96f6\uff0c\u8bf7\u5148\u786e\u8ba4", "AdjustExternalInvokeServiceImpl_10", "epm-eb-mservice", new Object[0]));
            }
            doc.set("ordersign", i + ":" + 1);
        }
        return adjpstbillDoc;
    }

    /**
     * 使用维度排序号进行排序
     *
     * @return
     */
    private Comparator getComparator() {
        // Orders dimensions by ascending seq, returning -1, 0 or 1 from the difference of the two
        // seq values.
        Comparator<Dimension> comparator = new Comparator<Dimension>() {
            @Override
            public int compare(Dimension o1, Dimension o2) {
                int seq = o1.getSeq() - o2.getSeq();
                return seq > 0 ? 1 : seq < 0 ? -1 : 0;
            }
        };
        return comparator;
    }

    /**
     * 查询父节点，不存在则创建
     *
     * @param isExit
     * @param dimmember
     * @param model
     */
    private DynamicObject changeParentOrCreatParentNode(boolean isExit, Map<String, Object> dimmember,
                                                        BizModel model) {
        // Looks up the parent by parentNum within the model and project dimension. When it is
        // missing, it is created under the member numbered like the dimension. The returned row
        // then serves as parent for a new member.
        QFBuilder qf = new QFBuilder("model", "=", model.getId());
        qf.add("dimension", "=", IDUtils.toLong(dimmember.get("dimId")));
        qf.add("number", "=", dimmember.get("parentNum"));
        DynamicObject parentDynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree",
                "id,number,longnumber,isleaf,level", qf.toArrays());
        // 父节点不存在时创建新父节点
        if (parentDynamicObject == null) {
            parentDynamicObject = createMember(dimmember.get("parentNum").toString(),
                    dimmember.get("parentName").toString(), dimmember, model, null);
        }
        return parentDynamicObject;
    }

    /**
     * 创建用户自定义维度成员
     *
     * @param dimmember
     * @param model
     * @param parent
     */
    private DynamicObject createMember(String dimmemNumber, String dimmemName, Map<String, Object> dimmember, BizModel model, DynamicObject parent) {
        // With no parent given, the member numbered like the dimension in the same model is used
        // as parent. After the tree row is written, the number is added to the cube of every
        // dataset of this dimension, using the model's default config from
        // ShrekConfigServiceHelper.
        String dimId = dimmember.get("dimId").toString();
        String dimNumber = dimmember.get("dimNum").toString();
        if (parent == null) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", model.getId());
            qf.add("dimension", "=", IDUtils.toLong(dimId));
            qf.add("number", "=", dimNumber);
            parent = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree",
                    "id,number,longnumber,isleaf,level", qf.toArray());
        }
        DynamicObject memberToEb = createMemberToEb(DBServiceHelper.genGlobalLongId(), dimmemNumber, dimmemName, dimmember, parent, model);
        // 获取模型缓存
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(model.getId());
        Model modelobj = orCreate.getModelobj();
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelobj);
        kd.epm.eb.common.cache.impl.Member member = new kd.epm.eb.common.cache.impl.Member();
        member.setNumber(dimmemNumber);
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(8);
        members.add(member);
        // 创建维度成员同时向立方体插入增量维度成员
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(model.getId(), "epm_model");
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(modelObj, dimNumber);
        ShrekOlapServiceHelper.addCubeMembers(modelobj, datasets, dimNumber, members, config);
        return memberToEb;
    }

    /**
     * Builds a leaf tree row one level below parent, with longnumber made by appending "!" and the
     * number. For example, parent "PRJ" at level 1 and number "N01" give "PRJ!N01" at level 2. If
     * a row with this number already exists in the same model and dimension, only its name is
     * updated. Either way, the parent is then marked non-leaf if it was a leaf.
     */
    private DynamicObject createMemberToEb(Long memberid, String memNum, String memName,
                                           Map<String, Object> dimmember, DynamicObject parent, BizModel model) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        object.set("modifier", userId);
        object.set("modifytime", now);
        object.set("status", "C");
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("enable", "1");
        object.set("membersource", "4");
        object.set("storagetype", "2");
        object.set("isleaf", "1");
        object.set("aggoprt", "1");
        object.set("id", memberid);
        object.set("number", memNum);
        object.set("name", memName);
        object.set("parent", parent.getString("id"));
        object.set("model", model.getId());
        object.set("dimension", dimmember.get("dimId").toString());
        object.set("longnumber", parent.getString("longnumber") + "!" + memNum);
        object.set("datatype", "0");
        object.set("level", parent.getInt("level") + 1);
        // The ordering value comes from DimensionServiceHelper for the parent's children in this
        // table.
        object.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"), "epm_userdefinedmembertree", "AdjustExternalInvokeServiceImpl"));
        // 已存在同编码成员时只更新名称
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", model.getId());
        builder.add("dimension", "=", IDUtils.toLong(dimmember.get("dimId")));
        builder.add("number", "=", memNum);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree"
        ,"id,name,number,modifier,modifytime,creator,createtime",builder.toArray());
        if(dynamicObject == null){
            SaveServiceHelper.save(new DynamicObject[]{object});
        }else {
            dynamicObject.set("name",memName);
            object.set("modifier", userId);
            object.set("modifytime", now);
            object.set("creator", userId);
            object.set("createtime", now);
            SaveServiceHelper.update(dynamicObject);
        }
        // 设置父节点为非叶子节点
        log.info("load from epm_userdefinedmembertree where id=" + parent.get("id"));
        DynamicObject object1 = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", "id,isleaf", new QFilter("id", "=",
                parent.get("id")).toArray());
        if (object1 != null && object1.getBoolean("isleaf")) {
            object1.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{object1});
        }
        return object;
    }

    /**
     * Returns null for non-EB models without writing anything. Otherwise it saves a
     * bcm_userdefinedmember and links a new tree row to it through the first save result. It then
     * saves that row under parent, marks the parent non-leaf, and creates the member in the
     * model's cube.
     */
    private DynamicObject createMemberToBcm(String memNum, String memName,
                                            Map<String, Object> dimmember, DynamicObject parent, BizModel model) {
        if (!model.isEBByModel()) {
            return null;
        }
        String dimId = dimmember.get("dimId").toString();
        String dimNumber = dimmember.get("dimNum").toString();
        Long memberId = DBServiceHelper.genGlobalLongId();
        //创建用户自定义成员
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
        none.set("number", memNum);
        none.set("name", memName);
        none.set("model", model.getId());
        none.set("dimension", dimId);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{none});
        DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
        DimensionServiceHelper.initDimensionDyObject(noneTree);
        noneTree.set("model", model.getId());
        noneTree.set("dimension", dimId);
        noneTree.set("level", parent.getInt("level") + 1);
        noneTree.set("parent", parent.getString("id"));
        noneTree.set("datatype", "0");
        noneTree.set("storagetype", "4");
        noneTree.set("aggoprt", "1");
        noneTree.set("isleaf", true);
        noneTree.set("longnumber", parent.getString("longnumber") + "!" + memNum);
        noneTree.set("number", memNum);
        noneTree.set("name", memName);
        noneTree.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"), "bcm_userdefinedmembertree", "AdjustExternalInvokeServiceImpl"));
        noneTree.set("id", memberId);
        noneTree.set("member", save[0]);
        if (!QueryServiceHelper.exists("bcm_userdefinedmembertree", noneTree.getLong("id"))) {
            SaveServiceHelper.save(new DynamicObject[]{noneTree});
            //  设置父节点为非叶子节点
            DynamicObject object = BusinessDataServiceHelper.loadSingle(parent.get("id"), "bcm_userdefinedmembertree");
            if (object != null && object.getBoolean("isleaf")) {
                object.set("isleaf", "0");
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
            OlapServiceHelper.createMember(model.getCubeNumber(), dimNumber, memNum);
        }
        return noneTree;
    }

    /**
     * 此方法供查询使用，需要填充科目和组织信息
     *
     * @param iBudgetBalances_new
     * @param iBudgetBalances
     * @param dimmember
     */
    private void addDimmappingMessage(Collection<IBudgetBalance> iBudgetBalances_new,
                                      Collection<IControlParam> iBudgetBalances, Map<String, Object> dimmember, boolean isEB) {
        // Pairs each new balance with the first not-yet-used original param that shares its getKey
        // text. Removing that param from its list stops two balances with the same key from taking
        // the same param.
        Map<String, List<IControlParam>> collect = iBudgetBalances.stream()
                .collect(Collectors.groupingBy(b -> getKey(b, dimmember, isEB)));
        for (IBudgetBalance ib : iBudgetBalances_new) {
            List<IControlParam> ic = collect.get(getKey(ib, dimmember, isEB));
            if (ic != null && ic.size() > 0) {
                IControlParam remove = ic.remove(0);
                //放置科目与组织信息
                ib.setReqMember(remove.getReqMember("Account"));
                ib.setReqMember(remove.getReqMember("Entity"));
            }
        }
    }

    /**
     * Builds the same text from either a balance or a row map so the two can be matched: account,
     * entity, period text (Year plus Period numbers, or BudgetPeriod) and the project member, with
     * no separators. For example, A1, E1, Y, P and X give "A1E1YPX". The map form casts to
     * HashMap, so it expects the HashMaps this class builds.
     */
    private String getKey(Object object, Map<String, Object> dimmember, boolean isEb) {
        if (object instanceof IBudgetBalance) {
            IBudgetBalance ib = (IBudgetBalance) object;
            String data = isEb ? ib.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber() +
                    ib.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber() :
                    ib.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            return ib.getAccount(true).getNumber() + ib.getOrgUnit(true).getNumber() + data
                    + ib.getMember(true, dimmember.get("dimNum").toString()).getNumber();
        }
        Map<String, String> map = (HashMap<String, String>) object;
        String period = isEb ? map.get("Year") + map.get("Period") :
                map.get("BudgetPeriod");
        return map.get("Account") + map.get("Entity") + period +
                map.get(dimmember.get("dimNum").toString());
    }

    /**
     * 此部分需要解析成为FY2019M_M01的样式（eb模型） 或者FY2019.M01的样式
     *
     * @param ob
     * @param dimmember
     * @return
     */
    private String prasePeriods(boolean isEb, DynamicObject ob, Map<String, Object> dimmember) {
        // Formats the date as yyyy-MM and splits it on "-". For example, 2019-03 gives
        // "FY2019M_M03" for EB models and "FY2019.M03" otherwise. A null date makes format throw.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String costPeriodKey = format.format(ob.getDate(dimmember.get("costPeriodKey").toString()));
        String[] split = costPeriodKey.split("-");
        if (isEb) {
            return "FY" + split[0] + "M_M" + split[1];
        }
        return "FY" + split[0] + ".M" + split[1];
    }

    // 获取分录中的调剂金额
    private BigDecimal getBudgetMoney(Object object, Map<String, Object> dimmember) {
        // An empty or null field value counts as zero; non-numeric text throws
        // NumberFormatException.
        String bdoutamount = ((DynamicObject) object).getString(dimmember.get("budgetMoney").toString());
        BigDecimal adjbigDecimal = null;
        if (StringUtils.isEmpty(bdoutamount)) {
            adjbigDecimal = BigDecimal.ZERO;
        } else {
            adjbigDecimal = new BigDecimal(bdoutamount);
        }
        return adjbigDecimal;
    }

    /**
     * 按预算维度成员组装查询参数并查询预算余额
     *
     * @param iBudgetBalances
     * @param defDimension
     * @param adjustList
     * @param dimmember
     * @param model
     * @return
     */
    protected Collection<IBudgetBalance> isExitNotLeafdim(Collection<IControlParam> iBudgetBalances,
                                                          List<Dimension> defDimension, List<Map<String, String>> adjustList, Map<String, Object> dimmember,
                                                          BizModel model, Map<String, String> accountNumAndBusModel) {
        // Turns each control param's BUDGET_MEMBER into a number map with AuditTrail forced to
        // "EntityInput" and collects the maps in adjustList. Their balances are then queried in
        // one call with the MONTH type and the control business model. For non-EB models it also
        // records each distinct account's dataset id, querying once per account.
        Map<String, Dimension> defDimMap = defDimension.stream().collect(Collectors.toMap(d -> d.getNumber(), d -> d));
        //查询科目所在的业务模型
        for (IBudgetBalance iBudgetBalance : (Collection<IBudgetBalance>) (Collection) iBudgetBalances) {
            Map<String, String> memberMap = new HashMap<>(16);
            String account = iBudgetBalance.getAccount(true).getNumber();
            // 查询科目所属的数据集
            if (!model.isEBByModel()) {
                accountNumAndBusModel.computeIfAbsent(account, v -> queryBusModel(model.getId(), account));
            }
            // 为了预算校验，需要查询下ControlParam中的维度信息，
            Map<String, Member> budget_member = (Map<String, Member>) ((BudgetBalance) iBudgetBalance)
                    .get("BUDGET_MEMBER");
            for (Map.Entry<String, Member> mapEntry : budget_member.entrySet()) {
                String dimNum = mapEntry.getKey();
                Member value = mapEntry.getValue();
                memberMap.put(dimNum, value.getNumber());
                if (dimNum.equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    memberMap.put(dimNum, "EntityInput");
                }
            }
            adjustList.add(memberMap);
        }
        log.info("adjustAudio : queryParam " + SerializationUtils.toJsonString(adjustList));
        return new BgControlCallerImpl().queryBalance(model.getId(), adjustList,
                Collections.singletonList(BgControlSettingTypeEnum.MONTH.getNumber()), true, model.getControlBusModelId());
    }

    /**
     * 查询科目所属的数据集
     *
     * @param modelId
     * @param accountNum
     * @return
     */
    private String queryBusModel(Long modelId, String accountNum) {
        // Throws when the model has no account tree row with that number, naming the account.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", accountNum);
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("epm_accountmembertree",
                "dataset.id", qf.toArrays());
        if (object == null) {
            throw new KDBizException(ResManager.loadResFormat("\u672a\u627e\u5230\u79d1\u76ee%1\u5bf9\u5e94\u7684\u6570\u636e\u96c6", "AdjustExternalInvokeServiceImpl_58", "epm-eb-mservice", accountNum));
        }
        return object.getString("dataset.id");
    }

    //设置成员预算值，并组装生成调整单所需的数据
    private void setNewDimBudget(List<List<Map<String, String>>> billLists, Map<String, Object> dimmember,
                                 BizModel model) {
        // Works on the last row of each group, which is the new-member row that compareMemberMap
        // appends. These maps are the same objects held in billLists, so the values set here go
        // into the bills. For each balance, the first row with the same getKey text gets its
        // budget. The balance plus the adjust must not drop below zero: balance 40 with adjust
        // -100 gives -60 and throws. Final and money become budget plus adjust, for example 200 +
        // 150 = 350.
        try {
            // 取每组最后一条（新成员数据）
            List<Map<String, String>> adjustList = new ArrayList<>(10);
            for (List<Map<String, String>> billList : billLists) {
                adjustList.add(billList.get(billList.size() - 1));
            }
            // 复制一份用于查询，并去掉金额数据
            List<Map<String, String>> newAdjustList = getNewAdjustList(adjustList);
            removeOtherData(newAdjustList, true);
            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            Collection<String> type = new ArrayList<>();
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> iBudgetBalances = bgControlCaller.queryBalance(model.getId(),
                    newAdjustList, type);
            for (IBudgetBalance iBudgetBalance : iBudgetBalances) {
                String key = getKey(iBudgetBalance, dimmember, model.isEBByModel());
                for (Map<String, String> map : adjustList) {
                    String key1 = getKey(map, dimmember, model.isEBByModel());
                    // 维度组合一致时设置预算值
                    if (key.equals(key1)) {
                        BigDecimal budget = iBudgetBalance.getBudget();
                        if (budget == null) {
                            budget = BigDecimal.ZERO;
                        }
                        map.put(KEY_BUDGET, budget.toPlainString());
                        String adjust = map.get(KEY_ADJUST);
                        BigDecimal adjustMoney = null;
                        if (adjust == null) {
                            adjustMoney = BigDecimal.ZERO;
                        } else {
                            adjustMoney = new BigDecimal(adjust);
                        }
                        //检查预算余额情况，如果预算余额为null，则设置BigDecimal.ZERO
                        BigDecimal balance = iBudgetBalance.getBalance();
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        if (balance.add(adjustMoney).compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(ResManager.loadResFormat("%1\u4e0b\u7684%2\u9884\u7b97\u4f59\u989d\u4e0d\u8db3", "AdjustExternalInvokeServiceImpl_60", "epm-eb-mservice",
                                    dimmember.get("dimName"), dimmember.get("new_dimmemName")));
                        }
                        map.put(FINALBUDGET, budget.add(adjustMoney).toPlainString());
                        map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), budget.add(adjustMoney).toPlainString());
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("setNewDimBudget: end", ex);
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * 获取新的深克隆List集合，避免索引影响
     *
     * @param adjustList
     * @return
     */
    private List<Map<String, String>> getNewAdjustList(List<Map<String, String>> adjustList) {
        // Each map is a new HashMap with the same entries, so removing keys from the copies leaves
        // the originals untouched while the String values are shared.
        List<Map<String, String>> adjustList_new = new ArrayList<>(adjustList.size());
        for (Map<String, String> map : adjustList) {
            Map<String, String> map1 = new HashMap<>(16);
            map1.putAll(map);
            adjustList_new.add(map1);
        }
        return adjustList_new;
    }

    /**
     * 去除多余数据
     *
     * @param adjustList
     */
    private void removeOtherData(List<Map<String, String>> adjustList, boolean isRemoveMoney) {
        // With isRemoveMoney true (query copies) the money field is removed as well; with false
        // (rows to save) it is kept as the cell value.
        for (Map<String, String> map : adjustList) {
            map.remove(KEY_BUDGET);
            map.remove(KEY_ADJUST);
            map.remove(FINALBUDGET);
            if (isRemoveMoney) {
                map.remove(FacTabFieldDefEnum.FIELD_MONEY.getField());
            }
        }
    }

    /**
     * 保存数据到olap
     *
     * @param dimlist
     */
    public void saveOlapData(List<Map<String, String>> dimlist, long modelId,String modelNumber) {
        // Returns without writing when the list is empty or the model id or number is missing.
        // Every model dimension number is sent with each row, and rows without a money value are
        // skipped. Any failure is rethrown as KDBizException, and the save context is cleared and
        // the batch closed in every case.
        if (dimlist == null || dimlist.isEmpty() || modelId == 0L || modelNumber == null) {
            return;
        }
        EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
        SaveCommandInfo saveCommandInfo = null;
        BgData bgData = null;
        String value = null;
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList();
        List<String> dimesnionNums = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimesnionNums.add(dimension.getNumber());
        }
        try {
            saveCommandInfo = new SaveCommandInfo();
            saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            batchSave.open(modelNumber, saveCommandInfo);
            for (Map<String, String> map : dimlist) {
                value = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if (value == null) {
                    //如果value 没有值，则说明map中对应的值没有放置度量值，直接跳过不须处理。
                    continue;
                }
                bgData = new BgData(modelId, map);
                try {
                    // new BigDecimal throws inside this try for non-numeric text, so the catch
                    // path passes the string unchanged.
                    batchSave.add(dimesnionNums, bgData, new BigDecimal(value));
                } catch (Exception ex) {
                    batchSave.add(dimesnionNums, bgData, value);
                }
            }
            batchSave.flush();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadResFormat("olap\u4fdd\u5b58\u5931\u8d25%1", "AdjustExternalInvokeServiceImpl_64", "epm-eb-mservice", e.getMessage()));
        }finally {
            OlapContext.clearSaveDataContext();
            batchSave.close();
        }
    }

    //key 为busmodelId, value为对应的单元格
    private Map<String, List<IKDCell>> getIKdCells(List<Map<String, String>> adjustList, BizModel model,
                                                   Map<String, String> accountNumAndBusModel) {
        // Creates one cell per row, grouped by the dataset id of the row's account. The coordinate
        // array follows that dataset's dimension order, and a dimension absent from the row leaves
        // a null coordinate. Each row must carry the money field, because its value is parsed as
        // the cell value.
        IModelCacheHelper modelContext = ModelCacheContext.getOrCreate(model.getId());
        Map<String, List<IKDCell>> ikdCells = new HashMap<>(16);
        List<Dimension> dimensionList = null;
        String[] dimensionArr = null;
        List<IKDCell> cells = null;
        BigDecimal FMoney = null;
        String busModelId = null;
        for (Map<String, String> adjust : adjustList) {
            busModelId = accountNumAndBusModel.get(adjust.get("Account"));
            cells = ikdCells.computeIfAbsent(busModelId, v -> new LinkedList<>());
            dimensionList = modelContext.getDimensionList(Long.parseLong(busModelId));
            dimensionArr = new String[dimensionList.size()];
            for (int i = 0; i < dimensionList.size(); i++) {
                dimensionArr[i] = adjust.get(dimensionList.get(i).getNumber());
            }
            FMoney = new BigDecimal(adjust.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            cells.add(KDCell.of(dimensionArr, FMoney));
        }
        return ikdCells;
    }

    /**
     * Sends all cells of one dataset in a single request, using that dataset's dimension order and
     * dimension map and the given model cache.
     */
    private void saveOlapDataToBgmd(IModelCacheHelper orCreate, BizModel model, List<IKDCell> cells, Long busModelId) {
        // 查询对象的业务模型
        List<Dimension> dimensionList = orCreate.getDimensionList(busModelId);
        String[] useDimension = new String[dimensionList.size()];
        for (int i = 0; i < dimensionList.size(); i++) {
            useDimension[i] = dimensionList.get(i).getNumber();
        }
        IKDOlapRequest request = KDOlapRequestUtils.of(model.getId(), model.getControlBusModelId(), busModelId, cells);
        request.getOlapData().setUseDimension(useDimension);
        request.getOlapData().setDimensionMap(orCreate.getDimensionMap(busModelId));
        request.getOlapData().setModelCacheHelper(orCreate);
        // 忽略文本保存、权限和数据锁
        request.getProperties().setPropertyValue("IGNORE_SAVE_TEXT",
                KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_PERM_SAVE",
                KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_DATA_LOCK",
                KDValue.valueOf(BgConstant.TRUE_STR));
        IOlapServiceCaller caller = new OlapServiceCaller();
        caller.save(request);
    }


    /**
     * Asks the code rule service for the next bill number of entityNumber, using a blank object of
     * that entity. When property is given, it is first set to the current time stamp; callers in
     * this class pass null.
     */
    public String getCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getTimeStamp());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    /**
     * Builds and saves one adjustment bill from a flat row list, like createAdjusstBill but with
     * seq i+1, header members from the first row, and the first six entries of defDimension as
     * custom dimensions. It returns the bill number, the rows and the model number. An adjust of
     * exactly "0" aborts with a rethrown KDBizException.
     */
    private Map<String, String> createAdjustBill_new(List<Map<String, String>> adjustList,
                                                     Map<String, Map<String, String>> numberAndDimemberIdMap, List<Dimension> defDimension, Map<String, Object> dimmember,
                                                     BizModel model) {
        try {
            String codeRuleNumber = getCodeRuleNumber("eb_adjpstbill", null);
            String userId = dimmember.get("userId").toString();
            DynamicObject adjpstbillDoc = null;
            if (model.isEBByModel()) {
                adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("eb_adjpstbill");
            } else {
                adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("bgm_adjpstbill");
            }
            long adjpstId = GlobalIdUtil.genGlobalLongId();
            adjpstbillDoc.set("billno", codeRuleNumber);
            adjpstbillDoc.set("billstatus", "E");
            adjpstbillDoc.set("applier", userId);
            adjpstbillDoc.set("applydate", TimeServiceHelper.now());
            adjpstbillDoc.set("billtype", "2");
            String dimnumber = dimmember.get("new_dimmemNumber").toString();
            if (ProjectOperationEnum.Auditee.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("\u7acb\u9879\u5355\u53cd\u5ba1\u6838\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_51", "epm-eb-mservice", dimnumber));
            } else if (ProjectOperationEnum.Close.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("\u7acb\u9879\u5355\u5173\u95ed\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_52", "epm-eb-mservice", dimnumber));
            } else if (ProjectOperationEnum.Audit.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("\u7acb\u9879\u5355\u5ba1\u6838\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_53", "epm-eb-mservice", dimnumber));
            } else if (ProjectOperationEnum.Closeable.getIndex().equals(dimmember.get(RESTOREDATA))) {
                adjpstbillDoc.set("adjustreason",
                        ResManager.loadResFormat("\u7acb\u9879\u5355\u53cd\u5173\u95ed\u8c03\u5242%1", "AdjustExternalInvokeServiceImpl_54", "epm-eb-mservice", dimnumber));
            }
            setUserMessage(adjpstbillDoc, Long.parseLong(userId));
            Map<String, String> entryHand = adjustList.get(0);
            if (model.isEBByModel()) {
                DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
                DynamicObject periodDoc = multperiod.addNew();
                periodDoc.set("fbasedataid",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                                .get(entryHand.get(SysDimensionEnum.Period.getNumber())));
                adjpstbillDoc.set("year",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Year.getNumber())
                                .get(entryHand.get(SysDimensionEnum.Year.getNumber())));
            } else {
                DynamicObjectCollection multiBudgetPeriod = adjpstbillDoc.getDynamicObjectCollection("budgetperiods");
                DynamicObject budgetPeriodDoc = multiBudgetPeriod.addNew();
                budgetPeriodDoc.set("fbasedataid",
                        numberAndDimemberIdMap.get(SysDimensionEnum.BudgetPeriod.getNumber())
                                .get(entryHand.get(SysDimensionEnum.BudgetPeriod.getNumber())));
            }
            adjpstbillDoc.set("model", model.getId());
            adjpstbillDoc.set("datatype",
                    numberAndDimemberIdMap.get(SysDimensionEnum.DataType.getNumber())
                            .get(entryHand.get(SysDimensionEnum.DataType.getNumber())));
            adjpstbillDoc.set("version",
                    numberAndDimemberIdMap.get(SysDimensionEnum.Version.getNumber())
                            .get(entryHand.get(SysDimensionEnum.Version.getNumber())));
            adjpstbillDoc.set("changetype",
                    numberAndDimemberIdMap.get(SysDimensionEnum.ChangeType.getNumber())
                            .get(entryHand.get(SysDimensionEnum.ChangeType.getNumber())));
            adjpstbillDoc.set("currency",
                    numberAndDimemberIdMap.get(SysDimensionEnum.Currency.getNumber())
                            .get(entryHand.get(SysDimensionEnum.Currency.getNumber())));
            adjpstbillDoc.set("id", adjpstId);
            DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");
            for (int i = 0; i < adjustList.size(); i++) {
                DynamicObject doc = adjdetailentity.addNew();
                Map<String, String> entry = adjustList.get(i);
                doc.set("seq", i + 1);
                doc.set("entity",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Entity.getNumber())
                                .get(entry.get(SysDimensionEnum.Entity.getNumber())));
                doc.set("account",
                        numberAndDimemberIdMap.get(SysDimensionEnum.Account.getNumber())
                                .get(entry.get(SysDimensionEnum.Account.getNumber())));
                doc.set("groupnum", 1);
                for (int j = 0; j < defDimension.size() && j < 6; j++) {
                    doc.set("customdim" + (j + 1),
                            numberAndDimemberIdMap.get(defDimension.get(j).getNumber())
                                    .get(entry.get(defDimension.get(j).getNumber())));
                }
                doc.set("ordersign", i + ":" + 1);
                if (model.isEBByModel()) {
                    doc.set("period",
                            numberAndDimemberIdMap.get(SysDimensionEnum.Period.getNumber())
                                    .get(entry.get(SysDimensionEnum.Period.getNumber())));
                }
                doc.set("budgetdata", entry.get(KEY_BUDGET));
                doc.set("adjustdata", entry.get(KEY_ADJUST));
                if (entry.get(KEY_ADJUST).equals("0")) {
                    throw new KDBizException(ResManager.loadKDString("\u8c03\u6574\u6570\u4e3a\u96f6\uff0c\u8bf7\u5148\u786e\u8ba4", "AdjustExternalInvokeServiceImpl_10", "epm-eb-mservice", new Object[0]));
                }
                doc.set("finaldata", entry.get(FINALBUDGET));
            }
            BusinessDataWriter.save(adjpstbillDoc.getDynamicObjectType(), new Object[]{adjpstbillDoc});
            return setReturnMessage(new Object[]{adjpstbillDoc}, adjustList, model);
        } catch (Exception e) {
            log.error("createAdjustBill_new", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 组装返回信息
     *
     * @param nones
     * @param adjustList
     * @param model
     * @return
     */
    private Map<String, String> setReturnMessage(Object[] nones, List<Map<String, String>> adjustList, BizModel model) {
        // Only the first element is read, and it must be the saved bill object.
        DynamicObject doc = (DynamicObject) nones[0];
        Map<String, String> returnMessage = new HashMap<>(8);
        returnMessage.put("billNumber", doc.getString("billno"));
        returnMessage.put("dimMessage", SerializationUtils.toJsonString(adjustList));
        returnMessage.put("model", model.getNumber());
        return returnMessage;
    }

    /**
     * Requires the user to exist and to have at least one entry row holding a department. Company,
     * taken from the department's organization, and position are set only when found.
     */
    private void setUserMessage(DynamicObject adjpstbillDoc, Long userId) {
        DynamicObject user = getUserMessage(userId);
        if (user == null) {
            throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u5931\u8d25", "AdjustExternalInvokeServiceImpl_65", "epm-eb-mservice", new Object[0]));
        }
        DynamicObjectCollection companyInfos = user.getDynamicObjectCollection("entryentity");
        if (companyInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u7533\u8bf7\u4eba\u7684\u7ec4\u7ec7\u4fe1\u606f\u5931\u8d25", "AdjustExternalInvokeServiceImpl_66", "epm-eb-mservice", new Object[0]));
        }
        // 部门
        DynamicObject department = ((DynamicObject) companyInfos.get(0)).getDynamicObject("dpt");
        if (department == null) {
            throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u7533\u8bf7\u4eba\u90e8\u95e8\u4fe1\u606f\u5931\u8d25", "AdjustExternalInvokeServiceImpl_67", "epm-eb-mservice", new Object[0]));
        }
        // 公司
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
        adjpstbillDoc.set("department", department.getString("id"));
        if (company != null) {
            adjpstbillDoc.set("company", company.get("id"));
        }
        String position = ((DynamicObject) companyInfos.get(0)).getString("position");
        if (position != null) {
            adjpstbillDoc.set("position", position);
        }
    }

    /**
     * Loads the user with its entry rows, department and position fields.
     */
    private DynamicObject getUserMessage(Long userId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", userId);
        return BusinessDataServiceHelper.loadSingle("bos_user", "entryentity,entryentity.dpt,entryentity.position",
                qfBuilder.toArrays());
    }

    /**
     * Unlike queryAllDimmems, this loads all members, not only leaves, and stores their ids as
     * strings keyed by number. It returns true only if new_dimmemNumber is found in the dimension
     * numbered dimNum, in which case exitDimmemId is set. exitDimension is set whenever that
     * dimension has at least one member.
     */
    private boolean queryDimAndDimmenberByModel(List<Dimension> dimensions,
                                                Map<String, Map<String, String>> numberAndDimemberIdMap, Map<String, List<Member>> dimMember,
                                                Map<String, Object> dimmember) {
        boolean isExit = false;
        String inputMemNum = dimmember.get("new_dimmemNumber").toString();
        String inputDimNum = dimmember.get("dimNum").toString();
        for (Dimension dimension : dimensions) {
            String dimNumber = dimension.getNumber();
            Map<String, String> numberAndDimemberId = new HashMap<>(100);
            String selectFiled = "id,name,number,parent.number,parent.id,parent.name";
            List<Member> memberList = new ArrayList<>(10);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("dimension", "=", dimension.getId());
            DynamicObjectCollection query = QueryServiceHelper.query(dimension.getMemberModel(), selectFiled,
                    qfBuilder.toArray());
            for (DynamicObject memberRow : query) {
                String memId = memberRow.getString("id");
                String memName = memberRow.getString("name");
                String memNumber = memberRow.getString("number");
                Member member = new Member(Long.parseLong(memId), memName, memNumber);
                memberList.add(member);
                numberAndDimemberId.put(memNumber, memId);
                if (dimNumber.equals(inputDimNum)) {
                    this.exitDimension = dimension;
                    if (memNumber.equals(inputMemNum)) {
                        this.exitDimmemId = Long.parseLong(memId);
                        isExit = true;
                    }
                }
            }
            numberAndDimemberIdMap.put(dimNumber, numberAndDimemberId);
            dimMember.put(dimNumber, memberList);
        }
        return isExit;
    }

    // 获取模型下所有维度，自定义维度同时放入defDimension
    private List<Dimension> getDimension(BizModel model, List<Dimension> defDimension) {
        // Reads the model's dimensions ordered by dseq into new Dimension objects. Non-system
        // dimensions also go into defDimension, which therefore keeps dseq order. An empty result
        // gives empty lists.
        List<Dimension> dimensionList = new ArrayList<>();
        String selectFiled = "id,name,number,shortnumber,membermodel,fieldmapped,issysdimension,dseq";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", model.getId()));
        DataSet result = QueryServiceHelper.queryDataSet("EPM", "epm_dimension", selectFiled,
                qfBuilder.toArrays(), "dseq");
        if (!result.isEmpty()) {
            for (Row row : result) {
                Dimension dimension = new Dimension();
                dimension.setId(row.getLong("id"));
                dimension.setNumber(row.getString("number"));
                dimension.setName(row.getString("name"));
                dimension.setShortNumber(row.getString("shortnumber"));
                dimension.setSeq(row.getInteger("dseq"));
                dimension.setPreset(row.getBoolean("issysdimension"));
                dimension.setMemberModel(row.getString("membermodel"));
                if (!dimension.isPreset()) {
                    defDimension.add(dimension);
                }
                dimensionList.add(dimension);
            }
        }
        return dimensionList;
    }

    /**
     * Every caller in this class passes "AdjustExternalInvokeServiceImpl/control", so all of them
     * receive the default message. The other text is chosen only for "audit/control".
     */
    public static String getLockErrorMessage(String lockType) {
        String message = ResManager.loadKDString("\u9879\u76ee\u4e91\u8c03\u5242\u7533\u8bf7\u9501\u5931\u8d25", "AdjustExternalInvokeServiceImpl_71", "epm-eb-mservice", new Object[0]);
        if ("audit/control".equals(lockType)) {
            message = ResManager.loadKDString("\u9879\u76ee\u4e91\u8c03\u5242\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5", "AdjustExternalInvokeServiceImpl_72", "epm-eb-mservice", new Object[0]);
        }
        return message;
    }

    /**
     * Saves one eb_adjustimpllog row holding the compared rows as JSON, the time, the source bill
     * number and the operation code, without opening a transaction of its own.
     */
    private void writeLog(DynamicObject dynamicObject, List<List<Map<String, String>>> billLists, String op) {
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("eb_adjustimpllog");
        doc.set("dyn", SerializationUtils.toJsonString(billLists));
        doc.set("usetime", TimeServiceHelper.now());
        doc.set("olddimmemberid", dynamicObject.getString("billno"));
        doc.set("restoredata", op);
        DynamicObject[] docs = {doc};
        SaveServiceHelper.save(docs);
    }
}
