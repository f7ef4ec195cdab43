/*
 * Checks three dimension upgrade jobs run through the before helper on a reset database. Rows are
 * compared in their toString form, so column order and nulls are asserted exactly.
 */
package kd.epm.eb.service.dimension;

import static kd.epm.eb.service.UpgradeTestSupport.before;
import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


class DimensionUpgradeTest {

    @Test
    void dataTypeAddsRollBudgetWhereMissing() throws Exception {
        freshDatabase();
        // Dimension 100 has only a DataType row (10), while dimension 200 already has a RollBudget
        // row (21). Only one new RollBudget is therefore expected.
        sql("insert into t_eb_model (fid, freporttype) values (1,'7')",
                "insert into t_eb_structofdatetype(fid,fcreatorid,fcreatetime,fdimensionid,fmodelid,fnumber) values"
                        + " (10,7,'2020-01-02 03:04:05',100,1,'DataType'),(20,7,null,200,1,'DataType'),(21,7,null,200,1,'RollBudget')");
        before(DataTypeUpgradeServiceImpl.class);
        // Ordering by fid puts the existing row 21, with parent null, before the new one, whose
        // parent is DataType row 10 of dimension 100.
        assertEquals("[{fparentid=null, fdimensionid=200}, {fparentid=10, fdimensionid=100}]",
                rows("select fparentid,fdimensionid from t_eb_structofdatetype where fnumber='RollBudget' order by fid").toString());
        // The new member copies model, creator and create time from row 10. It is its own master,
        // since fid equals fmasterid and shows as true. It gets long number DataType!RollBudget
        // and a localized name row.
        assertEquals("[{fid=true, fmodelid=1, fcreatorid=7, fcreatetime=2020-01-02 03:04:05.0, flongnumber=DataType!RollBudget, fname=滚动预算}]",
                rows("select t.fid=t.fmasterid fid,fmodelid,fcreatorid,fcreatetime,flongnumber,l.fname from t_eb_structofdatetype t"
                        + " join t_eb_structofdatetype_l l on l.fid=t.fid where t.fparentid=10").toString());
    }

    @Test
    void ebEntityCurrencyMapsBaseCurrencyToModelCurrency() throws Exception {
        freshDatabase();
        // With no data at all, the job logs the missing model or currency text verbatim, including
        // its doubled spaces.
        assertEquals("not  find  bcmModel or dbCurrency 。", before(EbEntityCurrencyUpgradeServiceImpl.class).getString("log"));
        sql("insert into t_bd_currency (fid, fnumber) values (1,'CNY')", "insert into t_bcm_model (fid, freporttype) values (5,'4')",
                "insert into t_eb_structofcurrency (fid, fnumber, fmodelid) values (51,'CNY',5)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fcurrencyid) values (61,'E1',5,1),(62,'E2',5,999)");
        // Entity 61 points at base currency 1 ('CNY'), so it is remapped to model 5's currency
        // member 51. Entity 62 points at 999, which has no base currency row, so it keeps its
        // value.
        before(EbEntityCurrencyUpgradeServiceImpl.class);
        assertEquals("[{fid=61, fcurrencyid=51}, {fid=62, fcurrencyid=999}]", rows("select fid,fcurrencyid from t_eb_structofent order by fid").toString());
    }

    @Test
    void entityCurrencySetsCnyOnModelsThatHaveIt() throws Exception {
        freshDatabase();
        sql("insert into t_eb_model (fid, freporttype) values (1,'7'),(2,'7')", "insert into t_eb_structofcurrency (fid, fnumber, fmodelid) values (11,'CNY',1)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fcurrencyid) values (1,'Entity',1,0),(2,'E1',1,0),(3,'E1',2,0)");
        before(EntityCurrencyUpgradeServiceImpl.class);
        assertEquals("[{fid=1, fcurrencyid=0}, {fid=2, fcurrencyid=11}, {fid=3, fcurrencyid=0}]",
                rows("select fid,fcurrencyid from t_eb_structofent order by fid").toString());
    }
}
