/*
 * Seeds two business models of model 9 whose view entries both point at the Entity dimension. Only
 * business model 1 has a report variable type row. The upgrade must create exactly one dimension
 * parameter, for business model 1. That parameter copies the dimension's number, its zh_CN name
 * and the model id.
 */
package kd.epm.eb.service.rptvar;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyseParameterUpgradeServiceImplTest {

    @Test
    void bizModelsOfTheLeftTreeGetAParameterPerDimension() throws Exception {
        freshDatabase();
        sql("insert into t_eb_businessmodel(fid,fmodelid) values(1,9),(2,9)",
                "insert into t_eb_viewentry(fid,fdimensionid) values(1,5),(2,5)",
                "insert into t_eb_dimension(fid,fnumber) values(5,'Entity')",
                "insert into t_eb_dimension_l(fpkid,fid,flocaleid,fname) values('a',5,'zh_CN','组织')",
                "insert into t_eb_reportvariabletype(fid,fbizmodelid) values(3,1)");
        assertTrue(upgrade(AnalyseParameterUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // A single row is expected. Business model 2 gets no parameter even though it shares the
        // Entity dimension.
        assertEquals("[{fbizmodelid=1, fnumber=Entity, fname=组织, fmodelid=9}]",
                rows("select fbizmodelid,fnumber,fname,fmodelid from t_eb_dimparameter").toString());
    }
}
