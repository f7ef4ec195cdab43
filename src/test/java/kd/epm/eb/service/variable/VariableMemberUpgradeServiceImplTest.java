package kd.epm.eb.service.variable;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class VariableMemberUpgradeServiceImplTest {

    @Test
    void ruleVariablesJoinTheModelOnce() throws Exception {
        freshDatabase();
        sql("insert into t_eb_periodvariable(fid,fnumber,fname,fmodelid,fdimensionid) values(3000000001,'V1','变量',0,0)",
                "insert into t_eb_bizruleset(fid,fnumber,fname,fmodel,fcreater,fperiodoffset) values(5,'R1','规则',1,7,'{\"k\":3000000001}')",
                "insert into t_eb_dimension(fid,fmodelid,fnumber) values(9,1,'BudgetPeriod')",
                "insert into t_eb_model(fid,fshownumber) values(1,'M1')");
        upgrade(VariableMemberUpgradeServiceImpl.class);
        assertEquals("[{fnumber=@V1, fmodelid=1, fdimensionid=9}]", rows("select fnumber,fmodelid,fdimensionid from t_eb_periodvariable").toString());
        assertEquals(2L, value("select count(*) from t_eb_periodvariable_l where fid=3000000001"));
        assertEquals(1L, value("select count(*) from t_eb_dimensionvariable where fdimensionid=9 and fcreater=7"));
        assertEquals("@V1", value("select fmembernumber from t_eb_member_quote where fmodelnumber='M1' and fquotenumber='R1'"));
        assertFalse(upgrade(VariableMemberUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
    }
}
