/*
 * Holds a model's id, number, report type, data source id and ordered dimension numbers, and of()
 * builds one from a model row. of() reads the id and the data source through readId, which accepts
 * a reference, a number or numeric text. It then loads dimension numbers from t_eb_dimension, but
 * only when the id is non-zero. getDimension does not use the stored number array; it asks the
 * per-model cache in ModelCacheContext. The dimension array is copied on both set and get, so no
 * caller can change the stored order.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 模型（体系）缓存：编码、显示编码、报表类型、数据源及全部维度编码
 */
public class Model extends BaseCache {


    private String reportType;

    private Long dataSourceId;

    /**
     * Starts empty and setDimensionNums turns null into an empty array, so this field is never
     * null and getDimensionNums never returns null.
     */
    private String[] dimensionNums = new String[0];

    public Model() {
        super();
    }

    /**
     * 由模型行（epm_model 的数据或查询结果）构建：读取 id、number、reporttype 及数据源（datasource），
     * 行中没有的属性保持为空；维度编码按模型 id 从维度表读取。
     */
    public static Model of(DynamicObject modelRow) {
        if (modelRow == null) {
            return null;
        }
        Model model = new Model();
        model.setId(readId(modelRow, "id"));
        model.setNumber(modelRow.getString("number"));
        model.setReportType(modelRow.getString("reporttype"));
        // Tries datasource, then datasource.id, then datasource_id, and the first one that yields
        // an id wins. If none does, the data source stays null.
        Long dataSourceId = readId(modelRow, "datasource");
        if (dataSourceId == null) {
            dataSourceId = readId(modelRow, "datasource.id");
        }
        if (dataSourceId == null) {
            dataSourceId = readId(modelRow, "datasource_id");
        }
        model.setDataSourceId(dataSourceId);
        // A null or zero id skips the database query entirely, and the dimension array stays
        // empty.
        if (model.getId() != null && model.getId() != 0L) {
            model.setDimensionNums(loadDimensionNums(model.getId()));
        }
        return model;
    }

    /** 行中属性的 id：引用取其 id（不加载被引用对象），数字或数字串转为 Long，没有或非数字时为 null */
    static Long readId(DynamicObject row, String name) {
        // isStored is checked first, so getStored is used only for properties the row actually
        // holds; otherwise get(name) is used.
        Object value = row.isStored(name) ? row.getStored(name) : row.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Any other type is parsed from its trimmed text: " 12 " gives 12, while "" and "abc" both
        // give null instead of throwing.
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String[] loadDimensionNums(Long modelId) {
        List<String> numbers = new ArrayList<>(16);
        // Ordering by fdseq makes the array follow dimension order. Try-with-resources closes the
        // DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("Model.loadDimensionNums", BgBaseConstant.epm,
                "select fnumber from t_eb_dimension where fmodelid = ? order by fdseq", new Object[]{modelId})) {
            for (Row row : ds) {
                numbers.add(row.getString("fnumber"));
            }
        }
        return numbers.toArray(new String[0]);
    }

    public void setId(Long id) {
        setIdValue(id);
    }

    public void setNumber(String number) {
        setNumberValue(number);
    }

    /** 数据源 id（epm_datasource） */
    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /** 报表类型：4 = EB，7 = BGMD */
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /** 是否 EB 模型（一个模型一个立方体） */
    public boolean isModelByEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** EB 模型立方体编码：模型编码 */
    public String getCubeNumber() {
        return getNumber();
    }

    /** 按编码取模型的维度（取自模型缓存），不存在时为 null */
    public Dimension getDimension(String number) {
        // Without a usable id there is no model cache to ask. A null number also returns null
        // before the cache is touched.
        if (getId() == null || getId() == 0L || number == null) {
            return null;
        }
        return ModelCacheContext.getOrCreate(getId()).getDimension(number);
    }

    /** 模型全部维度编码（按维度顺序）；手工构建的模型为空数组 */
    public String[] getDimensionNums() {
        // Returns a copy, so changes made by the caller never reach the model.
        return dimensionNums.clone();
    }

    public void setDimensionNums(String[] dimensionNums) {
        // A non-null argument is copied, so the caller keeps no handle on the stored array.
        this.dimensionNums = dimensionNums == null ? new String[0] : dimensionNums.clone();
    }

    @Override
    public String toString() {
        return "Model[" + getId() + ", " + getNumber() + "]";
    }
}
