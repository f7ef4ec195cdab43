/*
 * Answers which members of one dimension the caller may read or write within a given business
 * model. The request map must carry non-empty modelNumber, businessModelNumber and dimNumber. The
 * model is resolved by its number, and the business model is looked up under that model. Permitted
 * member ids come from DimMembPermHelper, and each id is turned into its number, name and parent
 * number through the model cache. Validation failures and KDBizException come back as failed
 * EBApiResult values; other exceptions propagate to the caller.
 */
package kd.epm.eb.service.member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.openapi.entity.EBApiResult;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员权限服务
 *
 */
public class MemberPermServiceImpl implements MemberPermService {

    @Override
    public ApiResult queryMemberPerm(Map<String, Object> params) {
        String modelNumber  = (String)params.get("modelNumber");
        if (StringUtils.isEmpty(modelNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。", "MemberPermServiceImpl_1", "epm-eb-mservice"));
        }

        String businessModelNumber = (String)params.get("businessModelNumber");
        if (StringUtils.isEmpty(businessModelNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的业务模型编码为空,请检查。", "MemberPermServiceImpl_2", "epm-eb-mservice"));
        }

        String dimNumber  = (String)params.get("dimNumber");
        if (StringUtils.isEmpty(dimNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的维度编码为空,请检查。", "MemberPermServiceImpl_3", "epm-eb-mservice"));
        }

        String permType = (String)params.get("permType");
        try {
            BizModel model = CommonUtils.getModel(modelNumber);
            Long modelId = model.getId();

            // The business model is matched by number within this model's id, so the same number
            // under another model is not picked up.
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("number", "=", businessModelNumber));
            DynamicObject businessModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", qFilter.toArray());
            if(businessModel == null){
                return EBApiResult.fail(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "MemberPermServiceImpl_4", "epm-eb-mservice"));
            }

            // permType is not validated: only the string "2" selects write permission, and any
            // other value, including null, means read.
            DimMembPermType dimPermType = DimMembPermType.READ;
            if("2".equals(permType)){
                dimPermType = DimMembPermType.WRITE;
            }

            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, businessModel.getLong("id"), dimPermType, true);
            IModelCacheHelper modelCache = model.getModelCache();

            Dimension dimension = modelCache.getDimension(dimNumber);
            if(dimension == null){
                return EBApiResult.fail(ResManager.loadKDString("未查询到相应的维度，请检查。", "MemberPermServiceImpl_5", "epm-eb-mservice"));
            }

            // When the helper returns null, the response still succeeds with null data, while an
            // empty set gives an empty list.
            List<Map<String, Object>> memberList = null;
            if(permMembIds != null) {
                memberList = new ArrayList<>(permMembIds.size());
                for(Long permMembId : permMembIds){
                    // Members are resolved through the model cache by dimension number and id, one
                    // lookup per permitted id.
                    Member member = modelCache.getMember(dimNumber, permMembId);

                    // Each entry exposes only the member's number, name and parentNumber.
                    Map<String, Object> memberSimple = new HashMap<>(16);
                    memberSimple.put("number", member.getNumber());
                    memberSimple.put("name", member.getName());
                    memberSimple.put("parentNumber", member.getParentNumber());

                    memberList.add(memberSimple);
                }
            }

            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(true);
            apiResult.setData(memberList);
            return apiResult;


        } catch (KDBizException e) {
            return EBApiResult.fail(e.getMessage());
        }

    }



}
