/*
 * Reads a budgeting model's datasets and the dimensions attached to them, mostly through plain SQL
 * on the epm route. Dimension listing is an instance method reached through the shared singleton,
 * while the other lookups are static. Both getAllDatasets overloads funnel into queryDatasets, and
 * the delete and update lookups are thin wrappers over the dimension-filtered overload.
 * getBusModelIdByDataset answers 0 when there is nothing to return, and getViewIdByBusModelIdOfDim
 * treats that 0 as empty and returns null.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;

/**
 * 数据集服务
 */
public final class DatasetServiceHelper {

    /**
     * The single shared instance; the class has no instance fields, so sharing it carries no
     * state.
     */
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    private DatasetServiceHelper() {
    }

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 数据集的维度（按维度顺序） */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        // The link table t_eb_datasetdim ties a dataset id (b.fid) to a dimension id. Names come
        // from a left join on the current language, so a dimension without a translation still
        // appears, with a null name.
        String sql = "select a.fid, a.fnumber, a.fshortnumber, a.fmembermodel, a.fmodelid, a.fdseq, l.fname from t_eb_dimension a"
                + " inner join t_eb_datasetdim b on a.fid = b.fdatasetdim"
                + " left join t_eb_dimension_l l on a.fid = l.fid and l.flocaleid = ?"
                + " where b.fid = ? order by a.fdseq";
        // The language name is the first parameter because the locale placeholder comes before the
        // dataset id in the SQL text.
        try (DataSet ds = DB.queryDataSet("listDimensionByDatasetId", BgBaseConstant.epm, sql, new Object[]{Lang.get().name(), datasetId})) {
            for (Row row : ds) {
                Dimension dimension = new Dimension(row.getLong("fid"));
                dimension.setModelId(row.getLong("fmodelid"));
                dimension.setName(row.getString("fname"));
                dimension.setNumber(row.getString("fnumber"));
                dimension.setShortNumber(row.getString("fshortnumber"));
                dimension.setMemberModel(row.getString("fmembermodel"));
                dimension.setSeq(row.getInteger("fdseq"));
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /** 模型的全部数据集（按 id） */
    public static List<Dataset> getAllDatasets(Long modelId) {
        // Rows are sorted by id, so results come back in a stable order.
        return queryDatasets("select fid, fnumber, fmodel from t_eb_dataset where fmodel = ? order by fid", modelId);
    }

    /** 模型中含有该维度的数据集（按 id） */
    public static List<Dataset> getAllDatasets(Long modelId, String dimensionNumber) {
        // The exists subquery keeps each dataset once, even if the link table held the dimension
        // more than once; datasets without that dimension code are left out.
        String sql = "select a.fid, a.fnumber, a.fmodel from t_eb_dataset a where a.fmodel = ? and exists (select 1"
                + " from t_eb_datasetdim b inner join t_eb_dimension d on d.fid = b.fdatasetdim"
                + " where b.fid = a.fid and d.fnumber = ?) order by a.fid";
        return queryDatasets(sql, modelId, dimensionNumber);
    }

    private static List<Dataset> queryDatasets(String sql, Object... params) {
        List<Dataset> datasets = new ArrayList<>(16);
        // Both overloads share this query tag, and the parameters are bound in the order their
        // placeholders appear in the SQL.
        try (DataSet ds = DB.queryDataSet("DatasetServiceHelper.getAllDatasets", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                datasets.add(new Dataset(row.getLong("fid"), row.getString("fnumber"), row.getLong("fmodel")));
            }
        }
        return datasets;
    }

    /** 数据集所属业务模型 id；数据集不存在或未设业务模型时为 0 */
    public static Long getBusModelIdByDataset(Long datasetId) {
        try (DataSet ds = DB.queryDataSet("DatasetServiceHelper.getBusModelIdByDataset", BgBaseConstant.epm,
                "select fbizmodelid from t_eb_dataset where fid = ?", new Object[]{datasetId})) {
            // Only the first row is read; the null check turns an unset column into the 0 that
            // callers test with IDUtils.isEmptyLong.
            if (ds.hasNext()) {
                Long busModelId = ds.next().getLong("fbizmodelid");
                return busModelId == null ? 0L : busModelId;
            }
        }
        return 0L;
    }

    /** 业务模型中该维度指定的视图 id；未指定视图时为 null */
    public static Long getViewIdByBusModelIdOfDim(Long busModelId, String dimensionNumber) {
        // Null and 0 both count as empty, so a 0 from getBusModelIdByDataset ends here with null.
        if (IDUtils.isEmptyLong(busModelId)) {
            return null;
        }
        // A dimension code missing from the returned map gives null.
        return BusinessModelServiceHelper.getViewIds(busModelId, true).get(dimensionNumber);
    }

    /**
     * 读取一个数据集
     *
     * @param datasetId        数据集 id
     * @param selectProperties 属性，逗号分隔：id、name、number、model（所属模型 id，亦可按 model_id 取）
     * @return 数据集不存在时为 null
     */
    public static DynamicObject loadDatasets(Long datasetId, String selectProperties) {
        // All four columns are always read; selectProperties only decides which of them are copied
        // into the result.
        String sql = "select fid, fnumber, fname, fmodel from t_eb_dataset where fid = ?";
        try (DataSet ds = DB.queryDataSet("DatasetServiceHelper.loadDatasets", BgBaseConstant.epm, sql, new Object[]{datasetId})) {
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            DynamicObject dataset = new DynamicObject(new DynamicObjectType("eb_dataset"));
            // Names are trimmed and lower-cased, so "Id, NUMBER" sets id and number, and unknown
            // names are skipped without error. A null selectProperties throws NullPointerException
            // here.
            for (String property : selectProperties.split(",")) {
                switch (property.trim().toLowerCase(Locale.ROOT)) {
                    case "id":
                        dataset.set("id", row.getLong("fid"));
                        break;
                    case "number":
                        dataset.set("number", row.getString("fnumber"));
                        break;
                    case "name":
                        dataset.set("name", row.getString("fname"));
                        break;
                    case "model":
                        dataset.set("model", row.getLong("fmodel"));
                        // The model id is stored twice, so callers can read it either as model or
                        // as model_id.
                        dataset.set("model_id", row.getLong("fmodel"));
                        break;
                    default:
                        break;
                }
            }
            return dataset;
        }
    }

    /** 读取数据集（id、number、name、model） */
    public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
        // Ids are passed as an in condition through the eb_dataset entity; ids with no row are
        // simply absent from the result.
        return QueryServiceHelper.query("eb_dataset", "id,number,name,model",
                new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(datasetIds))});
    }

    /** 维度成员删除时要从中删除成员的数据集：模型中含有该维度的数据集 */
    public static List<Dataset> getDatasetsForDelete(DynamicObject model, String dimNumber) {
        // Gives the same result as getAllDatasets called with the model's id and the dimension
        // code.
        return getAllDatasets(model.getLong("id"), dimNumber);
    }

    /** 维度成员变化时要更新的数据集：模型中含有该维度的数据集 */
    public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
        return getAllDatasets(model.getLong("id"), dimNumber);
    }
}
