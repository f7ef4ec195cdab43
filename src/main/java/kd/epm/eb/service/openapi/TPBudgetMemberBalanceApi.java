/*
 * Runs BudgetMemberBalanceApi and, when its data is a list of maps, replaces every Member value in
 * those maps with a plain map of id, name and number strings. The maps are edited in place and the
 * same list is returned. Any other data, including that of a failed call, gives null.
 */
package kd.epm.eb.service.openapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.service.olap.TPBudgetMemberBalanceApiService;

public class TPBudgetMemberBalanceApi implements TPBudgetMemberBalanceApiService {
    @Override
    public List<Map<String, Object>> queryBalanceApi(Map<String, Object> params) {
        BudgetMemberBalanceApi api = new BudgetMemberBalanceApi();
        ApiResult apiResult = api.doCustomService(params);

        Object data = apiResult.getData();
        if (data instanceof List) {
            List<Map<String, Object>> dataOlap = (List<Map<String, Object>>) data;
            for (Map<String, Object> map : dataOlap) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Member) {
                        // Member 替换为Map
                        Map<String, String> member = new HashMap<>(3);
                        member.put("id", ((Member) value).getId().toString());
                        member.put("name", ((Member) value).getName());
                        member.put("number", ((Member) value).getNumber());
                        // The key is already present, so this only swaps the value of the entry
                        // being visited.
                        map.put(entry.getKey(), member);
                    }
                }
            }
            return dataOlap;
        }

        return null;
    }
}
