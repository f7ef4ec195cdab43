/*
 * Checks dataset jobs that add a dimension entry to datasets, with one helper shared by two jobs,
 * plus a job that fills the change type fields of accounts. Each test seeds one model of report
 * type 7 and one of type 4 and expects only the first to change.
 */
package kd.epm.eb.service.dataset;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DatasetUpgradeTest {

    /** 报表类型7的模型的数据集重建该维度的分录，其他模型不动 */
    static void addsDimToDatasets(Class<?> job, String dim) throws Exception {
        freshDatabase();
        sql("insert into t_eb_model (fid, freporttype) values (1,'7'),(2,'4')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (11,'" + dim + "',1),(21,'" + dim + "',2)",
                "insert into t_eb_dataset (fid, fmodel) values (100,1),(200,2)",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (100,5,0,11)");
        assertTrue(upgrade(job).getJSONObject("before").getBooleanValue("success"));
        // The seeded entry 5 is gone, and one new entry with seq 0 points dataset 100 at dimension
        // 11.
        assertEquals("[{fid=100, fseq=0, fdatasetdim=11}]", rows("select fid,fseq,fdatasetdim from t_eb_datasetdim where fentryid<>5").toString());
        // One row in total shows the old entry was replaced and dataset 200 of model 2 got
        // nothing.
        assertEquals(1L, value("select count(*) from t_eb_datasetdim"));
    }

    @Test
    void addCurrency() throws Exception {
        addsDimToDatasets(AddCurrencyServiceImpl.class, "Currency");
    }

    @Test
    void addDefaultDim() throws Exception {
        addsDimToDatasets(AddDefaultDimServiceImpl.class, "Metric");
    }

    @Test
    void updateAccountAddFormulaSetsTheEndingBalanceMember() throws Exception {
        freshDatabase();
        // Each model has a ChangeType dimension, a view of it with fsource '1', and an
        // EndingBalance member in that view.
        sql("insert into t_eb_model (fid, freporttype) values (1,'7'),(2,'4')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (11,'ChangeType',1),(21,'ChangeType',2)",
                "insert into t_eb_dimensionview (fid, fmodelid, fdimensionid, fsource) values (111,1,11,'1'),(211,2,21,'1')",
                "insert into t_eb_structofchangetype (fid, fnumber, fmodelid, fviewid) values (1111,'EndingBalance',1,111),(2111,'EndingBalance',2,211)",
                "insert into t_eb_structofaccount (fid, fnumber, fmodelid, fctview, fctmemberid) values (5,'A',1,null,null),(6,'B',2,null,null)");
        assertTrue(upgrade(UpdateAccountAddFormulaImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Account 5 of model 1 takes view 111 and its EndingBalance member 1111; account 6 of
        // model 2 stays null.
        assertEquals("[{fid=5, fctview=111, fctmemberid=1111}, {fid=6, fctview=null, fctmemberid=null}]",
                rows("select fid,fctview,fctmemberid from t_eb_structofaccount order by fid").toString());
    }
}
