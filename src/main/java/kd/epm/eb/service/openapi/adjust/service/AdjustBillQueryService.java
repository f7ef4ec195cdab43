/*
 * Answers an open API query for the adjustment bills of one model. It validates the date range,
 * finds the model by its show number, checks permission on the bill page entity, then loads the
 * matching bills and maps each one, with its detail rows, into a response DTO. The filter always
 * narrows by model and bill type. Unless the user manages the model, it also narrows to the user's
 * own bills, and it can narrow further by bill number and apply-date bounds. The isEb flag is
 * computed once per call and decides which header fields, row fields and custom-dimension source
 * are read for every bill. Problems found here raise KDBizException with a localized message.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillDetailResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.BaseDataDto;
import kd.epm.eb.service.openapi.adjust.dto.CustomDimDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields, so one instance can serve any number of queries.
 */
public class AdjustBillQueryService {

    /**
     * Returns one DTO per loaded bill, or an empty list when nothing matches; detail rows are
     * mapped in the order the bill's entry collection holds them.
     */
    public List<AdjustBillQueryResponseDto> queryBill(AdjustBillQueryRequestDto requestDto) {
        // Validation runs first, so a bad date range is rejected before any lookup or permission
        // check.
        verifyBill(requestDto);
        String modelNumber = requestDto.getModelNumber();
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,reporttype,shownumber,name",
                new QFilter("shownumber", "=", modelNumber).toArray());
        // A show number that matches no model stops the query with a localized error instead of
        // returning an empty list.
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在", "AdjustBillApi_1", "epm-eb-formplugin"));
        }
        long modelId = modelObj.getLong("id");
        int billType = requestDto.getBillType();
        // Computed once per call, it picks for every bill and row between the year and period
        // fields and the business-model, change-type, data-type and budget-period fields.
        boolean isEb = AdjustBillUtil.isEb(modelId);
        List<AdjustBillQueryResponseDto> responseDtoList = new ArrayList<>(16);
        // The same entity name is used for the permission check and for loading bills, so both
        // refer to the entity chosen by this model and bill type.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, billType);
        // Called with a fixed permission item id before any bill is read.
        AdjustBillUtil.checkPermission(modelId, entityName, "47150e89000000ac");
        QFilter qFilter = new QFilter("model", "=", modelId);
        // billtype is stored as text, so the int is converted; for example, billType 2 filters on
        // "2".
        qFilter.and(new QFilter("billtype", "=", String.valueOf(billType)));
        // 管理员和模型管理员可查询全体调整单
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        // When the user's managed-model set lacks this model, only bills whose applier is the
        // current user are returned.
        if (!manageModelIds.contains(modelId)) {
            qFilter.and(new QFilter("applier", "=", UserUtils.getUserId()));
        }
        if (StringUtils.isNotEmpty(requestDto.getBillNumber())) {
            qFilter.and(new QFilter("billno", "=", requestDto.getBillNumber()));
        }
        // Both bounds are inclusive; verifyBill has already made sure an end date never comes
        // without a start date.
        if (requestDto.getStartDate() != null) {
            qFilter.and(new QFilter("applydate", ">=", requestDto.getStartDate()));
        }
        if (requestDto.getEndDate() != null) {
            qFilter.and(new QFilter("applydate", "<=", requestDto.getEndDate()));
        }

        // The result map is keyed by bill; only its values are used, so output order follows the
        // map's iteration.
        Map<Object, DynamicObject> adjustBillList = BusinessDataServiceHelper.loadFromCache(entityName, qFilter.toArray());
        for (DynamicObject adjustBill : adjustBillList.values()) {
            AdjustBillQueryResponseDto responseDto = new AdjustBillQueryResponseDto();
            responseDto.setId(adjustBill.getLong("id"));
            responseDto.setBillNumber(adjustBill.getString("billno"));
            // The filter matched billtype against String.valueOf(billType), so this parse gives
            // back the requested type; for example, "2" becomes 2.
            responseDto.setBillType(Integer.parseInt(adjustBill.getString("billtype")));
            responseDto.setBillStatus(adjustBill.getString("billstatus"));
            // 调整单场景模型
            responseDto.setModel(new BaseDataDto(modelObj.getString("shownumber"), modelObj.getString("name")));
            // Assigned on both branches below: EB models take their custom dimensions from the
            // model, and other models take them from the bill's business model.
            Map<String, Dimension> customDimMap;
            if (isEb) {
                // EB-BA调整单: 调整年度
                DynamicObject yearObj = adjustBill.getDynamicObject("year");
                if (yearObj != null) {
                    responseDto.setYear(new BaseDataDto(yearObj.getString("number"), yearObj.getString("name")));
                }
                customDimMap = AdjustBillUtil.getCustomDimsByModel(modelId);
            } else {
                // BGMD调整单: 业务模型,变动类型,数据类型
                DynamicObject bizModelObj = adjustBill.getDynamicObject("bizmodel");
                // The business model's id drives the custom-dimension lookup, so it is read before
                // the optional reference fields below.
                long bizModelId = bizModelObj.getLong("id");
                customDimMap = AdjustBillUtil.getCustomDimsByBizModel(modelId, bizModelId);
                responseDto.setBizModel(new BaseDataDto(bizModelObj.getString("number"), bizModelObj.getString("name")));
                DynamicObject changeTypeObj = adjustBill.getDynamicObject("changetype");
                if (changeTypeObj != null) {
                    responseDto.setChangeType(new BaseDataDto(changeTypeObj.getString("number"), changeTypeObj.getString("name")));
                }
                DynamicObject dataTypeObj = adjustBill.getDynamicObject("datatype");
                if (dataTypeObj != null) {
                    responseDto.setDataType(new BaseDataDto(dataTypeObj.getString("number"), dataTypeObj.getString("name")));
                }
            }
            // 公共基础数据:调整视图,货币
            DynamicObject versionObj = adjustBill.getDynamicObject("version");
            if (versionObj != null) {
                responseDto.setVersion(new BaseDataDto(versionObj.getString("number"), versionObj.getString("name")));
            }
            DynamicObject currencyObj = adjustBill.getDynamicObject("currency");
            if (currencyObj != null) {
                responseDto.setCurrency(new BaseDataDto(currencyObj.getString("number"), currencyObj.getString("name")));
            }

            // 调整原因,调整明细
            responseDto.setAdjustReason(adjustBill.getString("adjustreason"));
            DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");

            // A bill without detail rows is still returned, with its detail list left unset rather
            // than set to an empty list.
            if (adjustBillDetails.isEmpty()) {
                responseDtoList.add(responseDto);
                continue;
            }
            List<AdjustBillDetailResponseDto> detailList = new ArrayList<>(adjustBillDetails.size());
            for (DynamicObject billDetail : adjustBillDetails) {
                AdjustBillDetailResponseDto adjustBillDetailDto = new AdjustBillDetailResponseDto();
                // 调整维度
                DynamicObject entityObj = billDetail.getDynamicObject("entity");
                if (entityObj != null) {
                    adjustBillDetailDto.setEntity(new BaseDataDto(entityObj.getString("number"), entityObj.getString("name")));
                }
                DynamicObject accountObj = billDetail.getDynamicObject("account");
                if (accountObj != null) {
                    adjustBillDetailDto.setAccount(new BaseDataDto(accountObj.getString("number"), accountObj.getString("name")));
                }
                adjustBillDetailDto.setBudgetData(billDetail.getBigDecimal("budgetdata"));
                adjustBillDetailDto.setAdjustData(billDetail.getBigDecimal("adjustdata"));
                adjustBillDetailDto.setFinalData(billDetail.getBigDecimal("finaldata"));
                // groupnum is copied only for bill type 2; rows of other types leave it unset.
                if (billType == 2) {
                    adjustBillDetailDto.setGroupNum(billDetail.getString("groupnum"));
                }
                // EB-BA调整单:期间
                if (isEb) {
                    DynamicObject periodObj = billDetail.getDynamicObject("period");
                    if (periodObj != null) {
                        adjustBillDetailDto.setPeriod(new BaseDataDto(periodObj.getString("number"), periodObj.getString("name")));
                    }
                    // Only dimensions whose member is filled on this row are listed; a model with
                    // three custom dimensions and a row that sets two gives two entries, while an
                    // empty map leaves the list unset.
                    if (customDimMap.size() > 0) {
                        List<CustomDimDto> customDimList = new ArrayList<>(customDimMap.size());
                        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                            String customDimKey = customDimEntry.getKey();
                            Dimension customDimension = customDimEntry.getValue();
                            // The map key doubles as the row's field name for that dimension's
                            // member.
                            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                            if (customDimObj != null) {
                                CustomDimDto customDimDto = new CustomDimDto();
                                customDimDto.setDimName(customDimension.getName());
                                customDimDto.setDimNumber(customDimension.getNumber());
                                customDimDto.setMemberNumber(customDimObj.getString("number"));
                                customDimDto.setMemberName(customDimObj.getString("name"));
                                customDimList.add(customDimDto);
                            }
                        }
                        adjustBillDetailDto.setCustomDimList(customDimList);
                    }
                } else {
                    // BGMD调整单:预算期间,度量,自定义维度
                    DynamicObject budgetPeriodObj = billDetail.getDynamicObject("budgetperiod");
                    if (budgetPeriodObj != null) {
                        adjustBillDetailDto.setBudgetPeriod(new BaseDataDto(budgetPeriodObj.getString("number"), budgetPeriodObj.getString("name")));
                    }
                    DynamicObject metricObj = billDetail.getDynamicObject("metric");
                    if (metricObj != null) {
                        adjustBillDetailDto.setMetric(new BaseDataDto(metricObj.getString("number"), metricObj.getString("name")));
                    }
                    // For non-EB bills the custom dimensions are resolved row by row: the account
                    // id gives a dataset, and the dimensions come from that dataset together with
                    // the bill-level map.
                    Long accountId = billDetail.getLong("account.id");
                    Long datasetId = AdjustHelper.getDatasetId(accountId);
                    Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
                    if (rowCustomDimMap.size() > 0) {
                        List<CustomDimDto> customDimList = new ArrayList<>(rowCustomDimMap.size());
                        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                            String customDimKey = customDimEntry.getKey();
                            Dimension customDimension = customDimEntry.getValue();
                            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                            if (customDimObj != null) {
                                CustomDimDto customDimDto = new CustomDimDto();
                                customDimDto.setDimName(customDimension.getName());
                                customDimDto.setDimNumber(customDimension.getNumber());
                                customDimDto.setMemberNumber(customDimObj.getString("number"));
                                customDimDto.setMemberName(customDimObj.getString("name"));
                                customDimList.add(customDimDto);
                            }
                        }
                        adjustBillDetailDto.setCustomDimList(customDimList);
                    }
                }
                detailList.add(adjustBillDetailDto);
            }
            responseDto.setDetailList(detailList);
            responseDtoList.add(responseDto);
        }
        return responseDtoList;
    }

    /**
     * Checks only the date range: a start date alone passes, an end date alone is rejected, and
     * equal dates pass because only a start strictly after the end fails.
     */
    private void verifyBill(AdjustBillQueryRequestDto requestDto) {
        Date startDate = requestDto.getStartDate();
        Date endDate = requestDto.getEndDate();
        if (startDate == null && endDate != null) {
            throw new KDBizException(ResManager.loadKDString("请输入申请开始时间", "AdjustBillQuery_1", "epm-eb-formplugin"));
        }
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            throw new KDBizException(ResManager.loadKDString("申请开始时间必须小于等于申请结束时间", "AdjustBillQuery_2", "epm-eb-formplugin"));
        }
    }
}
