/*
 * Resolves a model's OLAP data source: it prefers the id held by the model object, falls back to
 * the model table, then loads the data source row into a ShrekDataSource. One shared instance is
 * used and nothing is cached, so each call queries the database.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * OLAP 连接管理：模型的数据源（t_eb_model.fdatasource -> t_epm_datasource）
 */
public final class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** 模型的数据源；模型未设数据源或数据源不存在时抛出异常 */
    public ShrekDataSource getDataSource(Model model) {
        Long dataSourceId = model.getDataSourceId();
        // Both null and 0 mean no id is set, so the model table is consulted.
        if (dataSourceId == null || dataSourceId == 0L) {
            dataSourceId = queryDataSourceId(model.getId());
        }
        // When the id is still unset after the fallback, the lookup throws instead of returning
        // null.
        if (dataSourceId == null || dataSourceId == 0L) {
            throw new KDBizException(String.format("model %s has no datasource.", model.getNumber()));
        }
        return getDataSource(dataSourceId);
    }

    /** 按id 取数据源 */
    public ShrekDataSource getDataSource(Long dataSourceId) {
        // try-with-resources closes the DataSet whether the row is found or an exception is
        // thrown.
        try (DataSet ds = DB.queryDataSet("ConnectionManager.getDataSource", BgBaseConstant.epm,
                "select fid, fnumber, fip, fport, fusername, fpassword from t_epm_datasource where fid = ?",
                new Object[]{dataSourceId})) {
            if (!ds.hasNext()) {
                throw new KDBizException(String.format("datasource %s is not exist.", dataSourceId));
            }
            // Only the first row is read, since the fid is expected to identify one row.
            Row row = ds.next();
            return new ShrekDataSource(row.getLong("fid"), row.getString("fnumber"), row.getString("fip"),
                    row.getString("fport"), row.getString("fusername"), row.getString("fpassword"));
        }
    }

    private Long queryDataSourceId(Long modelId) {
        try (DataSet ds = DB.queryDataSet("ConnectionManager.modelDataSource", BgBaseConstant.epm,
                "select fdatasource from t_eb_model where fid = ?", new Object[]{modelId})) {
            if (!ds.hasNext()) {
                // A missing model row gives null, which the caller then treats like an unset id.
                return null;
            }
            return ds.next().getLong("fdatasource");
        }
    }
}
