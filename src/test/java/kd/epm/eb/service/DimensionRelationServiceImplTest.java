/*
 * Runs the DimensionRelationServiceImpl upgrade on one model with an Entity and a Proj dimension.
 * The test then checks that a relation without entry rows is split into one entry per dimension.
 * It also checks that the member relation's values move into the numbered dimension columns.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DimensionRelationServiceImplTest {

    @Test
    void splitsTheDimensionsIntoEntriesWithTheBaseViewWhereNoneIsSet() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // Relation 90 has no entries and view 0 for Entity, while relation 91 already has an
        // entry. Views 501 and 502 are each dimension's row with fsource '1'.
        sql("insert into t_eb_model (fid) values (1)",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fissysdimension) values (11, 'Entity', 1, '1'), (12, 'Proj', 1, '0')",
                "insert into t_eb_dimensionview (fid, fmodelid, fdimensionid, fsource) values (501, 1, 11, '1'), (502, 1, 12, '1')",
                "insert into t_eb_dimensionrelation (fid, fmodelid, fdimension1, fdimensionview1, fdimension2, fdimensionview2)"
                        + " values (90, 1, 11, 0, 12, 700), (91, 1, 11, 0, 12, 0)",
                "insert into t_eb_dimensionrelation_e (fid, fentryid, fseq, fdimension, fdimview) values (91, 1, 1, 11, 0)",
                "insert into t_eb_dimmemberrelation (fid, frelationid, fcustomdimnumber2, fentity, fcustomdim2) values (80, 90, 'Proj', 5, 6)");

        assertTrue(UpgradeTestSupport.upgrade(DimensionRelationServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Entity's view 0 is replaced by its fsource '1' view, 501, while Proj's explicit 700 is
        // kept. Dimension 1 takes seq 1 and dimension 2 takes seq 2.
        assertEquals("[{fseq=1, fdimension=11, fdimview=501}, {fseq=2, fdimension=12, fdimview=700}]",
                rows("select fseq, fdimension, fdimview from t_eb_dimensionrelation_e where fid = 90 order by fseq").toString());
        assertEquals("1", value("select faffectrange from t_eb_dimensionrelation where fid = 90"));
        // Relation 91 already had entry rows, and the assert expects its affect range to stay
        // null.
        assertNull(value("select faffectrange from t_eb_dimensionrelation where fid = 91"));
        // Entity value 5 goes to fdimension1 and custom dim 2's value 6 goes to fdimension2. The
        // unused third column is 0.
        assertEquals("[{fdimension1=5, fdimension2=6, fdimension3=0}]",
                rows("select fdimension1, fdimension2, fdimension3 from t_eb_dimmemberrelation").toString());
    }
}
