/*
 * Checks that the dataset upgrade builds, for a model of report type 7, its scenarios, a dimension
 * view, an AunnalBudget business model, dataset catalogs and a default dataset, and that a second
 * run adds nothing. Ids are read back with value and inserted into later queries.
 */
package kd.epm.eb.service.dataset;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataSetUpgradeServiceImplTest {

    @Test
    void createsScenariosViewBizModelCatalogsAndDefaultDataSet() throws Exception {
        freshDatabase();
        sql("insert into t_eb_model(fid,fcreatorid,freporttype) values(1,7,'7')",
                "insert into t_eb_dimension(fid,fnumber,fshortnumber,fmodelid,fissysdimension) values(11,'Entity','E',1,'1')",
                "insert into t_eb_dimension_l(fpkid,fid,flocaleid,fname) values('a',11,'zh_CN','组织')",
                "insert into t_eb_structofaccount(fid,fnumber,fmodelid,fdataset) values(21,'A1',1,0)");
        assertTrue(upgrade(DataSetUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals(2L, value("select count(*) from t_eb_applicationscenario where fmodelid=1"));
        // The view number is the dimension short number E followed by 001.
        assertEquals("E001", value("select fnumber from t_eb_dimensionview where fdimensionid=11"));
        Object biz = value("select fid from t_eb_businessmodel where fnumber='AunnalBudget' and fmodelid=1");
        // The business model gets two scenario entries, the same count as the scenarios created
        // for the model.
        assertEquals(2L, value("select count(*) from t_eb_scenarioentry where fid=" + biz));
        // It also gets one view entry for the Entity dimension 11.
        assertEquals(1L, value("select count(*) from t_eb_viewentry where fdimensionid=11 and fid=" + biz));
        assertEquals(2L, value("select count(*) from t_eb_datasetcatalog where fmodelid=1"));
        Object ds = value("select fid from t_eb_dataset where fnumber='default' and fbizmodelid=" + biz);
        // The default dataset of that business model holds dimension 11.
        assertEquals(1L, value("select count(*) from t_eb_datasetdim where fdatasetdim=11 and fid=" + ds));
        // Account 21, which had fdataset 0, now points at the default dataset.
        assertEquals(ds, value("select fdataset from t_eb_structofaccount where fid=21"));
    }

    @Test
    void aRerunOnTwoModelsDoesNotDoubleTheirScenarioEntries() throws Exception {
        freshDatabase();
        sql("insert into t_eb_model(fid,fcreatorid,freporttype) values(1,7,'7'),(2,7,'7')");
        // The result of the first run is ignored; only the second run must succeed.
        upgrade(DataSetUpgradeServiceImpl.class);
        assertTrue(upgrade(DataSetUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Each model still has exactly two entries after the rerun.
        assertEquals("[{fmodelid=1, entries=2}, {fmodelid=2, entries=2}]", rows("select b.fmodelid, count(*) as entries from t_eb_scenarioentry e"
                + " join t_eb_businessmodel b on b.fid = e.fid where b.fnumber='AunnalBudget' group by b.fmodelid order by b.fmodelid").toString());
    }
}
