/*
 * Reads a model by id in two forms. getBizModel builds a BizModel from SQL, with the name in the
 * current language. getModel returns the raw epm_model row through the platform query service.
 * Both return null when no model has that id.
 */
package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;

/**
 * 模型（t_eb_model）相关查询
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    /**
     * 模型的 id、名称、编码（编码取显示编码 fshownumber，未设时取 fnumber）与报表类型
     *
     * @return 模型不存在时返回 null
     */
    public static BizModel getBizModel(Long modelId) {
        // The name comes from a left join on the current language, so a model without a
        // translation is still found, with a null name.
        String sql = "select a.fid, a.fnumber, a.fshownumber, a.freporttype, b.fname from t_eb_model a left join t_eb_model_l b"
                + " on a.fid = b.fid and b.flocaleid = ? where a.fid = ?";
        try (DataSet ds = DB.queryDataSet("ModelUtils.getBizModel", BgBaseConstant.epm, sql, new Object[]{Lang.get().name(), modelId})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                // isEmpty treats both null and "" as missing, so either one falls back to fnumber.
                String number = row.getString("fshownumber");
                return new BizModel(row.getLong("fid"), StringUtils.isEmpty(number) ? row.getString("fnumber") : number,
                        row.getString("fname"), row.getString("freporttype"));
            }
        }
        return null;
    }

    /** 模型行（epm_model：id, number, shownumber, reporttype, name），不存在时返回 null */
    public static DynamicObject getModel(Long modelId) {
        // Unlike getBizModel, the number is not resolved here; number and shownumber are both
        // returned as stored.
        return QueryServiceHelper.queryOne("epm_model", "id, number, shownumber, reporttype, name",
                new QFilter[]{new QFilter("id", "=", modelId)});
    }
}
