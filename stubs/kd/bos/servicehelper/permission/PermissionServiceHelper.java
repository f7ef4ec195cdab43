/*
 * Stand-in for the Cosmic platform (kd.bos): the check of a user's function permission on a dimension member (an org,
 * a model, ...), read from the platform's permission tables: the user's own grants (t_perm_userperm on the member,
 * its permission items in t_perm_userpermdetail, the rows the permission upgrades fill) and the roles given to the
 * user on the member (t_perm_userrole, whose items are in t_perm_rolepermdetial).
 */
package kd.bos.servicehelper.permission;

import java.sql.ResultSet;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class PermissionServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    private PermissionServiceHelper() {
    }

    /**
     * 1 when the user holds the permission item of the app's entity on the member dimId of the dimension dimType
     * (the dimension's entity, e.g. "epm_model", or its permission dimension type, e.g. "DIM_EPM_MODEL"), else 0.
     */
    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        if (userId == null || dimId == null || appId == null || entityNum == null || permItemId == null) {
            return 0;
        }
        Object[] params = {userId, dimId, permDimType(dimType), dimType, appId, entityNum, permItemId};
        boolean own = DB.query(ROUTE, "SELECT 1 FROM t_perm_userperm p INNER JOIN t_perm_userpermdetail d ON d.fid = p.fid"
                        + " WHERE p.fuserid = ? AND p.forgid = ? AND p.fdimtype IN (?, ?) AND d.fbizappid = ? AND d.fentitytypeid = ?"
                        + " AND d.fpermitemid = ? AND COALESCE(d.fenable, '1') <> '0'", params, ResultSet::next);
        if (own) {
            return 1;
        }
        boolean byRole = DB.query(ROUTE, "SELECT 1 FROM t_perm_userrole r INNER JOIN t_perm_rolepermdetial d ON d.froleid = r.froleid"
                        + " WHERE r.fuserid = ? AND r.forgid = ? AND r.fdimtype IN (?, ?) AND d.fbizappid = ? AND d.fentitytypeid = ?"
                        + " AND d.fpermitemid = ?", params, ResultSet::next);
        return byRole ? 1 : 0;
    }

    /** The permission dimension type of a dimension entity: bos_org -> DIM_ORG, epm_model -> DIM_EPM_MODEL. */
    private static String permDimType(String dimType) {
        if (dimType == null) {
            return "";
        }
        if (dimType.startsWith("DIM_")) {
            return dimType;
        }
        if ("bos_org".equals(dimType)) {
            return "DIM_ORG";
        }
        return "DIM_" + dimType.toUpperCase(Locale.ROOT);
    }
}
