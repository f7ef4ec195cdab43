/*
 * Returns the dimensions of a budget model, or of one dataset within it, as maps with membermodel,
 * number, name and shortnumber. The model is looked up by modelNumber through BcmQueryService, and
 * its dimensions come from the model cache. When dataSetNumber is a String, only that dataset's
 * dimensions are listed. Otherwise all of the model's dimensions are returned. Errors never
 * propagate: a missing model or any exception becomes a message on the returned ApiResult.
 */
package kd.epm.eb.service.openapi.cube;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.openapi.BcmQueryService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 查询体系、数据集维度
 */
public class ModelMemberQueryApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(ModelMemberQueryApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        try {
            // A null params map throws here, and the catch block turns that into a message on the
            // result.
            Object model = params.get("modelNumber");
            if (model == null) {
                // The exception is thrown inside the try block, so it only ends up as the result
                // message and in the error log.
                throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误", "CommonApi_3", "epm-eb-mservice"));
            }
            log.info("modelNumber:" + model);
            //体系查询

            DynamicObject dynamicObject = BcmQueryService.getInstance().queryModel((String) model);
            if (dynamicObject != null) {
                List<Map<String, String>> data = new ArrayList<>(16);

                // The cache helper is created if absent, keyed by the model id, and it serves both
                // branches below.
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
                Object dataSetNumber = params.get("dataSetNumber");
                // A dataSetNumber that is present but not a String is ignored, and the whole
                // model's dimensions are returned.
                if (dataSetNumber instanceof String) {
                    log.info("dataSetNumber:" + dataSetNumber);
                    //数据集查询
                    DynamicObject dataSet = BcmQueryService.getInstance().queryDataSet((String) dataSetNumber, orCreate.getModelobj().getId());
                    // An unknown dataset leaves data as an empty list and sets no message.
                    if (dataSet != null) {
                        //数据集存在时返回该数据集的维度
                        List<Dimension> dimensions = orCreate.getDimensionList(dataSet.getLong("id"));
                        dimensions.forEach(dim -> {
                            // Guava's ImmutableMap.of rejects null values, so a dimension with a
                            // null field throws; the catch block reports this as the result
                            // message.
                            data.add(ImmutableMap.of("membermodel", dim.getMemberModel(), "number", dim.getNumber(), "name",
                                    dim.getName(), "shortnumber", dim.getShortNumber()));
                        });

                    }

                } else {
                    List<Dimension> dimensionList = orCreate.getDimensionList();
                    dimensionList.forEach(dim -> {
                        data.add(ImmutableMap.of("membermodel", dim.getMemberModel(), "number", dim.getNumber(), "name",
                                dim.getName(), "shortnumber", dim.getShortNumber()));
                    });
                }
                // The data is set even when the list is empty.
                result.setData(data);
            } else {
                result.setMessage(ResManager.loadKDString("体系不存在,请检查", "ModelMemberQueryApi_0", "epm-eb-mservice"));
            }


        } catch (Exception e) {
            // Errors are logged with a stack trace, but the caller only receives the message.
            log.error("ModelMemberQueryApi:error", e);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
