/*
 * Read-only helper for API callers that fetches model and dataset records through
 * QueryServiceHelper and returns null when no record matches. Models are looked up by number first
 * and then by display number. Datasets are looked up within one model by number, and optionally
 * also by name. The single instance holds no state.
 */
package kd.epm.eb.business.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 接口用的体系、数据集查询
 */
public final class BcmQueryService {

    private static final BcmQueryService INSTANCE = new BcmQueryService();

    private static final String MODEL_FIELDS = "id,number,shownumber,name,reporttype";

    private static final String DATASET_FIELDS = "id,number,name,model";

    private BcmQueryService() {
    }

    public static BcmQueryService getInstance() {
        return INSTANCE;
    }

    /** 按体系编码取体系（先按编码，再按显示编码）；不存在返回 null */
    public DynamicObject queryModel(String modelNumber) {
        // Blank input returns null without running any query.
        if (modelNumber == null || modelNumber.trim().isEmpty()) {
            return null;
        }
        // The number match is tried first, so a model whose number equals the input wins over a
        // different model whose display number equals it.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", MODEL_FIELDS, new QFilter("number", "=", modelNumber).toArray());
        if (model == null) {
            model = QueryServiceHelper.queryOne("epm_model", MODEL_FIELDS, new QFilter("shownumber", "=", modelNumber).toArray());
        }
        return model;
    }

    /** 体系下按编码取数据集；不存在返回 null */
    public DynamicObject queryDataSet(String dataSetNumber, Long modelId) {
        // No argument is checked here; each value goes into the filter as given.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dataSetNumber));
        return QueryServiceHelper.queryOne("eb_dataset", DATASET_FIELDS, filter.toArray());
    }

    /** 体系下按编码和名称取数据集（两者都须相符）；不存在返回 null */
    public DynamicObject queryDataSet(String dataSetNumber, String dataSetName, Long modelId) {
        // All three conditions are combined with AND, so a dataset whose number matches but whose
        // name differs gives null.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dataSetNumber))
                .and(new QFilter("name", "=", dataSetName));
        return QueryServiceHelper.queryOne("eb_dataset", DATASET_FIELDS, filter.toArray());
    }
}
