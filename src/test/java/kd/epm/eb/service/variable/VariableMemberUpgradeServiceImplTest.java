/*
 * Checks that the variable member upgrade binds the period variables named in a rule's
 * fperiodoffset JSON to the rule's model. Each variable gets an @-prefixed number, that model's id
 * and its BudgetPeriod dimension. It also gets name rows, a dimension variable row for the rule's
 * creator, and a member quote from the rule. The first test updates an unbound variable in place
 * and expects a second run to report failure. The second test expects variables of another model
 * to be copied, with the offsets rewritten to the copies.
 */
package kd.epm.eb.service.variable;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class VariableMemberUpgradeServiceImplTest {

    @Test
    void ruleVariablesJoinTheModelOnce() throws Exception {
        freshDatabase();
        // Variable 3000000001 has model 0 and dimension 0 and is named in rule R1's offsets on
        // model 1.
        sql("insert into t_eb_periodvariable(fid,fnumber,fname,fmodelid,fdimensionid) values(3000000001,'V1','变量',0,0)",
                "insert into t_eb_bizruleset(fid,fnumber,fname,fmodel,fcreater,fperiodoffset) values(5,'R1','规则',1,7,'{\"k\":3000000001}')",
                "insert into t_eb_dimension(fid,fmodelid,fnumber) values(9,1,'BudgetPeriod')",
                "insert into t_eb_model(fid,fshownumber) values(1,'M1')");
        upgrade(VariableMemberUpgradeServiceImpl.class);
        // A single row remains, so the unbound variable is changed in place rather than copied.
        assertEquals("[{fnumber=@V1, fmodelid=1, fdimensionid=9}]", rows("select fnumber,fmodelid,fdimensionid from t_eb_periodvariable").toString());
        // The variable ends with two name rows.
        assertEquals(2L, value("select count(*) from t_eb_periodvariable_l where fid=3000000001"));
        // The dimension variable row takes creator 7 from the rule.
        assertEquals(1L, value("select count(*) from t_eb_dimensionvariable where fdimensionid=9 and fcreater=7"));
        assertEquals("@V1", value("select fmembernumber from t_eb_member_quote where fmodelnumber='M1' and fquotenumber='R1'"));
        // A second run reports failure in its before step, so it does not repeat the work.
        assertFalse(upgrade(VariableMemberUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
    }

    @Test
    void aRuleWithTwoVariablesOfAnotherModelGetsBothCopies() throws Exception {
        freshDatabase();
        // V2 and V3 belong to model 2 and dimension 8, but rule R2 is on model 1.
        sql("insert into t_eb_periodvariable(fid,fnumber,fname,fmodelid,fdimensionid) values(3000000001,'V1','一',0,0),(3000000002,'V2','二',2,8),(3000000003,'V3','三',2,8)",
                "insert into t_eb_bizruleset(fid,fnumber,fname,fmodel,fcreater,fperiodoffset) values(6,'R2','规则',1,7,'{\"a\":3000000002,\"b\":3000000003}')",
                "insert into t_eb_dimension(fid,fmodelid,fnumber) values(9,1,'BudgetPeriod')",
                "insert into t_eb_model(fid,fshownumber) values(1,'M1')");
        upgrade(VariableMemberUpgradeServiceImpl.class);
        String offsets = (String) value("select fperiodoffset from t_eb_bizruleset where fid=6");
        // Neither original id is left in the offsets, so both now point at new copies.
        assertFalse(offsets.contains("3000000002") || offsets.contains("3000000003"), offsets);
        // One quote is written for each copied variable.
        assertEquals("[{fmembernumber=@V2}, {fmembernumber=@V3}]",
                rows("select fmembernumber from t_eb_member_quote where fquotenumber='R2' order by fmembernumber").toString());
    }
}
