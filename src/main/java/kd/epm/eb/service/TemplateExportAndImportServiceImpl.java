/*
 * Writes imported template rows into a model's OLAP cube through a batch save. saveOlapData
 * returns early on missing input, reads the model's dimension numbers from the model cache, and
 * opens the batch on the model number with the model's dimensions and the money field as the only
 * measure. It then adds each row's money value and flushes, always closing the batch at the end.
 * Failures are rethrown as KDBizException with a localized message.
 */
package kd.epm.eb.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.service.template.TemplateExportAndImportService;

/**
 * 模型模板下载和导入
 * @see kd.epm.eb.service.template.TemplateExportAndImportService
 */
public class TemplateExportAndImportServiceImpl implements TemplateExportAndImportService{

    @Override
    public void saveOlapData(List<Map<String,String>> dimlist, long modelId, String modelNumber){

        // Null or empty rows, a zero modelId or a null model number write nothing and raise no
        // error.
        if(dimlist == null || dimlist.isEmpty() || modelId == 0 || modelNumber == null){
            return;
        }

        EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
        SaveCommandInfo saveCommandInfo = null;
        BgData bgData = null;
        String value = null;
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList();
        // These cache dimension numbers are passed with every add, while the save command itself
        // is built from the model object's dimension numbers.
        List<String> dimesnionNums = new ArrayList<>(dimensions.size());
        for(Dimension dimension:dimensions){
            dimesnionNums.add(dimension.getNumber());
        }
        try {
            saveCommandInfo = new SaveCommandInfo();
            saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            // The money field serves both as the single measure and as the map key that holds each
            // row's value.
            saveCommandInfo.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
            batchSave.open(modelNumber, saveCommandInfo);
            for(Map<String,String> map:dimlist){
                value = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // Rows with no money entry, or a null one, are skipped.
                if(value == null){
                    continue;
                }
                bgData = new BgData(modelId, map);
                try{
                    // Numeric text such as "12.50" is stored as a BigDecimal; if parsing or adding
                    // throws, as it would for "abc", the raw string is added instead.
                    batchSave.add(dimesnionNums, bgData, new BigDecimal(value));
                }catch (Exception ex){
                    batchSave.add(dimesnionNums, bgData, value);
                }

            }
            // Rows reach the cube only when the buffered batch is flushed here.
            batchSave.flush();
        }catch (Exception e){
            // Any failure, including in open or flush, is wrapped with the original message
            // substituted for %1.
            throw new KDBizException(ResManager.loadResFormat(
                "olap保存失败%1", "TemplateExportAndImportServiceImpl_0", "epm-eb-mservice",
                new Object[] { e.getMessage()}));

        }
        finally {
            // Close runs after both success and failure.
            batchSave.close();
        }
    }


}
