/*
 * Saves an adjustment or transfer bill sent through an open API. saveBill finds the model by its
 * show number, then either creates a new bill or loads an existing one that may still be edited.
 * It checks the request in three passes, fills the header and entry rows, and saves. Two kinds of
 * model are handled side by side: when AdjustBillUtil.isEb is true, rows use Year and Period;
 * otherwise rows use BudgetPeriod and Metric under a business model. The fields modelId,
 * modelCacheHelper, bizModelId and dimMembers are set during saveBill and read by later steps, so
 * the private methods depend on the order in which saveBill calls them.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillDetailRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillSaveRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.BaseDataDto;
import kd.epm.eb.service.openapi.adjust.dto.CustomDimDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * The fields hold the state of the saveBill call in progress, and later steps read values set by
 * earlier ones, so one instance serves one call at a time.
 */
public class AdjustBillSaveService {
    // 体系id
    private Long modelId;
    // 业务模型id
    private Long bizModelId;
    // 模型缓存类
    private IModelCacheHelper modelCacheHelper;
    // 维度成员
    private Map<String, List<String>> dimMembers;

    /**
     * Returns the bill id, its number and the saved status. For a new bill, billId stays null
     * until SaveServiceHelper.save returns exactly one object. For an edited bill, the request's
     * id is kept unless the save result replaces it. Every check and lookup that can throw runs
     * before the save, so a rejected request writes nothing.
     */
    public AdjustBillResponseDto saveBill(AdjustBillSaveRequestDto requestDto) {
        // 1. 处理请求参数，解析实体数据
        BaseDataDto model = requestDto.getModel();
        // The model is matched by its shownumber, not by id, and a missing model stops the call
        // before any permission check.
        DynamicObject modelObj  = QueryServiceHelper.queryOne("epm_model", "id,reporttype",
                new QFilter("shownumber", "=", model.getNumber()).toArray());
        if(modelObj == null){
            throw new KDBizException(ResManager.loadKDString("体系不存在", "AdjustBillApi_1", "epm-eb-formplugin"));
        }
        // modelId and modelCacheHelper must be set here, because every isEb and isBgm branch below
        // and setBillDetailValue read them from the fields.
        this.modelId = modelObj.getLong("id");
        this.modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        // The page entity name depends on the model and the requested bill type. The new object,
        // the cached load and the code-rule number all use this same name.
        String entityName = AdjustBillUtil.getPageEntityName(this.modelId, requestDto.getBillType());

        DynamicObject adjustBill;
        Long billId = requestDto.getBillId();
        String billNumber;
        //判断单据ID  是否需要生成对象
        if(IDUtils.isNull(billId)){
            // 判断有无新增权限
            AdjustBillUtil.checkPermission(this.modelId, entityName, "47156aff000000ac");
            // A blank object of the page entity, which setBillHeadValue and setBillDetailValue
            // fill later.
            adjustBill = BusinessDataServiceHelper.newDynamicObject(entityName);
            // A null property means no timestamp is stamped on the object used for code-rule
            // generation. The number is requested before any request field is checked.
            billNumber = getCodeRuleNumber(entityName, null);
            adjustBill.set("billno", billNumber);
        }else {
            // 判断有无修改权限
            AdjustBillUtil.checkPermission(this.modelId, entityName, "4715a0df000000ac");
            QFilter qFilter = new QFilter("id", "=", billId);
            // Loads the full bill by id, including its entry rows, so that setBillDetailValue can
            // clear and rebuild them.
            adjustBill = BusinessDataServiceHelper.loadSingleFromCache(entityName, qFilter.toArray());
            if(adjustBill == null){
                throw new KDBizException(ResManager.loadKDString("单据不存在", "AdjustBillApi_2", "epm-eb-formplugin"));
            }
            String billStatus = adjustBill.getString("billstatus");
            // Only bills in the SAVE or NOPASS state may be overwritten. Any other status is
            // rejected before any request field is checked.
            if(!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)
                    && !AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)){
                throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能修改", "AdjustBillApi_2", "epm-eb-formplugin"));
            }
            // An existing bill keeps its number, which is returned in the response.
            billNumber = adjustBill.getString("billno");
        }

        //参数校验（必填项 、 存在、权限）
        verifyRequestParam(requestDto);
        // verifyBillHead reads getYear, getVersion, getCurrency and the other header DTOs without
        // null checks, so it must run after verifyRequestParam. It also fills dimMembers and
        // bizModelId, which verifyBillDetail and both setter methods read.
        verifyBillHead(requestDto);
        verifyBillDetail(requestDto);

        //设置值，并存入单据
        setBillHeadValue(requestDto, adjustBill);
        // Both setters assume every check passed. Member lookups inside them call getId on the
        // result without a null check, which relies on the earlier dimMembers checks.
        setBillDetailValue(requestDto, adjustBill);
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[] { adjustBill }); // 提交数据库
        // If the save does not return exactly one object, billId keeps its earlier value: null for
        // a new bill, or the request's id for an edit.
        if(saveResult != null && saveResult.length == 1){
            DynamicObject dynamicObject = (DynamicObject) saveResult[0];
            billId = dynamicObject.getLong("id");
        }
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setId(billId);
        responseDto.setBillNumber(billNumber);
        // The status is always the SAVE short number, because setBillHeadValue writes that state
        // on every save, including when a NOPASS bill is resaved.
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        return responseDto;
    }

    /**
     * Checks only that fields are present, never that they exist in the model. Header gaps are
     * reported together and stop the method before any row is checked. This also ensures
     * billDetailList is non-empty by the time the row loop runs.
     */
    private void verifyRequestParam(AdjustBillSaveRequestDto requestDto) {
        StringBuilder mustInputInfo = new StringBuilder();
        // An EB model requires only the year here. Other models require dataType and changeType,
        // and require bizModel only when isBgm is true; for the remaining models, verifyBillHead
        // takes the model's default business model instead.
        if(AdjustBillUtil.isEb(this.modelId)){
            // 财务模型 校验年year
            BaseDataDto year = requestDto.getYear();
            if(year == null){
                mustInputInfo.append(ResManager.loadKDString("财年year", "AdjustBillApi_3", "epm-eb-formplugin")).append("、");
            }
        }else {
            // 业务模型 校验 业务模型bizModel 数据类型dataType 变动类型changeType
            if(AdjustBillUtil.isBgm(this.modelId)){
                BaseDataDto bizModel = requestDto.getBizModel();
                if(bizModel == null){
                    mustInputInfo.append(ResManager.loadKDString("业务模型bizModel", "AdjustBillApi_4", "epm-eb-formplugin")).append("、");
                }
            }
            BaseDataDto dataType = requestDto.getDataType();
            if(dataType == null){
                mustInputInfo.append(ResManager.loadKDString("数据类型dataType", "AdjustBillApi_5", "epm-eb-formplugin")).append("、");
            }
            BaseDataDto changeType = requestDto.getChangeType();
            if(changeType == null){
                mustInputInfo.append(ResManager.loadKDString("变动类型changeType", "AdjustBillApi_6", "epm-eb-formplugin")).append("、");
            }
        }

        // 财务业务都必填 版本version 币别currency
        BaseDataDto version = requestDto.getVersion();
        if(version == null){
            mustInputInfo.append(ResManager.loadKDString("版本version", "AdjustBillApi_7", "epm-eb-formplugin")).append("、");
        }
        BaseDataDto currency = requestDto.getCurrency();
        if(currency == null){
            mustInputInfo.append(ResManager.loadKDString("币别currency", "AdjustBillApi_8", "epm-eb-formplugin")).append("、");
        }
        List<AdjustBillDetailRequestDto> billDetailList = requestDto.getDetailList();
        if(CollectionUtils.isEmpty(billDetailList)){
            mustInputInfo.append(ResManager.loadKDString("调整分录", "AdjustBillApi_9", "epm-eb-formplugin")).append("、");
        }

        // Each name is followed by the separator, so the last separator is removed before the
        // names are formatted. Example: a missing year and currency build "year、currency、", which
        // is trimmed to "year、currency" and reported in one message.
        if(StringUtils.isNotEmpty(mustInputInfo.toString())){
            mustInputInfo.deleteCharAt(mustInputInfo.lastIndexOf("、"));
            throw new KDBizException(ResManager.loadResFormat("%1 不能为空", "AdjustBillApi_10", "epm-eb-formplugin", mustInputInfo.toString()));
        }

        // 判断分录维度必录即可
        List<String> errorMsgList = new ArrayList<>(billDetailList.size());
        // Each row's missing names are gathered in the same way, and the message row number is the
        // index plus one, so index 0 is reported as row 1.
        for(int i=0;i<billDetailList.size();i++){
            AdjustBillDetailRequestDto billDetail = billDetailList.get(i);
            StringBuilder errorMsg = new StringBuilder();
            BaseDataDto entity = billDetail.getEntity();
            if(entity == null){
                errorMsg.append(ResManager.loadKDString("组织", "AdjustBillApi_11", "epm-eb-formplugin")).append("、");
            }
            BaseDataDto account = billDetail.getAccount();
            if(account == null){
                errorMsg.append(ResManager.loadKDString("科目", "AdjustBillApi_12", "epm-eb-formplugin")).append("、");
            }
            if(AdjustBillUtil.isEb(this.modelId)){
                // 财务模型
                BaseDataDto period = billDetail.getPeriod();
                if(period == null){
                    errorMsg.append(ResManager.loadKDString("期间", "AdjustBillApi_13", "epm-eb-formplugin")).append("、");
                }
            }else{
                // 业务模型
                BaseDataDto metric = billDetail.getMetric();
                if(metric == null){
                    errorMsg.append(ResManager.loadKDString("度量", "AdjustBillApi_13", "epm-eb-formplugin")).append("、");
                }
                BaseDataDto budgetPeriod = billDetail.getBudgetPeriod();
                if(budgetPeriod == null){
                    errorMsg.append(ResManager.loadKDString("预算期间", "AdjustBillApi_13", "epm-eb-formplugin")).append("、");
                }
            }
            // Rows of bill type 2 must also carry a group number, because verifyBillDetail
            // balances amounts per group.
            if(requestDto.getBillType() == 2){
                String groupNum = billDetail.getGroupNum();
                if(StringUtils.isEmpty(groupNum)){
                    errorMsg.append(ResManager.loadKDString("调剂组号", "AdjustBillApi_14", "epm-eb-formplugin")).append("、");
                }
            }
            if(StringUtils.isNotEmpty(errorMsg.toString())){
                errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
                errorMsgList.add(ResManager.loadResFormat("第%1行分录的%2不能为空", "AdjustBillApi_15", "epm-eb-formplugin", i+1, errorMsg.toString()));
            }
        }

        // Row messages are joined with ";" into one exception, so the caller sees every incomplete
        // row at once.
        if(!CollectionUtils.isEmpty(errorMsgList)){
            throw new KDBizException(String.join(";", errorMsgList));
        }
    }

    /**
     * Checks that each header member is a leaf the current user may write, using the lists built
     * by getDimMembers. A dimension with no key in the map is treated the same as a missing
     * member. EB models load the whole model's dimensions. Other models first resolve bizModelId
     * and then load through the business-model variant. Only a missing business model throws at
     * once; member problems are collected and thrown together.
     */
    private void verifyBillHead(AdjustBillSaveRequestDto requestDto) {
        StringBuilder errorMsg = new StringBuilder();
        // 校验字段是否存在
        if(AdjustBillUtil.isEb(this.modelId)){
            // 财务模型
            this.dimMembers = getDimMembers(this.modelId);
            // 判断财年 校验年、版本、币别  // Year、Version、Currency
            String yearNumber = requestDto.getYear().getNumber();
            List<String> yearDimMembers = this.dimMembers.get(SysDimensionEnum.Year.getNumber());
            // If getDimMembers left Year out of the map because the user's tree for it was empty,
            // get returns null and the year is reported.
            if(yearDimMembers == null || !yearDimMembers.contains(yearNumber)){
                errorMsg.append(ResManager.loadResFormat("财年year【%1】", "AdjustBillApi_16", "epm-eb-formplugin", yearNumber)).append("、");
            }
            // 判断版本
            String versionNumber = requestDto.getVersion().getNumber();
            List<String> versionDimMembers = this.dimMembers.get(SysDimensionEnum.Version.getNumber());
            if(versionDimMembers == null || !versionDimMembers.contains(versionNumber)){
                errorMsg.append(ResManager.loadResFormat("版本version【%1】", "AdjustBillApi_17", "epm-eb-formplugin", versionNumber)).append("、");
            }
            // 判断币别
            String currencyNumber = requestDto.getCurrency().getNumber();
            List<String> currencyDimMembers = this.dimMembers.get(SysDimensionEnum.Currency.getNumber());
            if(currencyDimMembers == null || !currencyDimMembers.contains(currencyNumber)){
                errorMsg.append(ResManager.loadResFormat("币别currency【%1】", "AdjustBillApi_18", "epm-eb-formplugin", currencyNumber)).append("、");
            }
        }else{
            // 业务模型
            if(AdjustBillUtil.isBgm(this.modelId)){
                // 判断业务模型
                String bizModelNumber = requestDto.getBizModel().getNumber();
                // The business model must belong to the resolved model and match the requested
                // number.
                QFilter qFilter = new QFilter("model", "=", this.modelId);
                qFilter.and(new QFilter("number", "=", bizModelNumber));
                DynamicObject bizModelObj  = QueryServiceHelper.queryOne("eb_businessmodel", "id,name,number", qFilter.toArray());
                if(bizModelObj == null){
                    throw new KDBizException(ResManager.loadResFormat("业务模型【%1】不存在", "AdjustBillApi_19", "epm-eb-formplugin", bizModelNumber));
                }
                this.bizModelId = bizModelObj.getLong("id");
            }else {
                // Models that are not BGM carry no bizModel in the request, so the model's default
                // eb_businessmodel record supplies the id that scopes the member lists and custom
                // dimensions.
                DynamicObject bizModelObj  = NewEbAppUtil.getDefaultObj("eb_businessmodel",this.modelId,"", null);
                this.bizModelId = bizModelObj.getLong("id");
            }
            // This branch overwrites dimMembers with the business-model scoped lists, which also
            // include Metric, ChangeType, DataType and BudgetPeriod.
            this.dimMembers = getDimMembers(this.modelId, this.bizModelId);
            // 判断数据类型 DataType、ChangeType、Version、Currency
            String dataTypeNumber = requestDto.getDataType().getNumber();
            List<String> dataTypeDimMembers = this.dimMembers.get(SysDimensionEnum.DataType.getNumber());
            if(dataTypeDimMembers == null || !dataTypeDimMembers.contains(dataTypeNumber)){
                errorMsg.append(ResManager.loadResFormat("数据类型【%1】", "AdjustBillApi_20", "epm-eb-formplugin", dataTypeNumber)).append("、");
            }
            // 判断变动类型
            String changTypeNumber = requestDto.getChangeType().getNumber();
            List<String> changTypeDimMembers = this.dimMembers.get(SysDimensionEnum.ChangeType.getNumber());
            if(changTypeDimMembers == null || !changTypeDimMembers.contains(changTypeNumber)){
                errorMsg.append(ResManager.loadResFormat("变动类型【%1】", "AdjustBillApi_21", "epm-eb-formplugin", changTypeNumber)).append("、");
            }
            // 判断版本
            String versionNumber = requestDto.getVersion().getNumber();
            List<String> versionDimMembers = this.dimMembers.get(SysDimensionEnum.Version.getNumber());
            if(versionDimMembers == null || !versionDimMembers.contains(versionNumber)){
                errorMsg.append(ResManager.loadResFormat("版本【%1】", "AdjustBillApi_22", "epm-eb-formplugin", versionNumber)).append("、");
            }
            // 判断币别
            String currencyNumber = requestDto.getCurrency().getNumber();
            List<String> currencyDimMembers = this.dimMembers.get(SysDimensionEnum.Currency.getNumber());
            if(currencyDimMembers == null || !currencyDimMembers.contains(currencyNumber)){
                errorMsg.append(ResManager.loadResFormat("币别【%1】", "AdjustBillApi_23", "epm-eb-formplugin", currencyNumber)).append("、");
            }
        }

        if(StringUtils.isNotEmpty(errorMsg.toString())){
            errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
            // One message covers both causes, because a member outside the write-permitted leaves
            // cannot be told apart from a non-leaf member in dimMembers.
            throw new KDBizException(ResManager.loadResFormat("%1没有权限或为非明细节点", "AdjustBillApi_24", "epm-eb-formplugin", errorMsg));
        }
    }

    /**
     * Runs per-row existence and permission checks, duplicate-row detection, custom-dimension
     * checks and an amount scale check. For bill type 2 it also runs a per-group balance check.
     * Messages gather in errorMsgList and are thrown as one exception at the end.
     */
    private void verifyBillDetail(AdjustBillSaveRequestDto requestDto) {
        List<AdjustBillDetailRequestDto> billDetailList = requestDto.getDetailList();
        List<String> errorMsgList = new ArrayList<>(billDetailList.size());
        // Holds the combination keys built by isRowCustomDimSame, shared across all rows of one
        // request.
        Set<String> rowCustomDimSet = new HashSet<>(billDetailList.size());
        // Maps each group number to its row amounts in request order. It is filled only for bill
        // type 2.
        Map<String, List<BigDecimal>> sameGroupMap = new HashMap<>(billDetailList.size());
        if(AdjustBillUtil.isEb(this.modelId)){
            // 财务模型
            // 判断行上自定义维度是否存在
            Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(this.modelId);
            for(int i=0;i<billDetailList.size();i++){
                StringBuilder errorMsg = new StringBuilder();
                AdjustBillDetailRequestDto billDetail = billDetailList.get(i);
                if(requestDto.getBillType() == 2){
                    // 调剂数据按照调剂组号平衡校验
                    String groupNum = billDetail.getGroupNum();
                    // Example: rows in groups G, H, G with amounts 50, 10 and -50 give G -> [50,
                    // -50] and H -> [10].
                    if(!sameGroupMap.containsKey(groupNum)){
                        List<BigDecimal> groupList = new ArrayList<>();
                        groupList.add(billDetail.getAdjustData());
                        sameGroupMap.put(groupNum, groupList);
                    }else{
                        List<BigDecimal> groupList = sameGroupMap.get(groupNum);
                        groupList.add(billDetail.getAdjustData());
                    }
                }
                //判断行上自定义维度是否相同
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                // A duplicate stops the loop. That row's other checks and every later row are
                // skipped. Messages from earlier rows are kept, and the balance check still runs
                // over the amounts added so far, including this row's amount.
                if(isSame){
                    errorMsg.append(ResManager.loadResFormat("第%1行分录存在相同的维度组合", "AdjustBillApi_25", "epm-eb-formplugin", i+1));
                    errorMsgList.add(errorMsg.toString());
                    break;
                }
                // 组织、科目、期间
                String entityNumber = billDetail.getEntity().getNumber();
                List<String> entityDimMembers = this.dimMembers.get(SysDimensionEnum.Entity.getNumber());
                if(entityDimMembers == null || !entityDimMembers.contains(entityNumber)){
                    errorMsg.append(ResManager.loadResFormat("组织【%1】没有权限或为非明细节点", "AdjustBillApi_26", "epm-eb-formplugin", entityNumber)).append("、");
                }
                String accountNumber = billDetail.getAccount().getNumber();
                List<String> accountDimMembers = this.dimMembers.get(SysDimensionEnum.Account.getNumber());
                if(accountDimMembers == null || !accountDimMembers.contains(accountNumber)){
                    errorMsg.append(ResManager.loadResFormat("科目【%1】没有权限或为非明细节点", "AdjustBillApi_27", "epm-eb-formplugin", accountNumber)).append("、");
                }
                String periodNumber = billDetail.getPeriod().getNumber();
                List<String> periodDimMembers = this.dimMembers.get(SysDimensionEnum.Period.getNumber());
                if(periodDimMembers == null || !periodDimMembers.contains(periodNumber)){
                    errorMsg.append(ResManager.loadResFormat("期间【%1】没有权限或为非明细节点", "AdjustBillApi_37", "epm-eb-formplugin", periodNumber)).append("、");
                }
                // 自定义维度校验
                List<CustomDimDto> customDimList = billDetail.getCustomDimList();
                // When the model has custom dimensions, a row must list exactly as many entries as
                // there are custom dimensions. Each named member must be a writable leaf in
                // dimMembers under the given dimension number. When the model has none, any custom
                // entry is rejected.
                if(customDimMap.size() > 0){
                    if(CollectionUtils.isEmpty(customDimList)){
                        errorMsg.append(ResManager.loadKDString("请输入自定义维度", "AdjustBillApi_28", "epm-eb-formplugin")).append("、");
                    }else if(customDimList.size() != customDimMap.size()){
                        errorMsg.append(ResManager.loadKDString("自定义维度个数与实际不符", "AdjustBillApi_29", "epm-eb-formplugin")).append("、");
                    }else {
                        for(CustomDimDto customDim : customDimList){
                            String customDimNumber = customDim.getDimNumber();
                            String customDimMemberNumber = customDim.getMemberNumber();
                            List<String> customDimMembers = this.dimMembers.get(customDimNumber);
                            if(customDimMembers == null || !customDimMembers.contains(customDimMemberNumber)){
                                errorMsg.append(ResManager.loadResFormat("%1【%2】没有权限或为非明细节点", "AdjustBillApi_30", "epm-eb-formplugin", customDimNumber, customDimMemberNumber)).append("、");
                            }
                        }
                    }
                }else{
                    if(!CollectionUtils.isEmpty(customDimList)){
                        errorMsg.append(ResManager.loadKDString("请去除自定义维度", "AdjustBillApi_31", "epm-eb-formplugin")).append("、");
                    }
                }
                //校验金额保留位数
                BigDecimal adjustData = billDetail.getAdjustData();
                // scale counts stored fraction digits, not significant ones. 12.340 has scale 3
                // and is rejected, 12.34 passes, and 100 (scale 0) or 1E+3 (scale -3) also pass.
                if(adjustData.scale() > 2){
                    errorMsg.append(ResManager.loadKDString("调整金额只能保留2位小数", "AdjustBillApi_32", "epm-eb-formplugin")).append("、");
                }

                if(StringUtils.isNotEmpty(errorMsg.toString())){
                    errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
                    errorMsgList.add(ResManager.loadResFormat("第%1行分录%2", "AdjustBillApi_33", "epm-eb-formplugin", i+1, errorMsg.toString()));
                }
            }

        }else{
            // 业务模型
            Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(this.modelId, this.bizModelId);
            // Custom dimensions come from the business model here, and each row narrows them
            // further to the dataset of the row's account.
            for(int i=0;i<billDetailList.size();i++){
                StringBuilder errorMsg = new StringBuilder();
                AdjustBillDetailRequestDto billDetail = billDetailList.get(i);
                if(requestDto.getBillType() == 2){
                    // 调剂数据按照调剂组号平衡校验
                    String groupNum = billDetail.getGroupNum();
                    if(!sameGroupMap.containsKey(groupNum)){
                        List<BigDecimal> groupList = new ArrayList<>();
                        groupList.add(billDetail.getAdjustData());
                        sameGroupMap.put(groupNum, groupList);
                    }else{
                        List<BigDecimal> groupList = sameGroupMap.get(groupNum);
                        groupList.add(billDetail.getAdjustData());
                    }
                }
                //判断行上自定义维度是否相同
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                if(isSame){
                    errorMsg.append(ResManager.loadResFormat("第%1行分录存在相同的维度组合", "AdjustBillApi_34", "epm-eb-formplugin", i+1));
                    errorMsgList.add(errorMsg.toString());
                    break;
                }
                // 组织&科目&度量&期间是否存在
                String entityNumber = billDetail.getEntity().getNumber();
                List<String> entityDimMembers = this.dimMembers.get(SysDimensionEnum.Entity.getNumber());
                if(entityDimMembers == null || !entityDimMembers.contains(entityNumber)){
                    errorMsg.append(ResManager.loadResFormat("组织【%1】没有权限或为非明细节点", "AdjustBillApi_35", "epm-eb-formplugin", entityNumber)).append("、");
                }
                String accountNumber = billDetail.getAccount().getNumber();
                List<String> accountDimMembers = this.dimMembers.get(SysDimensionEnum.Account.getNumber());
                if(accountDimMembers == null || !accountDimMembers.contains(accountNumber)){
                    errorMsg.append(ResManager.loadResFormat("科目【%1】没有权限或为非明细节点", "AdjustBillApi_36", "epm-eb-formplugin", accountNumber)).append("、");
                }
                String metricNumber = billDetail.getMetric().getNumber();
                List<String> metricDimMembers = this.dimMembers.get(SysDimensionEnum.Metric.getNumber());
                if(metricDimMembers == null || !metricDimMembers.contains(metricNumber)){
                    errorMsg.append(ResManager.loadResFormat("度量【%1】没有权限或为非明细节点", "AdjustBillApi_37", "epm-eb-formplugin", metricNumber)).append("、");
                }
                String periodNumber = billDetail.getBudgetPeriod().getNumber();
                List<String> periodDimMembers = this.dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if(periodDimMembers == null || !periodDimMembers.contains(periodNumber)){
                    errorMsg.append(ResManager.loadResFormat("预算期间【%1】没有权限或为非明细节点", "AdjustBillApi_37", "epm-eb-formplugin", periodNumber)).append("、");
                }

                // The account's dataset drives the view and custom-dimension checks. If no leaf
                // account matches, the row's text so far is added without the row prefix and
                // checking stops. This leaves errorMsgList non-empty, so the exception is still
                // thrown.
                DynamicObject accountObj = getAccountObj(this.modelId, accountNumber);
                if(accountObj == null){
                    errorMsgList.add(errorMsg.toString());
                    break;
                }
                Long datasetId = accountObj.getLong("dataset");
                // isViewDimExist appends its own comma-separated messages to errorMsg. A false
                // result adds the row's text without the row prefix and ends the loop.
                boolean isExist = isViewDimExist(billDetail, datasetId, errorMsg);
                if(!isExist){
                    errorMsgList.add(errorMsg.toString());
                    break;
                }
                // Only the business model's custom dimensions that also appear in the account's
                // dataset are expected, so two rows with different accounts may need different
                // numbers of custom entries.
                Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(this.modelId, datasetId, customDimMap);
                if(rowCustomDimMap.size() > 0){
                    List<CustomDimDto> customDimList = billDetail.getCustomDimList();
                    if(CollectionUtils.isEmpty(customDimList)){
                        errorMsg.append(ResManager.loadResFormat("自定义维度不能为空", "AdjustBillApi_38", "epm-eb-formplugin", accountNumber)).append("、");
                    }else if(customDimList.size() != rowCustomDimMap.size()){
                        errorMsg.append(ResManager.loadResFormat("自定义维度个数与实际不符", "AdjustBillApi_39", "epm-eb-formplugin", accountNumber)).append("、");
                    }else{
                        for(CustomDimDto customDim : customDimList){
                            String customDimNumber = customDim.getDimNumber();
                            String customDimMemberNumber = customDim.getMemberNumber();
                            List<String> customDimNumbers = this.dimMembers.get(customDimNumber);
                            if(customDimNumbers == null || !customDimNumbers.contains(customDimMemberNumber)){
                                errorMsg.append(ResManager.loadResFormat("%1【%2】没有权限或为非明细节点", "AdjustBillApi_40", "epm-eb-formplugin", customDimNumber, customDimMemberNumber)).append("、");
                            }
                        }
                    }
                }else{
                    List<CustomDimDto> customDimList = billDetail.getCustomDimList();
                    if(!CollectionUtils.isEmpty(customDimList)){
                        errorMsg.append(ResManager.loadResFormat("科目所属的数据集没有自定义维度,请去除", "AdjustBillApi_41", "epm-eb-formplugin", accountNumber)).append("、");
                    }
                }

                //校验金额保留位数
                BigDecimal adjustData = billDetail.getAdjustData();
                if(adjustData.scale() > 2){
                    errorMsg.append(ResManager.loadKDString("调整金额只能保留2位小数", "AdjustBillApi_42", "epm-eb-formplugin")).append("、");
                }
                if(StringUtils.isNotEmpty(errorMsg.toString())){
                    errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
                    errorMsgList.add(ResManager.loadResFormat("第%1行分录%2", "AdjustBillApi_43", "epm-eb-formplugin", i+1, errorMsg.toString()));
                }
            }
        }
        // 校验调剂组号数据是否平衡
        for(Map.Entry<String, List<BigDecimal>> groupEntry : sameGroupMap.entrySet()){
            // Each group's amounts are summed from zero. An amount that is null would stop the sum
            // with an exception.
            List<BigDecimal> groupList = groupEntry.getValue();
            BigDecimal adjustData = BigDecimal.ZERO;
            for(BigDecimal adjustValue : groupList){
                adjustData = adjustData.add(adjustValue);
            }
            // compareTo ignores scale, so 100.00 and -100 balance. Example: amounts 50, 30 and -80
            // sum to 0 and pass, while 50 and -40 leave 10 and the group is reported. Messages
            // follow HashMap order, not request order.
            if(adjustData.compareTo(BigDecimal.ZERO) != 0){
                String key = groupEntry.getKey();
                errorMsgList.add(ResManager.loadResFormat("%1组的调整数据不平衡", "AdjustBillApi_44", "epm-eb-opplugin", key));
            }
        }
        if(errorMsgList.size() > 0){
            throw new KDBizException(String.join(";", errorMsgList));
        }
    }

    /**
     * Writes the applier, apply date and status on every save, including edits, so a resaved bill
     * takes the current user and time.
     */
    private void setBillHeadValue(AdjustBillSaveRequestDto requestDto, DynamicObject adjustBill) {
        // 申请人、申请时间
        Long userId = UserUtils.getUserId();
        adjustBill.set("applier", userId);
        // setUserInfo can throw when the user has no position entry or no department, even though
        // every request check has already passed.
        setUserInfo(adjustBill, userId);
        // 单据状态
        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        adjustBill.set("applydate", new Date());
        adjustBill.set("billtype", requestDto.getBillType());// 1:调整，2：调剂
        adjustBill.set("model", this.modelId);
        if(AdjustBillUtil.isEb(this.modelId)){
            // 财务模型
            adjustBill.set("year", getYear(this.modelId, requestDto.getYear().getNumber()));
            // EB models always store the members numbered Budget and CurrentPeriod. The empty
            // number passed in is ignored on that path of getDataType and getChangeType.
            adjustBill.set("datatype", getDataType(this.modelId, ""));
            adjustBill.set("changetype", getChangeType(this.modelId, ""));
        }else {
            // 业务模型
            adjustBill.set("bizmodel", this.bizModelId);// 业务模型
            adjustBill.set("datatype", getDataType(this.modelId, requestDto.getDataType().getNumber()));
            adjustBill.set("changetype", getChangeType(this.modelId, requestDto.getChangeType().getNumber()));
        }
        // Version and currency are looked up again by number in the member-tree entities and throw
        // when the number is not found for the model.
        adjustBill.set("version", getVersion(this.modelId, requestDto.getVersion().getNumber()));
        adjustBill.set("currency", getCurrency(this.modelId, requestDto.getCurrency().getNumber()));
        adjustBill.set("adjustreason", requestDto.getAdjustReason());
    }

    /**
     * Rebuilds the entry rows and the period list from the request. It then stamps each row with
     * an ordersign that pairs its combination group with the position of its period.
     */
    private void setBillDetailValue(AdjustBillSaveRequestDto requestDto, DynamicObject adjustBill) {
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // An edit replaces every existing row. A new bill has no rows yet, so the clear runs only
        // when the request carries an id.
        if(IDUtils.isNotNull(requestDto.getBillId())){
            billDetails.clear();
        }
        List<AdjustBillDetailRequestDto> billDetailList = requestDto.getDetailList();
        // Holds distinct period ids in first-seen order. The same list feeds the multi-period
        // collection and gives the index used in ordersign.
        List<Long> periodIds = new ArrayList<>(billDetailList.size());
        // The key leaves out the period, so the same combination in different periods shares one
        // list. Example: rows E1/A1/C1 in P1 and in P2 both fall under "E1!!A1!!C1".
        Map<String, List<DynamicObject>> billDetailMap = new HashMap<>(billDetailList.size());
        if(AdjustBillUtil.isEb(this.modelId)){
            // 财务模型
            int seq = 1;
            // The multi-period collection is emptied and rebuilt, so it lists only periods used by
            // the current rows.
            DynamicObjectCollection periods = adjustBill.getDynamicObjectCollection("multperiod");
            if(!periods.isEmpty()){
                periods.clear();
            }
            for(AdjustBillDetailRequestDto billDetailDto : billDetailList){
                StringBuilder rowCustomDims = new StringBuilder();
                // seq runs from 1 in request order.
                DynamicObject billDetail = billDetails.addNew();
                billDetail.set("seq", seq);
                seq++;
                billDetail.set("groupnum", billDetailDto.getGroupNum());
                // 初始化维度字典
                Map<String, Dimension> dimensionMap = this.modelCacheHelper.getDimensionMap();
                // 期间
                String periodNumber = billDetailDto.getPeriod().getNumber();
                Dimension periodDimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
                // getMember is trusted to find the number, because verifyBillDetail checked it
                // against dimMembers built from the same model.
                Member periodMember = periodDimension.getMember(periodNumber);
                Long periodId = periodMember.getId();
                billDetail.set("period", periodId);
                // A period is added to the multi-period collection only the first time it appears,
                // so three rows in P1, P2, P1 add two entries.
                if(!periodIds.contains(periodId)){
                    // 分录中的期间集合
                    periodIds.add(periodId);
                    // 多期间集合
                    DynamicObject period = periods.addNew();
                    period.set("fbasedataid_id", periodId);  // 多期间基础数据字段
                }
                // 组织
                String entityNumber = billDetailDto.getEntity().getNumber();
                Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
                Member entityMember = entityDimension.getMember(entityNumber);
                billDetail.set("entity", entityMember.getId());
                // 科目
                String accountNumber = billDetailDto.getAccount().getNumber();
                Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                Member accountMember = accountDimension.getMember(accountNumber);
                billDetail.set("account", accountMember.getId());
                // 行上自定义维度成员信息
                rowCustomDims.append(entityNumber).append("!!").append(accountNumber);
                // 自定义维度
                Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(this.modelId);
                // Entries are processed in request order, which also decides the order of member
                // numbers in the combination key.
                List<CustomDimDto> customDimList = billDetailDto.getCustomDimList();
                for(CustomDimDto customDimDto : customDimList){
                    String customDimNumber = customDimDto.getDimNumber();
                    String customDimMemberNumber = customDimDto.getMemberNumber();
                    // Each request entry is matched to the model custom dimension with the same
                    // number. The map key names the entry field that receives the member id. An
                    // entry with no matching number sets nothing and adds nothing to the key.
                    for(Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()){
                        String customDimKey = customDimEntry.getKey();
                        Dimension customDim = customDimEntry.getValue();
                        String customDimNumberV = customDim.getNumber();
                        if(customDimNumberV.equals(customDimNumber)){
                            Dimension customDimension = dimensionMap.get(customDimNumber);
                            Member customDimMember = customDimension.getMember(customDimMemberNumber);
                            billDetail.set(customDimKey, customDimMember.getId());
                            rowCustomDims.append("!!").append(customDimMemberNumber);
                            break;
                        }
                    }
                }
                // 判断分录维度组合内存
                if(billDetailMap.containsKey(rowCustomDims.toString())){
                    List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                    detailBillList.add(billDetail);
                }else{
                    List<DynamicObject> detailBillList = new ArrayList<>(billDetailList.size());
                    detailBillList.add(billDetail);
                    billDetailMap.put(rowCustomDims.toString(), detailBillList);
                }
                // 调整数据
                billDetail.set("adjustdata", billDetailDto.getAdjustData());
                // finaldata starts equal to the requested adjustment.
                billDetail.set("finaldata", billDetailDto.getAdjustData());
            }
        }else{
            // 业务模型
            int seq = 1;
            // Fetched once for all rows; each row then narrows it to its account's dataset.
            Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(this.modelId, this.bizModelId);
            DynamicObjectCollection periods = adjustBill.getDynamicObjectCollection("budgetperiods");
            if(!periods.isEmpty()){
                periods.clear();
            }
            for(AdjustBillDetailRequestDto billDetailDto : billDetailList){
                StringBuilder rowCustomDims = new StringBuilder();
                DynamicObject billDetail = billDetails.addNew();
                billDetail.set("seq", seq);
                billDetail.set("groupnum", billDetailDto.getGroupNum());
                seq++;
                // 科目
                String accountNumber = billDetailDto.getAccount().getNumber();
                // accountObj is non-null here, because verifyBillDetail throws for any row whose
                // account has no leaf record.
                DynamicObject accountObj = getAccountObj(this.modelId, accountNumber);
                // The account's dataset selects the dimension map, so each member is resolved
                // within that dataset's dimensions.
                Long datasetId = accountObj.getLong("dataset");
                // 初始化维度字典
                Map<String, Dimension> dimensionMap = this.modelCacheHelper.getDimensionMap(datasetId);
                // 预算期间
                String periodNumber = billDetailDto.getBudgetPeriod().getNumber();
                Dimension periodDimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                Member periodMember = periodDimension.getMember(periodNumber);
                Long periodId = periodMember.getId();
                billDetail.set("budgetperiod", periodId);
                if(!periodIds.contains(periodId)){
                    // 分录中的期间集合
                    periodIds.add(periodId);
                    // 多期间集合
                    DynamicObject period = periods.addNew();
                    period.set("fbasedataid_id", periodId);  // 多期间基础数据字段
                }
                // 组织
                String entityNumber = billDetailDto.getEntity().getNumber();
                Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
                Member entityMember = entityDimension.getMember(entityNumber);
                billDetail.set("entity", entityMember.getId());
                // 科目
                Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                Member accountMember = accountDimension.getMember(accountNumber);
                billDetail.set("account", accountMember.getId());
                // 度量
                String metricNumber = billDetailDto.getMetric().getNumber();
                Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
                Member metricMember = metricDimension.getMember(metricNumber);
                billDetail.set("metric", metricMember.getId());
                // 行上自定义维度成员信息
                rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
                // 科目所属的数据集内自定义维度
                Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(this.modelId, datasetId, customDimMap);
                // 自定义维度
                List<CustomDimDto> customDimList = billDetailDto.getCustomDimList();
                for(CustomDimDto customDimDto : customDimList){
                    String customDimNumber = customDimDto.getDimNumber();
                    String customDimMemberNumber = customDimDto.getMemberNumber();
                    for(Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()){
                        String customDimKey = customDimEntry.getKey();
                        Dimension customDim = customDimEntry.getValue();
                        String customDimNumberV = customDim.getNumber();
                        if(customDimNumberV.equals(customDimNumber)){
                            Dimension customDimension = dimensionMap.get(customDimNumber);
                            Member customDimMember = customDimension.getMember(customDimMemberNumber);
                            billDetail.set(customDimKey, customDimMember.getId());
                            rowCustomDims.append("!!").append(customDimMemberNumber);
                            break;
                        }
                    }
                }
                // 判断分录维度组合内存
                if(billDetailMap.containsKey(rowCustomDims.toString())){
                    List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                    detailBillList.add(billDetail);
                }else{
                    List<DynamicObject> detailBillList = new ArrayList<>(billDetailList.size());
                    detailBillList.add(billDetail);
                    billDetailMap.put(rowCustomDims.toString(), detailBillList);
                }
                // 调整数据
                billDetail.set("adjustdata", billDetailDto.getAdjustData());
                billDetail.set("finaldata", billDetailDto.getAdjustData());
            }
        }
        // i numbers the combination groups in HashMap iteration order, which need not match
        // request order.
        int i = 0;
        for(Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()){
            List<DynamicObject> adjustBillDetails = billEntry.getValue();
            for(int j=0;j<adjustBillDetails.size();j++){
                DynamicObject billDetail = adjustBillDetails.get(j);
                Long periodId;
                if(AdjustBillUtil.isEb(this.modelId)){
                    // 财务模型
                    periodId = billDetail.getLong("period");
                } else{
                    // 业务模型
                    periodId = billDetail.getLong("budgetperiod");
                }
                int index = periodIds.indexOf(periodId);
                // index is the period's position in periodIds plus one. Example: with periods
                // first seen as P1 then P2, a P2 row in the first group visited gets "0:2".
                billDetail.set("ordersign", i+":"+(index+1));
            }
            i++;
        }
    }

    // 按编码规则生成单据编号
    private String getCodeRuleNumber(String entityNumber, String property) {
        // Builds a blank object of the entity and asks the code-rule service for the next number
        // for it.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // When a property is given, that field receives the current timestamp on the blank object
        // before the number is requested.
        if (property != null) {
            dy.set(property, TimeServiceHelper.getTimeStamp());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    /**
     * Fills the department, company and position from the user's first position entry. It throws
     * when the user, the entry or its department is missing.
     */
    private void setUserInfo(DynamicObject adjustBill, Long userId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id","=",userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity,entryentity.dpt,entryentity.position", qfBuilder.toArrays());
        if(user == null){
            throw new KDBizException(ResManager.loadKDString("获取用户信息失败", "AdjustBillApi_44", "epm-eb-mservice"));
        }
        DynamicObjectCollection companyInfos = user.getDynamicObjectCollection("entryentity");
        if(companyInfos.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("获取申请人的组织信息失败", "AdjustBillApi_45", "epm-eb-mservice"));
        }
        // Only the first entry is used, even when the user holds several.
        DynamicObject department = companyInfos.get(0).getDynamicObject("dpt");
        if(department == null){
            throw new KDBizException(ResManager.loadKDString("获取申请人部门信息失败", "AdjustBillApi_46", "epm-eb-mservice"));
        }
        adjustBill.set("department", department.getString("id"));
        // When no company is found for the department, the company field keeps its previous value.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
        if (company != null) {
            adjustBill.set("company", company.get("id"));
        }
        String position = companyInfos.get(0).getString("position");
        if(position != null){
            adjustBill.set("position", position);
        }
    }

    /**
     * Finds the year member by model and number, and throws when it is missing.
     */
    private Long getYear(Long modelId, String yearNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", yearNumber));
        DynamicObject yearObj  = QueryServiceHelper.queryOne("epm_yearmembertree", "id", qFilter.toArray());
        if(yearObj == null){
            throw new KDBizException(ResManager.loadKDString("财年不存在", "AdjustBillApi_47", "epm-eb-formplugin"));
        }
        return yearObj.getLong("id");
    }

    private Long getDataType(Long modelId, String dataTypeNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // EB models always resolve the member numbered Budget. Other models require a leaf with
        // the requested number.
        if(AdjustBillUtil.isEb(modelId)){
            qFilter.and(new QFilter("number", "=", "Budget"));
        }else{
            qFilter.and(new QFilter("isleaf", "=", true));
            qFilter.and(new QFilter("number", "=", dataTypeNumber));
        }
        DynamicObject memberObj  = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qFilter.toArray());
        if(memberObj == null){
            throw new KDBizException(ResManager.loadKDString("数据类型不存在", "AdjustBillApi_48", "epm-eb-formplugin"));
        }
        return memberObj.getLong("id");
    }

    /**
     * EB models always resolve the member numbered CurrentPeriod. Other models require a leaf with
     * the requested number.
     */
    private Long getChangeType(Long modelId, String changeTypeNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        if(AdjustBillUtil.isEb(modelId)){
            qFilter.and("number", "=", "CurrentPeriod");
        }else{
            qFilter.and(new QFilter("isleaf", "=", true));
            qFilter.and(new QFilter("number", "=", changeTypeNumber));
        }

        DynamicObject memberObj  = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qFilter.toArray());
        if(memberObj == null){
            throw new KDBizException(ResManager.loadKDString("变动类型不存在", "AdjustBillApi_49", "epm-eb-formplugin"));
        }
        return memberObj.getLong("id");
    }

    /**
     * Unlike the business-model data type, this lookup does not require a leaf.
     */
    private Long getVersion(Long modelId, String versionNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", versionNumber));
        DynamicObject versionObj  = QueryServiceHelper.queryOne("epm_versionmembertree", "id", qFilter.toArray());
        if(versionObj == null){
            throw new KDBizException(ResManager.loadKDString("版本不存在", "AdjustBillApi_50", "epm-eb-formplugin"));
        }
        return versionObj.getLong("id");
    }

    /**
     * Also not restricted to leaves; it throws when the number is unknown in the model.
     */
    private Long getCurrency(Long modelId, String currencyNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", currencyNumber));
        DynamicObject currencyObj  = QueryServiceHelper.queryOne("epm_currencymembertree", "id", qFilter.toArray());
        if(currencyObj == null){
            throw new KDBizException(ResManager.loadKDString("币别不存在", "AdjustBillApi_51", "epm-eb-formplugin"));
        }
        return currencyObj.getLong("id");
    }

    /**
     * 获取维度成员 (财务模型只考虑组织、科目、财年、期间、版本、币别及其自定义维度)
     */
    private Map<String, List<String>> getDimMembers(Long modelId) {
        // Returns, for each dimension, the numbers of leaf members in the user's permission tree
        // that are also in the write-permitted id set; a null set admits every leaf. It queries
        // the six named system dimensions plus every non-system dimension of the model, in dseq
        // order, with business model id 0.
        Map<String, List<String>> dimMemberMap = new HashMap<>(16);
        // 1. 获取维度
        List<String> dimNumbers = Arrays.asList("Entity", "Account", "Year", "Period", "Version", "Currency");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("number", "in", dimNumbers).or(new QFilter("issysdimension", "=", Boolean.FALSE)));
        DynamicObjectCollection dimensionList = QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel", qfBuilder.toArray(), "dseq");
        for(DynamicObject dimensionObj : dimensionList){
            String dimensionNumber = dimensionObj.getString("number");
            //获取维度权限 读写
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId,0L, DataPermTypeEnum.WRITE, true);
            //获取维度的树结构
            List<String> memberList = new ArrayList<>(16);
            Long userId = UserUtils.getUserId();
            DimMembPermTreeNode permTree = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, 0L, userId, dimensionNumber);
            // A dimension whose tree is missing or has no children is left out of the map. Later
            // get calls then return null, and each of its members is reported as not permitted.
            if (permTree == null || org.apache.commons.collections.CollectionUtils.isEmpty(permTree.getChildren())) {
                continue;
            }
            List<DimMembPermTreeNode> children = permTree.getChildren();
            for (DimMembPermTreeNode child : children) {
                parsePermTree(memberList, child, writePermMembIds);
            }
            dimMemberMap.put(dimensionNumber, memberList);
        }
        return dimMemberMap;
    }

    /**
     * 获取维度成员（业务模型只考虑组织、科目、预算期间、版本、币别、度量、变动类型、数据类型及其自定义维度）
     */
    private Map<String, List<String>> getDimMembers(Long modelId, Long bizModelId) {
        // Same approach as the model-wide variant, but scoped to the business model and to its
        // eight named system dimensions plus every non-system dimension. Account is handled
        // separately.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<String>> dimMemberMap = new HashMap<>(16);
        // 1. 获取维度
        List<String> dimNumbers = Arrays.asList("Entity", "Account", "BudgetPeriod", "Version", "Currency", "Metric", "ChangeType", "DataType");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("number", "in", dimNumbers).or(new QFilter("issysdimension", "=", Boolean.FALSE)));
        DynamicObjectCollection dimensionList = QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel", qfBuilder.toArray(), "dseq");
        for(DynamicObject dimensionObj : dimensionList){
            String dimensionNumber = dimensionObj.getString("number");
            //获取维度权限 读写
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId,bizModelId, DataPermTypeEnum.WRITE, true);
            List<Member> leafMembers = modelCacheHelper.getDimension(dimensionNumber).getLeafMembers();
            // Account does not use the permission tree. It takes cached leaf members whose dataset
            // belongs to the business model and then removes members outside the write-permitted
            // set.
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                //科目过滤
                List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
                List<Member> accountMembers = leafMembers.stream()
                        .filter(e -> datasetIds.contains(e.getDatasetId()))
                        .collect(Collectors.toList());
                // 判断科目权限
                for (Iterator<Member> iterator = accountMembers.iterator(); iterator.hasNext(); ) {
                    Member member = iterator.next();
                    // A null write set keeps every leaf account of the business model's datasets.
                    if(writePermMembIds != null && !writePermMembIds.contains(member.getId())){
                        iterator.remove();
                    }
                }
                dimMemberMap.put(dimensionNumber, accountMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                continue;
            }
            //获取维度的树结构
            List<String> memberList = new ArrayList<>(16);
            Long userId = UserUtils.getUserId();
            DimMembPermTreeNode permTree = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, bizModelId, userId, dimensionNumber);
            if (permTree != null && !CollectionUtils.isEmpty(permTree.getChildren())) {
                List<DimMembPermTreeNode> children = permTree.getChildren();
                for (DimMembPermTreeNode child : children) {
                    parsePermTree(memberList, child, writePermMembIds);
                }
            }

            // Unlike the model-wide variant, a dimension with an empty tree is stored with an
            // empty list, which gives the same outcome: every member is reported as not permitted.
            dimMemberMap.put(dimensionNumber, memberList);
        }
        return dimMemberMap;
    }

    /**
     * Walks the tree depth-first and collects only leaves, in tree order. Example: a root child A
     * with children B and C, where C has child D, yields B then D if both are permitted.
     */
    private void parsePermTree(List<String> memberList, DimMembPermTreeNode child, Set<Long> writePermMembIds){
        List<DimMembPermTreeNode> children = child.getChildren();
        if(children.size() > 0){
            for(DimMembPermTreeNode treeNode : children){
                parsePermTree(memberList, treeNode, writePermMembIds);
            }
        }else{
            // 叶子节点有权限 （首先，成员是该用户存在的成员， 其次是判断读写权限）
            if(writePermMembIds == null || writePermMembIds.contains(child.getMembId())){
                memberList.add(child.getMembNumber());
            }
        }
    }

    /**
     * 获取科目
     */
    private DynamicObject getAccountObj(Long modelId, String accountNumber) {
        // Matches a leaf account by model and number and returns null when none exists. Callers
        // read its dataset field.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("isleaf", "=", true);
        qFilter.and("number", "=", accountNumber);
        String selectFields = "id,name,parent.id,isleaf,level,dataset";
        DynamicObject accountObj = QueryServiceHelper.queryOne("epm_accountmembertree", selectFields,qFilter.toArray());
        return accountObj;
    }

    /**
     * 判断行上自定义维度是否相同
     */
    private boolean isRowCustomDimSame(AdjustBillDetailRequestDto billDetail, Set<String> rowCustomDimSet) {
        // Builds a key from the period, entity, account and, for business models, metric numbers,
        // followed by the non-empty custom member numbers in request order. Example:
        // "P1!!E1!!A1!!M1!!C1". Rows listing the same members in a different order give different
        // keys.
        boolean isSame = false;
        StringBuilder rowCustomDims = new StringBuilder();
        String entityNumber = billDetail.getEntity().getNumber();
        String accountNumber = billDetail.getAccount().getNumber();
        if(AdjustBillUtil.isEb(modelId)){
            // 财务模型
            String periodNumber = billDetail.getPeriod().getNumber();
            rowCustomDims.append(periodNumber)
                    .append("!!").append(entityNumber).append("!!").append(accountNumber);
        }else {
            // 业务模型
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            rowCustomDims.append(periodNumber)
                    .append("!!").append(entityNumber)
                    .append("!!").append(accountNumber)
                    .append("!!").append(metricNumber);
        }
        List<CustomDimDto> customDimList = billDetail.getCustomDimList();
        for(CustomDimDto customDimDto : customDimList){
            String dimMemberNumber = customDimDto.getMemberNumber();
            if(StringUtils.isNotEmpty(dimMemberNumber)){
                rowCustomDims.append("!!").append(dimMemberNumber);
            }
        }
        if(StringUtils.isNotEmpty(rowCustomDims.toString())){
            // The first row with a key records it; any later row with an identical key returns
            // true.
            if(rowCustomDimSet.contains(rowCustomDims.toString())){
                isSame = true;
            }else{
                rowCustomDimSet.add(rowCustomDims.toString());
            }
        }
        return isSame;
    }

    /**
     * 判断业务模型对应的视图是否包含科目所属的数据集的所有自定义维度， 要不就是都没有
     */
    private boolean isViewDimExist(AdjustBillDetailRequestDto billDetail, Long datasetId, StringBuilder errorMsg) {
        // Checks that the row's entity, metric and custom members exist in the account's dataset
        // and in the business model's view for each dimension. Every problem is appended to
        // errorMsg, and the result is false if any is found.
        boolean isExistViewDim = true;// 自定义维度是否都存在于视图
        // Dimensions are taken from the account's dataset, not from the whole model.
        Map<String, Dimension> dimensionMap = this.modelCacheHelper.getDimensionMap(datasetId);
        Set<Long> dimIds = new HashSet<>(16);
        // 1、判断组织和度量是否存在于视图
        for(Map.Entry<String, Dimension> dimensionEntry : dimensionMap.entrySet()){
            Dimension value = dimensionEntry.getValue();
            Long id = value.getId();
            dimIds.add(id);
        }
        // Maps each dataset dimension id to the business model's view id. A dimension without a
        // view may be absent or mapped to 0.
        Map<Long, Long> viewIds = BusinessModelServiceHelper.getInstance().getViewIds(this.bizModelId, dimIds);
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        if(entityDimension == null){
            isExistViewDim = false;
            errorMsg.append(ResManager.loadKDString("数据集不存在【组织】维度", "AdjustBillApi_52", "epm-eb-formplugin")).append(",");
        }else{
            Long entityViewId = viewIds.get(entityDimension.getId());
            String entityMemberNum = billDetail.getEntity().getNumber();
            // An entity number unknown in the dataset dimension leaves id 0. getMember then looks
            // up id 0, and the row is reported as outside the view when that lookup finds nothing.
            Long entityMemberId = 0L;
            Member entityDimMember = entityDimension.getMember(entityMemberNum);
            if(entityDimMember != null){
                entityMemberId = entityDimMember.getId();
            }
            Member entityMember = getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityMemberId);
            if(entityMember == null){
                isExistViewDim = false;
                errorMsg.append(ResManager.loadKDString("【组织】不在业务模型对应的视图里", "AdjustBillApi_53", "epm-eb-formplugin")).append(",");
            }

        }
        if(metricDimension == null){
            isExistViewDim = false;
            errorMsg.append(ResManager.loadKDString("数据集不存在【度量】维度", "AdjustBillApi_54", "epm-eb-formplugin")).append(",");
        }else{
            Long metricViewId = viewIds.get(metricDimension.getId());
            String metricMemberNum = billDetail.getMetric().getNumber();
            Long metricMemberId = 0L;
            Member metricDimMember = metricDimension.getMember(metricMemberNum);
            if(metricDimMember != null){
                metricMemberId = metricDimMember.getId();
            }
            Member metricMember = getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, metricMemberId);
            if(metricMember == null){
                isExistViewDim = false;
                errorMsg.append(ResManager.loadKDString("【度量】不在业务模型对应的视图里", "AdjustBillApi_55", "epm-eb-formplugin")).append(",");
            }

        }

        // 2、判断自定义维度是否存在于视图
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        List<CustomDimDto> customDimList = billDetail.getCustomDimList();
        // Custom entries are sorted into two lists: dimensions missing from the dataset, and
        // dimensions or members missing from the view.
        for(CustomDimDto customDimDto : customDimList){
            String customDimNumber = customDimDto.getDimNumber();
            String customDimName = customDimDto.getDimName();
            Dimension dimension = dimensionMap.get(customDimNumber);
            if(dimension == null){
                dimList.add(customDimName);
                continue;
            }
            Long dimViewId = viewIds.get(dimension.getId());
            // 该科目存在的维度在业务模型里不存在
            if(dimViewId == null || dimViewId==0L){
                dimViewList.add(customDimName);
                continue;
            }
            // An unknown member number adds no view message here; the dimMembers check in
            // verifyBillDetail reports it.
            Member customDimMember = dimension.getMember(customDimDto.getMemberNumber());
            if(customDimMember != null){
                Member customMember = getMember(customDimNumber, dimViewId, customDimMember.getId());
                if(customMember == null){
                    dimViewList.add(customDimName);
                }
            }

        }

        // Names are joined with ";" and the trailing separator is removed, so X and Y become
        // "X;Y".
        if(dimList.size() > 0){
            StringBuilder errorInfo = new StringBuilder();
            for(String name : dimList){
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorMsg.append(ResManager.loadResFormat("科目所属的数据集不存在维度：%1", "AdjustBillApi_56", "epm-eb-formplugin", errorInfo.toString()));
        }


        if(dimViewList.size() > 0){
            StringBuilder errorInfo = new StringBuilder();
            for(String name : dimViewList){
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorMsg.append(ResManager.loadResFormat("业务模型对应的视图不存在维度：%1", "AdjustBillApi_57", "epm-eb-formplugin", errorInfo.toString()));
        }

        return isExistViewDim;
    }

    /**
     * Looks up the member across the whole dimension, then replaces that result with a view-scoped
     * lookup when viewId is neither null nor 0. Without a view, any member of the dimension
     * passes.
     */
    private Member getMember(String dimensionNumber, Long viewId, Long memberId){
        Member member = this.modelCacheHelper.getMember(dimensionNumber, memberId);
        if(viewId != null && viewId != 0L){
            member = this.modelCacheHelper.getMember(dimensionNumber, viewId, memberId);
        }
        return member;
    }
}
