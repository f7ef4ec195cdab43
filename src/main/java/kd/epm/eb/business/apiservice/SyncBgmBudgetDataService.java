/*
 * The data-center variant of the budget sync. Every request must name a dataset, which is looked
 * up by number within the model; the base class then decides whether data goes to the model cube
 * or the dataset cube.
 */
package kd.epm.eb.business.apiservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 预算数据同步（数据中心）：按数据集同步，数据集必填；数据存入数据集的立方体（EB 体系为体系的立方体，取数据集的维度）
 */
public class SyncBgmBudgetDataService extends AbstractSyncDataService {

    private static final SyncBgmBudgetDataService INSTANCE = new SyncBgmBudgetDataService();

    public static SyncBgmBudgetDataService getInstance() {
        return INSTANCE;
    }

    private SyncBgmBudgetDataService() {
    }

    @Override
    protected Dataset getDataset(Model model, String datasetNumber) {
        // A missing datasetNumber is rejected here for any model type, unlike the EB variant,
        // which allows it for EB models.
        if (datasetNumber == null) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "datasetNumber"));
        }
        return findDataset(model, datasetNumber);
    }
}
