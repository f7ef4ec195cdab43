/*
 * A budget sync variant where EB models may omit the dataset and non-EB models must name one; a
 * null dataset makes the base class write to the model cube.
 */
package kd.epm.eb.business.apiservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 预算数据同步（EB）：数据存入 EB 体系的立方体，数据集可不给；数据中心体系须给出数据集，存入数据集的立方体
 */
public class SyncBudgetDataService extends AbstractSyncDataService {

    private static final SyncBudgetDataService INSTANCE = new SyncBudgetDataService();

    public static SyncBudgetDataService getInstance() {
        return INSTANCE;
    }

    private SyncBudgetDataService() {
    }

    @Override
    protected Dataset getDataset(Model model, String datasetNumber) {
        // For an EB model the data goes to the model cube whether or not a dataset is named,
        // because isModelCube checks isModelByEB first; a named dataset must still exist in the
        // model.
        if (datasetNumber == null && !model.isModelByEB()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "datasetNumber"));
        }
        return findDataset(model, datasetNumber);
    }
}
