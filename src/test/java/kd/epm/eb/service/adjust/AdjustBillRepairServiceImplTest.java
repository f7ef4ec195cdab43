/*
 * Checks the adjust-bill repair step, which fills the final amount of a detail row from its
 * adjustment. Entry 11 has budget 0, adjustment 5 and final 0, and it gets final 5. Entry 12 has
 * budget 3 and keeps its final amount of 0.
 */
package kd.epm.eb.service.adjust;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdjustBillRepairServiceImplTest {

    @Test
    void finalAmountTakesTheAdjustment() throws Exception {
        freshDatabase();
        sql("insert into t_eb_adjustbill (fid) values (1)",
                "insert into t_eb_adjdetail (fentryid,fid,fbudgetdata,fadjustdata,ffinaldata) values (11,1,0,5,0), (12,1,3,5,0)");
        assertTrue(upgrade(AdjustBillRepairServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // compareTo is used instead of equals so that the decimal's scale (5 against 5.000000,
        // say) does not decide the result.
        assertEquals(0, new java.math.BigDecimal(5).compareTo((java.math.BigDecimal) value("select ffinaldata from t_eb_adjdetail where fentryid = 11")));
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo((java.math.BigDecimal) value("select ffinaldata from t_eb_adjdetail where fentryid = 12")));
    }
}
