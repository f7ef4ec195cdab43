/*
 * Exercises the calc service routes against a budget cube with three seeded leaf cells. The
 * @BeforeEach method rebuilds the database and model before every test. Each test posts one job,
 * then reads single cells back through cell, which rebuilds the cube key of the stored rows. The
 * tests cover plain aggregation, a rule run, and a template's rules followed by aggregation.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.OlapConnection;

class CalcJobsTest {

    @BeforeEach
    void model() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
        // The seeded cells are A1/E11 = 10, A1/E12 = 20 and A2/E11 = 5, and every expected total
        // below is traced from these three values.
        BudgetCubeFixture.saveBudget(new Object[]{"A1", "E11", 10}, new Object[]{"A1", "E12", 20}, new Object[]{"A2", "E11", 5});
    }

    /** The stored FMONEY of the cell (account, entity, the fixture's other members), or null. */
    private static String cell(String account, String entity) {
        // The key lists the account, then the entity, then the fixture's other members, all joined
        // by SEPARATOR. The order must match the stored fkey, or the lookup finds no row and
        // answers null.
        String key = account + OlapConnection.SEPARATOR + entity + OlapConnection.SEPARATOR
                + String.join(OlapConnection.SEPARATOR, BudgetCubeFixture.OTHERS);
        Object stored = value("select fvalue from t_olap_cell where fcube = 'M1' and fmeasure = 'FMONEY' and fkey = '" + key + "'");
        // Trailing zeros are stripped so that a stored 30.00 compares as "30". A cell with no row
        // stays null instead of becoming "0".
        return stored == null ? null : ((BigDecimal) stored).stripTrailingZeros().toPlainString();
    }

    @Test
    void calcAggrageSavesTheParentsTotals() throws Exception {
        // The aggregation covers the whole Entity and Account ranges. That gives A1/E1 = 10 + 20 =
        // 30, Account/E11 = 10 + 5 = 15, and Account/E1 = 30 + 5 = 35.
        postValue("/service/CalcService/calcAggrage", "[1, 'M1', {'Entity': ['Entity'], 'Account': ['Account']}]");
        assertEquals("30", cell("A1", "E1"));
        assertEquals("35", cell("Account", "E1"));
        assertEquals("15", cell("Account", "E11"));
        assertEquals("35", cell("Account", "Entity"));
        // A2 has no E12 value, so aggregation must not create a zero leaf there.
        assertEquals(null, cell("A2", "E12"));
    }

    @Test
    void calcFormulaComputesTheRulesTargetCells() throws Exception {
        sql("insert into t_eb_bizruleset (fid, fnumber, fname, fmodel, fformula) values (501, 'R1', 'R1', 1, '[A3] = [A1] * 2 + [A2]')");
        // The rule runs over E1's range. For E11 it gives 10 * 2 + 5 = 25. For E12 it gives 20 * 2
        // = 40, so the missing A2 counts as zero.
        postValue("/service/CalcService/calcFormula", "[1, [501], {'Entity': ['E1']}]");
        assertEquals("25", cell("A3", "E11"));
        assertEquals("40", cell("A3", "E12"));
    }

    @Test
    void calcAggrageAndFormulaRunsTheTemplatesRulesThenAggregates() throws Exception {
        sql("insert into t_eb_bizruleset (fid, fnumber, fname, fmodel, fformula, fexecutetype, ftemplateid) values"
                + " (501, 'R1', 'R1', 1, '[A3] = [A1] + [A2]', '2', 77), (502, 'R2', 'R2', 1, '[A2] = [A1] * 10', '0', 77)");
        // A3/E11 = 10 + 5 = 15 shows that R1 read the seeded A2. A3/E1 = 15 + 20 = 35 shows the
        // aggregate over the Entity range.
        postValue("/service/CalcService/calcAggrageAndFormula", "[1, 'M1', 77, true, {'Entity': ['Entity'], 'Account': ['A3']}]");
        assertEquals("15", cell("A3", "E11"));
        assertEquals("35", cell("A3", "E1"));
        // The Account range is limited to A3, so A1's parent cell is never written.
        assertEquals(null, cell("A1", "E1"));
    }
}
