package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 模型（t_eb_model）相关查询
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    /**
     * 模型的 id、名称与编码（编码取显示编码 fshownumber）
     *
     * @return 模型不存在时返回 null
     */
    public static BasedataPojo getBizModel(Long modelId) {
        String sql = "select a.fid, a.fshownumber, b.fname from t_eb_model a left join t_eb_model_l b"
                + " on a.fid = b.fid and b.flocaleid = ? where a.fid = ?";
        try (DataSet ds = DB.queryDataSet("ModelUtils.getBizModel", BgBaseConstant.epm, sql, new Object[]{Lang.get().name(), modelId})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                return new BasedataPojo(row.getLong("fid"), row.getString("fname"), row.getString("fshownumber"));
            }
        }
        return null;
    }
}
