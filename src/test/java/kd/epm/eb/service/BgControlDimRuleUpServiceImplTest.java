/*
 * Runs BgControlDimRuleUpServiceImpl over one rule row, then checks both the rewritten filter text
 * and the rewritten serialized filter map.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;

class BgControlDimRuleUpServiceImplTest {

    @Test
    void multiValueInTurnsCenterAndSingleValueInTurnsLike() throws Exception {
        freshDatabase();
        HashMap<String, HashMap<String, String>> ser = new HashMap<>();
        // The serialized map holds, under the tab page key tabpageapQf, the values 9 for center1
        // and 10 for center2.
        ser.put("tabpageapQf", new HashMap<>(Map.of("center1", "9", "center2", "10")));
        sql("insert into t_eb_dimmaterulebill (fentryid, fqfilter, fserqfilter) values (1, 'account.number in (''A1'',''A2'') AND (entity.number not in (''E1''))', '"
                + SerializationUtils.serializeToBase64(ser) + "')");
        assertTrue(upgrade(BgControlDimRuleUpServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The multi-value in clause is kept as it was, while the single-value not in is rewritten
        // to NOT LIKE.
        assertEquals("account.number in ('A1','A2') AND (entity.number NOT LIKE ('E1'))", value("select fqfilter from t_eb_dimmaterulebill"));
        Object map = SerializationUtils.deSerializeFromBase64((String) value("select fserqfilter from t_eb_dimmaterulebill"));
        // Only center1 changes, from 9 to 11; center2 stays 10.
        assertEquals(Map.of("center1", "11", "center2", "10"), ((Map<?, ?>) map).get("tabpageapQf"));
    }
}
