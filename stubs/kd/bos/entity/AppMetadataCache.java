/* Stand-in for the Cosmic platform (kd.bos): application metadata, read from the platform's table t_meta_bizapp. */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application of this number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        return DB.query(DBRoute.of("meta"), "select fid from t_meta_bizapp where fnumber = ?", new Object[]{appNumber},
                rs -> rs.next() ? new AppInfo(rs.getString("fid")) : null);
    }
}
