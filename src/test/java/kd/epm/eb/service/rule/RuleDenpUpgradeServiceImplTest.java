/*
 * Seeds six models, rule formulas for models 1 and 6, and one stale graph row for each of those
 * models. The upgrade builds rule dependency graphs in the background, so the test polls until the
 * expected rows appear. Model 6 gets its graph rebuilt, while model 1 keeps its old row.
 */
package kd.epm.eb.service.rule;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RuleDenpUpgradeServiceImplTest {

    @Test
    void theFiveNewestModelsGetTheirRuleGraphInTheBackground() throws Exception {
        freshDatabase();
        sql("insert into t_eb_model(fid) values (1), (2), (3), (4), (5), (6)",
                "insert into t_eb_bizruleset(fid, fmodel, fformula) values (61, 6, '[Account.A] = [Account.B] + [Account.C]'),"
                        + " (62, 6, '[Account.B] = [Account.D] * 2'), (11, 1, '[X] = [Y]'), (12, 1, '[Y] = [Z]')",
                "insert into t_eb_rulegraph (fid, fmodelid, fruleid, fdependruleid) values (998, 1, 5, 5), (999, 6, 1, 2)");
        assertTrue(upgrade(RuleDenpUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Rule 61 reads Account.B, which rule 62 writes, so 61 depends on 62 and replaces the
        // stale row 999. Model 1 is not among the five highest ids, so its row 998 stays even
        // though its own rules depend on each other.
        String expected = "[{fmodelid=1, fruleid=5, fdependruleid=5}, {fmodelid=6, fruleid=61, fdependruleid=62}]";
        String sql = "select fmodelid, fruleid, fdependruleid from t_eb_rulegraph order by fmodelid";
        // Polls up to 100 times at 50 ms, about 5 seconds, because the graph is written after the
        // upgrade returns.
        for (int i = 0; i < 100 && !expected.equals(rows(sql).toString()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, rows(sql).toString());
    }
}
