/*
 * Seeds a model with four dimensions and a dataset holding Entity, Metric and Version. It adds one
 * old dimension combination, plus a judge condition and an analysis template that refer to it. The
 * report variable upgrade must turn the combination into a combination entity with its own member
 * entries and name. It must also tell the judge condition which dimensions are parameters and
 * write member quotes for each reference. A second run after another combination is inserted must
 * convert nothing.
 */
package kd.epm.eb.service.rptvar;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.UpgradeTestSupport;

class ReportVarUpgradeServiceImplTest {

    @Test
    void movesDimGroupsToTheEntityAndRecordsQuotesOnce() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // fdseq sets the entry order, so Version (5) comes before Metric (10) although Metric has
        // the lower id.
        sql("insert into t_eb_dimension(fid, fnumber, fmodelid, fshortnumber, fdseq) values (11,'Account',1,'A',1),"
                        + " (12,'Entity',1,'E',2), (14,'Version',1,'V',5), (13,'Metric',1,'M',10)",
                "insert into t_eb_dataset(fid, fmodel) values (100,1)",
                "insert into t_eb_datasetdim(fid, fdatasetdim) values (100,12), (100,13), (100,14)",
                "insert into t_eb_structofaccount(fid, fnumber, fmodelid, fdimensionid) values (1001,'A1',1,11)",
                "insert into t_eb_structofent(fid, fnumber, fmodelid, fdimensionid) values (1002,'Entity',1,12)",
                "insert into t_eb_structofmetric(fid, fnumber, fmodelid, fdimensionid) values (1003,'M1',1,13)",
                "insert into t_eb_structofversion(fid, fnumber, fmodelid, fdimensionid) values (1004,'V1',1,14)",
                "insert into t_eb_dimcombination(fid, fnumber, fname, fmodelid, fbizscopeid, fbizmodelid, famountunit,"
                        + " fcombinationjson, fmetrictype, fcreaterid, fappobject, fdescription) values (500,'DG1','组合1',1,100,200,'2',"
                        + " '{\"Account\":\"A1\",\"Entity\":\"!\",\"Version\":\"V1\",\"Metric\":\"M1\"}','2',7,'1','d')",
                "insert into t_eb_businessmodel(fid, fmodelid) values (200,1)",
                "insert into t_eb_viewentry(fid, fdimensionid) values (200,12)",
                "insert into t_eb_judgecondition(fid, fmodelid, fbizmodelid) values (600,1,200)",
                "insert into t_eb_judgeconditionentry(fid, fsourceid, fcompareid) values (600,500,500)",
                "insert into t_eb_analyserpttemplate(fid, fmodelid) values (700,1)",
                "insert into t_eb_analysevarsel(frpttempid, fvarid, fvartype) values (700,500,'1'), (700,600,'2')");
        assertTrue(upgrade(ReportVarUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Account A1 and Metric M1 resolve to structure ids 1001 and 1003. Entity, given as ! in
        // the JSON, is recorded as the referenced parameter dimension. Amount unit 2 is expected
        // as 3, app object 1 as suit object 1, and the modifier is 0 rather than creator 7.
        assertEquals("[{fnumber=DG1, fdatasetid=100, fsuitobject=1, faccountid=1001, fmetricid=1003, funit=3, fmodifierid=0,"
                + " frefparamdimnums=Entity, fmetricdatatype=2}]", rows("select fnumber, fdatasetid, fsuitobject, faccountid,"
                + " fmetricid, funit, fmodifierid, frefparamdimnums, fmetricdatatype from t_eb_dimcombinationentity").toString());
        // Entries cover only the dataset dimensions other than Account and Metric, numbered from 1
        // in fdseq order. Entity is a parameter (type 2) with no member. Version has type 1 and
        // points at V1's id 1004.
        assertEquals("[{fseq=1, fdimensionid=12, fdimmembertype=2, fmemberclasstype=epm_entitymembertree, fmemberid=0},"
                + " {fseq=2, fdimensionid=14, fdimmembertype=1, fmemberclasstype=epm_versionmembertree, fmemberid=1004}]",
                rows("select fseq, fdimensionid, fdimmembertype, fmemberclasstype, fmemberid from t_eb_dimcomb_mementry"
                        + " where fid = 500 order by fseq").toString());
        // The combination's zh_CN name is copied into the new entity's name table.
        assertEquals("[{flocaleid=zh_CN, fname=组合1}]", rows("select flocaleid, fname from t_eb_dimcombinationentity_l").toString());
        // Judge condition 600 refers to combination 500 and so inherits Entity as its parameter
        // dimension. Its function dimensions stay empty.
        assertEquals("[{frefparamdimnums=Entity, freffunctiondimnums=}]",
                rows("select frefparamdimnums, freffunctiondimnums from t_eb_judgecondition").toString());
        // Type 30 links the combination to each member it fixes, which are A1, M1 and V1 but not
        // Entity. Type 31 links condition 600 to combination 500. Type 32 links template 700 to
        // both selected variables. Each pair appears once.
        assertEquals("[{fresource=30, fresourceid=500, fmemberid=1001}, {fresource=30, fresourceid=500, fmemberid=1003},"
                + " {fresource=30, fresourceid=500, fmemberid=1004}, {fresource=31, fresourceid=600, fmemberid=500},"
                + " {fresource=32, fresourceid=700, fmemberid=500}, {fresource=32, fresourceid=700, fmemberid=600}]",
                rows("select fresource, fresourceid, fmemberid from t_eb_member_quote order by fresource, fmemberid").toString());
        // 已升级：不再执行
        sql("insert into t_eb_dimcombination(fid, fmodelid, fbizscopeid, famountunit, fcombinationjson) values (501,1,100,'1','{}')");
        // The second run still reports success but skips combination 501.
        assertTrue(upgrade(ReportVarUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The entity count stays at 1, which proves nothing was converted on the second run.
        assertEquals(1L, ((Number) value("select count(*) from t_eb_dimcombinationentity")).longValue());
    }
}
