/*
 * Runs the member quote upgrade on three quote rows, two of them identical in every field but fid.
 * The duplicate with the higher fid is expected to be removed, while fid 1 and the distinct row 3
 * remain.
 */
package kd.epm.eb.service.memberQuote;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemberQuoteUpdateServiceImplTest {

    @Test
    void duplicateQuotesAreRemoved() throws Exception {
        freshDatabase();
        sql("insert into t_eb_member_quote(fid,fresource,fmodelnumber,fdimensionnumber,fmembernumber,fquotenumber) values"
                + "(1,'02','M','Entity','E1','R1'),(2,'02','M','Entity','E1','R1'),(3,'02','M','Entity','E2','R1')");
        assertTrue(upgrade(MemberQuoteUpdateServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("[{fid=1}, {fid=3}]", rows("select fid from t_eb_member_quote order by fid").toString());
    }
}
