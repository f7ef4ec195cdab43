/*
 * Writes the OLAP server connection into the datasource table, inside a transaction. If no row
 * exists, it creates one and attaches it to every model that has no datasource. After the
 * transaction block it drops the model cache so the new settings are read again.
 */
package kd.epm.eb.business.dataSource;

import java.sql.Timestamp;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * EPM 的 OLAP 数据源（实体 epm_datasource，表 t_epm_datasource）：服务器地址、端口、用户、密码
 */
public final class DataSourceService {

    /** 没有数据源时新建的数据源编码 */
    public static final String DEFAULT_NUMBER = "epm_olap_datasource";

    private static final DataSourceService INSTANCE = new DataSourceService();

    private DataSourceService() {
    }

    public static DataSourceService get() {
        return INSTANCE;
    }

    /**
     * 更新 OLAP 数据源的地址、端口、用户和密码（密码加密保存），记修改人、修改时间：
     * 已有数据源时全部更新（接口不带数据源编码，指的是 EPM 的那一个服务器）；
     * 没有时新建一个（编码 epm_olap_datasource），并设为尚未指定数据源的体系的数据源。
     * 之后丢弃模型缓存，使体系按新数据源连接。
     */
    public void updateDataSource(String serverAddress, String port, String username, String password, Long userId) {
        // The timestamp and the encrypted password are computed once and reused for the creator
        // and modifier columns.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String encrypted = EncryptUtils.aesEncrypt(password);
        try (TXHandle tx = TX.required("DataSourceService.updateDataSource")) {
            try {
                Long existing = null;
                // Reads every row. Only whether some fid came back is used afterwards.
                try (DataSet ds = DB.queryDataSet("DataSourceService.exists", BgBaseConstant.epm,
                        "select fid from t_epm_datasource", new Object[0])) {
                    for (Row row : ds) {
                        existing = row.getLong("fid");
                    }
                }
                if (existing != null) {
                    DB.update(BgBaseConstant.epm, "update t_epm_datasource set fip = ?, fport = ?, fusername = ?, fpassword = ?,"
                            + " fmodifierid = ?, fmodifytime = ?", new Object[]{serverAddress, port, username, encrypted, userId, now});
                } else {
                    long id = GlobalIdUtil.genGlobalLongId();
                    DB.update(BgBaseConstant.epm, "insert into t_epm_datasource (fid, fnumber, fname, fip, fport, fusername, fpassword,"
                                    + " fcreatorid, fcreatetime, fmodifierid, fmodifytime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{id, DEFAULT_NUMBER, DEFAULT_NUMBER, serverAddress, port, username, encrypted, userId, now, userId, now});
                    // Only models whose datasource is null or 0 are pointed at the new id, so
                    // models that already have a datasource keep it.
                    DB.update(BgBaseConstant.epm, "update t_eb_model set fdatasource = ? where fdatasource is null or fdatasource = 0",
                            new Object[]{id});
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // Runs after the transaction block closes. It is skipped when an exception propagates, so
        // the cache is then kept.
        ModelCacheContext.remove();
    }
}
