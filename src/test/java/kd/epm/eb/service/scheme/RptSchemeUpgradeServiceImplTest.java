/*
 * Checks that the report scheme upgrade fills a missing org view. A scheme whose view is 0 or null
 * takes the view of its business range's view entry, or otherwise the Entity dimension's view with
 * source 1. A scheme that already has a view is left as it is.
 */
package kd.epm.eb.service.scheme;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.UpgradeTestSupport;

class RptSchemeUpgradeServiceImplTest {

    @Test
    void setsTheEntityViewOfTheBusinessModelElseTheBaseView() throws Exception {
        UpgradeTestSupport.freshDatabase();
        sql("insert into t_eb_model (fid) values (1)",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (11, 'Entity', 1)",
                "insert into t_eb_dimensionview (fid, fmodelid, fdimensionid, fsource) values (501, 1, 11, '1')",
                "insert into t_eb_viewentry (fid, fdimensionid, fviewid) values (70, 11, 502)",
                "insert into t_eb_rptscheme (fid, fmodelid, fbizrangeid, forgviewid) values (1, 1, 70, 0), (2, 1, 71, null), (3, 1, 70, 9)");

        assertTrue(UpgradeTestSupport.upgrade(RptSchemeUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Scheme 1 (range 70, view 0) takes entry 70's view 502. Scheme 2 has no entry for range
        // 71, so it falls back to view 501. Scheme 3 keeps its view 9.
        assertEquals("[{forgviewid=502}, {forgviewid=501}, {forgviewid=9}]",
                rows("select forgviewid from t_eb_rptscheme order by fid").toString());
    }
}
