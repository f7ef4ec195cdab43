/*
 * Builds and saves a main-model adjustment bill from an existing sub-model adjustment bill, then
 * runs the adjustment on it. The sub bill's header dimensions, budget periods and detail rows are
 * resolved by member number to the main model's ids. Detail rows that land on the same main-model
 * member combination are merged by summing their amounts, and attachments are copied to the new
 * bill. Detail-row failures are gathered and thrown together, while a header failure throws at
 * once. In preview mode the bill is still saved, but the final write to the OLAP store is skipped.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;
import kd.epm.eb.service.openapi.mainsub.adjust.dto.MainSubAdjustBillRequestDto;
import kd.epm.eb.service.openapi.mainsub.adjust.dto.MainSubAdjustBillResponseDto;
import kd.epm.eb.service.openapi.mainsub.adjust.util.MainSubAdjustBillUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * 创建主体系调整单实现类
 */
public class MainSubAdjustBillServiceImpl implements MainSubAdjustBillService {
    /**
     * Entry point: loads the sub bill by its number and the preview flag, then hands it to the
     * builder, which returns the new bill's id, generated number and status after adjustment.
     */
    @Override
    public MainSubAdjustBillResponseDto createMainSubAdjustBill(MainSubAdjustBillRequestDto requestDto) {
        String subBillNumber = requestDto.getSubBillNumber();
        boolean view = requestDto.isView();
        DynamicObject dynamicObject = MainSubAdjustBillUtil.getAdjustBill(subBillNumber, view, false);
        return doCreateMainSubAdjustBill(dynamicObject, view);
    }

    /**
     * 调用EB单据进行创建
     *
     * @param subDynamicObject 子体系单据
     * @param view             是否预览
     * @return 主体系调整单信息
     */
    private MainSubAdjustBillResponseDto doCreateMainSubAdjustBill(DynamicObject subDynamicObject,
                                                                   boolean view) {
        // 将主体系的信息设置进来构建单据中
        String billtype = subDynamicObject.getString("billtype");
        // 子体系模型Id
        long subModelId = subDynamicObject.getLong("model.id");
        // 取上级模型ID
        long mainModelId = MainSubAdjustBillUtil.getMainModelId(subModelId);
        // 子体系业务模型编码
        String bizNumber = subDynamicObject.getString("bizmodel.number");
        // The main business model is matched by the sub bill's business model number within the
        // parent model; its id is read directly, so such a model must exist in the main model.
        final QFilter modelQFilter = new QFilter("model", "=", mainModelId);
        modelQFilter.and("number", "=", bizNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache("eb_businessmodel", "id", new QFilter[]{modelQFilter});
        // 根据子体系编码在主体系中查找对应的业务模型
        long mainBizModelId = dynamicObject.getLong("id");

        Set<String> entryErrorMsg = null;
        // The new id is generated up front because the attachments are saved with it as their
        // owner before the bill itself is saved, and the bill is later reloaded by it.
        long id = GlobalIdUtil.genGlobalLongId();

        // 主体系动态对象
        DynamicObject mainDynamicObject = new DynamicObject(subDynamicObject.getDynamicObjectType());
        // mainDynamicObject is built on the sub bill's own entity type, so every field name read
        // from the sub bill is valid on the new one; this cache of the main model resolves the
        // header members below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(mainModelId);
        // 构建主单据数据
        mainDynamicObject.set("model", mainModelId);
        mainDynamicObject.set("bizmodel", mainBizModelId);
        mainDynamicObject.set("id", id);
        mainDynamicObject.set("billtype", billtype);
        // The half-built object is passed to getNumber, so the model, bizmodel, id and billtype
        // set above are what the code rule sees; billtype must be a numeric string, or
        // Integer.parseInt throws.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // 根据子体系单据类型和主体系模型，确定调用哪个动态单据
        String billNumber = service.getNumber(AdjustBillUtil.getPageEntityName(mainModelId, Integer.parseInt(billtype)), mainDynamicObject, null);
        mainDynamicObject.set("billno", billNumber);

        // The current user is both the applier and the source of the user info that setUserInfo
        // copies onto the bill.
        Long userId = UserUtils.getUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        Map<String, Object> userInfoData = BasicInfoHelper.getUserInfoData(user, true);
        MainSubAdjustBillUtil.setUserInfo(userInfoData, mainDynamicObject);

        // 申请人
        mainDynamicObject.set("applier", userId);
        // 申请日期
        mainDynamicObject.set("applydate", new Date());
        // 调整规则
        // 主单据中调整规则没有目前置空
        mainDynamicObject.set("adjustrule", null);

        // 调整数据类型
        String subDataTypeNumber = subDynamicObject.getString(SysDimensionEnum.DataType.getNumber().toLowerCase() + ".number");
        // Header dimensions use an exact member-number match in the main model, with no view or
        // parent mapping. The field name is the dimension number in lower case with a .number
        // suffix. A missing member aborts the whole call before any detail row is examined.
        Member dataTypeMember = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), subDataTypeNumber);

        if (dataTypeMember != null) {
            mainDynamicObject.set(SysDimensionEnum.DataType.getNumber().toLowerCase(), dataTypeMember.getId());
        } else {
            throw new KDBizException(ResManager.loadResFormat("主体系的%1维度的%2成员编码不存在",
                    "", "", SysDimensionEnum.DataType.getNumber(), subDataTypeNumber));
        }
        // 处理业务期间
        setBudgetPeriod(mainDynamicObject, subDynamicObject, mainModelId);
        // 取主体对应模型的上报版本
        long receiveVersion = MainSubAdjustBillUtil.getReceiveVersion(mainModelId);
        // The version is not copied from the sub bill; it is the main model's receive version.
        mainDynamicObject.set("version", receiveVersion);
        // 变动类型
        String subChangeTypeNumber = subDynamicObject.getString(SysDimensionEnum.ChangeType.getNumber().toLowerCase() + ".number");
        Member changeTypeMember = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), subChangeTypeNumber);
        if (changeTypeMember != null) {
            mainDynamicObject.set(SysDimensionEnum.ChangeType.getNumber().toLowerCase(), changeTypeMember.getId());
        } else {
            throw new KDBizException(ResManager.loadResFormat("主体系的%1维度的%2成员编码不存在",
                    "", "", SysDimensionEnum.ChangeType.getNumber(), subChangeTypeNumber));
        }
        // 币种
        String subCurrencyNumber = subDynamicObject.getString(SysDimensionEnum.Currency.getNumber().toLowerCase() + ".number");
        Member currencyMember = modelCache.getMember(SysDimensionEnum.Currency.getNumber(), subCurrencyNumber);

        if (currencyMember != null) {
            mainDynamicObject.set(SysDimensionEnum.Currency.getNumber().toLowerCase(), currencyMember.getId());
        } else {
            throw new KDBizException(ResManager.loadResFormat("主体系的%1维度的%2成员编码不存在",
                    "", "", SysDimensionEnum.Currency.getNumber(), subCurrencyNumber));
        }
        // 调整原因
        mainDynamicObject.set("adjustreason", subDynamicObject.getString("adjustreason"));
        // 子单据体调整明细
        entryErrorMsg = buildEntryData(mainDynamicObject, subDynamicObject, subModelId, mainModelId, mainBizModelId);

        // buildEntryData always returns a set, so an empty one means every detail row mapped;
        // otherwise nothing is saved and all messages are thrown joined with ';'.
        if (CollectionUtils.isEmpty(entryErrorMsg)) {
            MainSubAdjustBillResponseDto responseDto = new MainSubAdjustBillResponseDto();
            // 主单据数据构建好了，把附件数据给拷贝过来
            Map<Object, DynamicObject> subAttachmentMap = BusinessDataServiceHelper.loadFromCache("bos_attachment",
                    new QFilter[]{new QFilter("finterid", "=", subDynamicObject.getString("id"))});
            // Attachments of the sub bill are found by its id in finterid and copied so that they
            // point at the new id.
            saveAttachment(id, subAttachmentMap);
            // 保存单据
            SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});

            // The bill is reloaded through the page entity for this model and bill type, and
            // adjust works on that reloaded object; billstatus is read from it after adjust
            // returns.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, AdjustBillUtil.getPageEntityName(mainModelId, Integer.parseInt(billtype)));
            adjust(loadSingle, mainModelId, mainBizModelId, view);
            responseDto.setBillStatus(loadSingle.getString("billstatus"));
            responseDto.setBillNumber(billNumber);
            responseDto.setId(id);
            return responseDto;
        } else {
            // Messages come from a HashSet, so duplicates are removed and the joined order is not
            // fixed.
            throw new KDBizException(String.join(";", entryErrorMsg));
        }
    }

    /**
     * 保存附件信息
     *
     * @param id               id
     * @param subAttachmentMap 子附件信息
     */
    private void saveAttachment(long id, Map<Object, DynamicObject> subAttachmentMap) {
        // Each source attachment is cloned field by field, using the properties of its own type,
        // into a new bos_attachment record. The result is one new row per source attachment; an
        // empty map saves an empty array.
        List<DynamicObject> dynamicObjects = new ArrayList<>(subAttachmentMap.size());
        Long userId = UserUtils.getUserId();
        for (DynamicObject dynamicObject : subAttachmentMap.values()) {
            DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            for (IDataEntityProperty property : properties) {
                object.set(property.getName(), dynamicObject.get(property.getName()));
            }
            // These overrides must follow the copy loop, which also copies the source's id, owner
            // and audit fields; they make the clone a new row owned by the new bill and stamped
            // with the current user and time.
            object.set("id", GlobalIdUtil.genGlobalLongId());
            object.set("finterid", id);
            object.set("fcreatemen", userId);
            object.set("fmodifymen", userId);
            object.set("fcreatetime", new Date());
            object.set("fmodifytime", new Date());
            dynamicObjects.add(object);
        }
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }


    /**
     * 调整
     *
     * @param doc        DynamicObject
     * @param modelId    模型id
     * @param bizModelId 业务模型id
     * @param view       是否是预览
     */
    private void adjust(DynamicObject doc, long modelId, long bizModelId, boolean view) {
        // dimList is filled in place by getDimQueryListByEnd and then addDim, and the finished
        // list goes to both updateBillInfoAfterChange and saveDataToOlap.
        List<Map<String, String>> dimList = new ArrayList<>(10);
        DynamicInfoCollection customDimInfoList = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
        List<CompareDataPojo> finalDataByPeriodAndOrg = MainSubAdjustBillUtil.getFinalDataByPeriodAndOrgByEnd(doc, customDimInfoList);

        MainSubAdjustBillUtil.getDimQueryListByEnd(doc, customDimInfoList, dimList, false, false);
        MainSubAdjustBillUtil.calculateFMoney(doc, customDimInfoList, finalDataByPeriodAndOrg);
        MainSubAdjustBillUtil.addDim(finalDataByPeriodAndOrg, customDimInfoList, dimList);
        // Any exception from updating the bill or writing data is rethrown as a KDBizException
        // carrying only the original message.
        try {
            MainSubAdjustBillUtil.updateBillInfoAfterChange(doc, finalDataByPeriodAndOrg, dimList, customDimInfoList, view);
            if (!view) {
                MainSubAdjustBillUtil.saveDataToOlap(doc, dimList);
            }
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 处理业务期间
     *
     * @param mainDynamicObject 主单据
     * @param subDynamicObject  子单据
     * @param mainModelId       主模型ID
     */
    private void setBudgetPeriod(DynamicObject mainDynamicObject, DynamicObject subDynamicObject, long mainModelId) {

        // Sub budget periods are mapped one by one, in stored order, to main-model members with
        // the same number. Each becomes a new row in the main bill's budgetperiods with a fresh
        // pkId, and the first unknown number aborts with a KDBizException. This order later drives
        // periodOrder and seq in buildEntryData, and an empty sub collection leaves no periods, so
        // no detail rows get written.
        final QFilter modelQFilter = new QFilter("model", "=", mainModelId);
        DynamicObjectCollection budgetperiods = subDynamicObject.getDynamicObjectCollection("budgetperiods");
        DynamicObjectCollection mainBudgetPeriods = mainDynamicObject.getDynamicObjectCollection("budgetperiods");
        DynamicObjectType dynamicObjectType = mainBudgetPeriods.getDynamicObjectType();
        for (DynamicObject budgetperiod : budgetperiods) {
            String number = budgetperiod.getString("fbasedataid.number");
            final QFilter qFilter = new QFilter("number", "=", number);
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingleFromCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), new QFilter[]{modelQFilter, qFilter});
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                DynamicObject budgetPeriod = new DynamicObject(dynamicObjectType);
                budgetPeriod.set("pkId", GlobalIdUtil.genGlobalLongId());
                budgetPeriod.set("fbasedataid", dynamicObject);
                budgetPeriod.set("fbasedataid_id", id);
                mainBudgetPeriods.add(budgetPeriod);
            } else {
                throw new KDBizException(ResManager.loadResFormat("子体系的%1维度的%2成员编码在主体系中不存在",
                        "", "", SysDimensionEnum.BudgetPeriod.getNumber(), number));
            }
        }
    }


    /**
     * 构建明细数据
     *
     * @param mainDynamicObject 主单据
     * @param subDynamicObject  子单据
     * @param subModelId        子模型id
     * @param mainModelId       主模型id
     * @param mainBizModelId    主业务模型id
     * @return 明细数据错误信息
     */
    private Set<String> buildEntryData(DynamicObject mainDynamicObject,
                                       DynamicObject subDynamicObject,
                                       long subModelId,
                                       long mainModelId,
                                       long mainBizModelId) {
        // dimensionViewMap holds the view id per dimension number of the main business model. It
        // is used when mapping entity, account and custom members and when picking budget period
        // and none members.
        final Map<String, Long> dimensionViewMap = MainSubAdjustBillUtil.getDimensionViewMap(mainModelId, mainBizModelId);
        // Two caches are needed: modelCache holds the sub model's source members and
        // parentModelCache the main model's targets, and getParentMember receives both.
        IModelCacheHelper parentModelCache = ModelCacheContext.getOrCreate(mainModelId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(subModelId);
        final DynamicInfoCollection subCustomDims = AdjustHelper.buildCustomDimInfo(subDynamicObject.getLong("model.id"), subDynamicObject.getLong("bizmodel.id"));
        final DynamicInfoCollection mainCustomDims = AdjustHelper.buildCustomDimInfo(mainModelId, mainBizModelId);
        final DynamicObjectCollection adjdetailentity = subDynamicObject.getDynamicObjectCollection("adjdetailentity");
        final DynamicObjectCollection mainDetailEntity = mainDynamicObject.getDynamicObjectCollection("adjdetailentity");
        // entryMap keys each distinct main-model combination as a string like
        // entity!<id>_account!<id>_metric!<id>_budgetperiod!<id>_adjcustomdimN!<id> and holds its
        // group number and summed amount. LinkedHashMap keeps first-seen order, which becomes the
        // output row order.
        Map<String, Pair<String, BigDecimal>> entryMap = new LinkedHashMap<>(adjdetailentity.size());
        // collectGroupNum gathers every sub group number that took part in a merge; adjExplain
        // keeps the explanation texts per combination key.
        Set<String> collectGroupNum = new HashSet<>(16);
        final Map<String, List<String>> adjExplain = new HashMap<>(16);
        // 构建调整数据
        final Set<String> entryErrorMsg = new HashSet<>(16);
        // Each sub row is translated on its own and its errors are moved into entryErrorMsg, so
        // one call reports problems for all rows instead of stopping at the first.
        for (DynamicObject dynamicObject : adjdetailentity) {
            final Set<String> rowErrorMsg = new HashSet<>(16);
            final StringBuilder stringBuilder = new StringBuilder();
            // 组织编码匹配
            String entityNumber = dynamicObject.getString("entity.number");
            // Entity and account go through getParentMember with the dimension's view; a key
            // segment is appended only when a member comes back.
            Member entityMember = MainSubAdjustBillUtil.getParentMember(entityNumber, entityNumber, dimensionViewMap.get(SysDimensionEnum.Entity.getNumber()),
                    SysDimensionEnum.Entity.getNumber(), modelCache, parentModelCache, rowErrorMsg);
            if (entityMember != null) {
                stringBuilder.append("entity").append("!")
                        .append(entityMember.getId()).append("_");
            }
            // 科目匹配
            String accountNumber = dynamicObject.getString("account.number");
            Member accountMember = MainSubAdjustBillUtil.getParentMember(accountNumber, accountNumber, dimensionViewMap.get(SysDimensionEnum.Account.getNumber()),
                    SysDimensionEnum.Account.getNumber(), modelCache, parentModelCache, rowErrorMsg);
            if (accountMember != null) {
                stringBuilder.append("account").append("!")
                        .append(accountMember.getId()).append("_");
            }
            // 指标编码匹配
            // 主体指标成员--->主体指标成员编码一致
            String subMetricNumber = dynamicObject.getString("metric.number");
            // Metric needs an exact number match in the main model, with no view and no mapping.
            Member metricMember = parentModelCache.getMember(SysDimensionEnum.Metric.getNumber(), subMetricNumber);
            if (metricMember != null) {
                stringBuilder.append("metric").append("!")
                        .append(metricMember.getId()).append("_");
            } else {
                rowErrorMsg.add(ResManager.loadResFormat("主体系的%1维度的%2成员编码不存在",
                        "", "", SysDimensionEnum.Metric.getNumber(), subMetricNumber));
            }
            // 业务期间，不需要匹配，按照主体的业务期间来
            String periodNumber = dynamicObject.getString("budgetperiod.number");
            // The budget period is looked up by number under the main model's budget period view;
            // its id is what the fill loop later compares with each header period.
            Dimension bpDimension = parentModelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            Member bpMember = bpDimension.getMember(dimensionViewMap.get(SysDimensionEnum.BudgetPeriod.getNumber()), periodNumber);
            stringBuilder.append("budgetperiod").append("!")
                    .append(bpMember.getId()).append("_");
            // 自定义匹配
            // 可能存在子体系有或者主体系有的情况
            // 可能存在子体系有和主体系有，但是子体系多一些的情况，也表示主体系是汇总的
            // 允许子体系多一些，主体系少一些，只处理科目带出的情况

            if (rowErrorMsg.size() > 0) {
                entryErrorMsg.addAll(rowErrorMsg);
                continue;
            }
            // Custom dimensions are mapped only when the account resolved, because both row
            // dimension sets come from account datasets: the sub account's dataset for the sub set
            // and the mapped account member's dataset for the main set.
            if (accountMember != null) {
                Long subDatasetId = AdjustHelper.getDatasetId(dynamicObject.getLong("account.id"));
                final DynamicInfoCollection subRowCustomDims = AdjustHelper.getRowCustomDimInfo(subCustomDims, subDynamicObject.getLong("model.id"), subDatasetId);
                Long mainDatasetId = accountMember.getDatasetId();
                final DynamicInfoCollection mainRowCustomDims = AdjustHelper.getRowCustomDimInfo(mainCustomDims, mainModelId, mainDatasetId);
                // 子体系行上的自定义维度
                List<Object> customDimKeys = subRowCustomDims.getAllValOfOneProp("controlkey");
                // 子体系所有的维度
                List<Object> dimensionList = subCustomDims.getAllValOfOneProp("number");
                List<Object> mainCustomDimKeys = mainRowCustomDims.getAllValOfOneProp("controlkey");

                List<Object> mainDimensionList = mainCustomDims.getAllValOfOneProp("number");
                // 子体系自定义维度对应的成员编码
                final Map<String, String> memberMap = new HashMap<>(customDimKeys.size());
                // Control keys have the form adjcustomdimN. N picks entry N-1 of the sub custom
                // dimension numbers, and the row field is the key without "adj"; for example
                // adjcustomdim2 reads customdim2.number and files it under the second dimension
                // number.
                for (Object dimKey : customDimKeys) {
                    String key = ((String) dimKey);
                    int index = Integer.parseInt(key.replace("adjcustomdim", ""));
                    String dimension = (String) dimensionList.get(index - 1);
                    String memberNumber = dynamicObject.getString(key.replace("adj", "") + ".number");
                    memberMap.put(dimension, memberNumber);
                }
                // 子体系有这个自定义维度的成员时做匹配，否则直接转换成无
                for (Object mainCustomDimKey : mainCustomDimKeys) {
                    String key = (String) mainCustomDimKey;
                    int index = Integer.parseInt(key.replace("adjcustomdim", ""));
                    String dimensionStr = (String) mainDimensionList.get(index - 1);
                    Dimension dimension = parentModelCache.getDimension(dimensionStr);
                    String subMemberNumber = memberMap.get(dimensionStr);

                    if (StringUtils.isNotEmpty(subMemberNumber)) {
                        Member parentMember = MainSubAdjustBillUtil.getParentMember(subMemberNumber, subMemberNumber, dimensionViewMap.get(dimensionStr),
                                dimensionStr, modelCache, parentModelCache, rowErrorMsg);
                        if (parentMember != null) {
                            stringBuilder.append(mainCustomDimKey).append("!")
                                    .append(parentMember.getId()).append("_");
                        }
                    } else {
                        stringBuilder.append(mainCustomDimKey).append("!")
                                .append(dimension.getMember(dimensionViewMap.get(dimensionStr), dimension.getNoneNumber()).getId()).append("_");
                    }
                }
            }

            // Custom dimension mapping can add errors, so the row is checked again before it is
            // merged.
            if (CollectionUtils.isEmpty(rowErrorMsg)) {
                // Drops the trailing underscore left by the last appended segment.
                final String memberStr = stringBuilder.substring(0, stringBuilder.length() - 1);
                Pair<String, BigDecimal> entry = entryMap.get(memberStr);
                BigDecimal adjustdata = dynamicObject.getBigDecimal("adjustdata");
                Pair<String, BigDecimal> pair;
                // The first row for a combination keeps its group number and amount; a later row
                // with the same combination adds its amount, relabels the pair collect and records
                // both group numbers. For example, (g1, 100) and (g2, 50) give (collect, 150) and
                // {g1, g2}, and a third row adds "collect" itself to the set.
                if (entry == null) {
                    pair = new Pair<>(dynamicObject.getString("groupnum"), adjustdata);
                } else {
                    collectGroupNum.add(entry.getKey());
                    collectGroupNum.add(dynamicObject.getString("groupnum"));
                    pair = new Pair<>("collect", adjustdata.add(entry.getValue()));
                }
                // Every non-empty explanation is kept, but the fill loop copies one only when a
                // combination has exactly one.
                if (StringUtils.isNotEmpty(dynamicObject.getString("adjexplain"))) {
                    List<String> explain = adjExplain.computeIfAbsent(memberStr, e -> Lists.newArrayList());
                    explain.add(dynamicObject.getString("adjexplain"));
                    adjExplain.put(memberStr, explain);
                }
                entryMap.put(memberStr, pair);
            } else {
                entryErrorMsg.addAll(rowErrorMsg);
            }
        }
        // Rows are written only when no sub row failed at all; a single error leaves the main
        // detail collection empty and the caller throws.
        if (CollectionUtils.isEmpty(entryErrorMsg)) {
            // 数据没有问题，则按照业务期间进行调整数据填充
            int seq = 1;
            DynamicObjectCollection budgetperiods = mainDynamicObject.getDynamicObjectCollection("budgetperiods");
            int periodOrder = 1;
            for (DynamicObject budgetperiod : budgetperiods) {
                int rowNum = 0;
                for (Map.Entry<String, Pair<String, BigDecimal>> pairEntry : entryMap.entrySet()) {
                    // The row object is created before the period check, but only a matching
                    // combination adds it and advances seq and rowNum.
                    DynamicObject dynamicObject = new DynamicObject(mainDetailEntity.getDynamicObjectType());
                    dynamicObject.set("seq", seq);
                    String key = pairEntry.getKey();
                    // 如果业务期间不匹配则不处理
                    String[] memberSplit = key.split("_");
                    String budgetPeriodStr = memberSplit[3];
                    String[] bpSplit = budgetPeriodStr.split("!");
                    // Each combination lands under the header period whose fbasedataid_id equals
                    // its budget period id; a combination whose period is not among the header
                    // periods produces no row.
                    if (IDUtils.toLong(bpSplit[1]) != budgetperiod.getLong("fbasedataid_id")) {
                        continue;
                    }
                    // Each name!id segment sets a field: the four fixed dimensions keep their
                    // name, and custom keys drop "adj", so adjcustomdim2!<id> sets customdim2.
                    // Segments without exactly one "!" are ignored.
                    for (String memberStr : memberSplit) {
                        String[] split = memberStr.split("!");
                        if (split.length == 2) {
                            if (!"entity".equals(split[0])
                                    && !"account".equals(split[0])
                                    && !"metric".equals(split[0])
                                    && !"budgetperiod".equals(split[0])
                            ) {
                                dynamicObject.set(split[0].replace("adj", ""), IDUtils.toLong(split[1]));
                            } else {
                                dynamicObject.set(split[0], IDUtils.toLong(split[1]));
                            }
                        }
                    }
                    mainDetailEntity.add(dynamicObject);
                    Pair<String, BigDecimal> pair = pairEntry.getValue();
                    dynamicObject.set("adjustdata", pair.getValue());
                    String groupKey = pair.getKey();
                    // A row becomes collect whenever its group took part in any merge, not only
                    // when the row itself was merged. For example, (g1, K1), (g1, K2) and (g2, K1)
                    // merge K1 and put g1 in the set, so K2's row is labelled collect too.
                    String groupNum = collectGroupNum.contains(groupKey) ? "collect" : groupKey;
                    List<String> list = adjExplain.get(key);
                    if (CollectionUtils.isNotEmpty(list) && list.size() == 1) {
                        dynamicObject.set("adjexplain", list.get(0));
                    }
                    // 额外的字段信息
                    dynamicObject.set("groupnum", groupNum);
                    // ordersign is the row's position within its period, then the period's order,
                    // as in the example at the start of this loop.
                    dynamicObject.set("ordersign", rowNum + ":" + periodOrder);
                    rowNum++;
                    seq++;
                }
                periodOrder++;
            }
        }
        // An empty set means success, and the main bill's detail entity has been filled for its
        // periods.
        return entryErrorMsg;
    }
}
