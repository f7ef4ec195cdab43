/*
 * Reads a user's first position entry and reports the department id, that department's company id
 * and the position text in a small map.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 单据的基础信息：申请人的部门、公司、职位
 */
public final class BasicInfoHelper {

    private BasicInfoHelper() {
    }

    /**
     * 用户（bos_user）的任职信息：department（部门id）、company（部门所属公司id）、position（职位）；取第一条任职。
     * 用户或任职不存在时为空；withCompany 为假时不取公司
     */
    public static Map<String, Object> getUserInfoData(DynamicObject user, boolean withCompany) {
        Map<String, Object> info = new HashMap<>(4);
        // A null user yields an empty map rather than null, so callers can test keys without a
        // null check.
        if (user == null) {
            return info;
        }
        DynamicObjectCollection positions = user.getDynamicObjectCollection("entryentity");
        if (positions == null || positions.isEmpty()) {
            return info;
        }
        DynamicObject first = positions.get(0);
        DynamicObject dpt = first.getDynamicObject("dpt");
        if (dpt != null) {
            info.put("department", dpt.getLong("id"));
            if (withCompany) {
                // The company lookup runs only when withCompany is set and a department exists; a
                // null result leaves the company key out.
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(dpt.getLong("id"));
                if (company != null) {
                    info.put("company", company.get("id"));
                }
            }
        }
        // Keys are added only when a value exists, so a missing department omits both the
        // department and company keys.
        if (first.getString("position") != null) {
            info.put("position", first.getString("position"));
        }
        return info;
    }
}
