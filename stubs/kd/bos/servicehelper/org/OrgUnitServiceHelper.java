/*
 * Stand-in for the Cosmic platform (kd.bos): organisation services, on the organisation table t_org_org
 * (fparentid the superior organisation, fiscompany '1' for a company).
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class OrgUnitServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    private OrgUnitServiceHelper() {
    }

    /**
     * The company an organisation belongs to: the organisation itself when it is a company, else the nearest company
     * above it. Answers {"id", "number", "name"}, or null when the organisation is unknown or no company is above it.
     */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        if (orgId == null) {
            return null;
        }
        long id = Long.parseLong(orgId.toString().trim());
        Set<Long> seen = new HashSet<>();
        while (id != 0L && seen.add(id)) {
            try (DataSet ds = DB.queryDataSet("OrgUnitServiceHelper", ROUTE,
                    "select fid, fnumber, fname, fparentid, fiscompany from t_org_org where fid = ?", new Object[]{id})) {
                if (!ds.hasNext()) {
                    return null;
                }
                Row row = ds.next();
                if ("1".equals(row.getString("fiscompany"))) {
                    Map<String, Object> company = new HashMap<>(4);
                    company.put("id", row.getLong("fid"));
                    company.put("number", row.getString("fnumber"));
                    company.put("name", row.getString("fname"));
                    return company;
                }
                Long parent = row.getLong("fparentid");
                id = parent == null ? 0L : parent;
            }
        }
        return null;
    }
}
