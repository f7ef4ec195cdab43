/*
 * Runs more model upgrade jobs through the before helper on a reset database. The tests check the
 * logs on empty data and the rows left after seeded runs.
 */
package kd.epm.eb.service.modelUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.before;
import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


import kd.epm.eb.service.memberQuote.MemberTemplateQuoteUpdateServiceImpl;

class ModelUpgradeTest {

    @Test
    void emptyJobsAnswerSuccess() throws Exception {
        freshDatabase();
        // On an empty database these jobs only have to run their before phase without an
        // exception; their results are not checked.
        for (Class<?> job : new Class<?>[] {BgmdBudgetPeriodDataUpgradeServiceImpl.class, BgmdDataPermUpgradeServiceImpl.class,
                BgmdModelPermUpgradeServiceImpl.class, MemberTemplateQuoteUpdateServiceImpl.class}) {
            before(job);
        }
    }

    @Test
    void repeatMemberSuffixesDoubledNumbersWithinAModel() throws Exception {
        freshDatabase();
        // Model 1 has V twice and W once, and model 2 has its own V.
        sql("insert into t_eb_structofversion (fid, fnumber, fmodelid) values (1,'V',1),(2,'V',1),(3,'V',2),(4,'W',1)");
        before(BgmdRepeatMemberUpgradeServiceImpl.class);
        // Both V rows of model 1 get the suffixes _1 and _2, and W is untouched.
        assertEquals("[{fnumber=V}, {fnumber=V_1}, {fnumber=V_2}, {fnumber=W}]", rows("select fnumber from t_eb_structofversion order by fnumber").toString());
        // Fid 3 in model 2 keeps plain V, so duplicates are counted per model.
        assertEquals("V", value("select fnumber from t_eb_structofversion where fid=3"));
    }

    @Test
    void tempCatalogCopiesNewBcmCatalogs() throws Exception {
        freshDatabase();
        // Without a bcm model, the job only logs no model.
        assertEquals("no model", before(BgmdTempCataLogUpServiceImpl.class).getString("log"));
        // Catalog 11 already exists in eb under number C2old, and only catalog 10 has a name row.
        sql("insert into t_bcm_model (fid, freporttype) values (1,'7')",
                "insert into t_bcm_templatecatalog(fid,fmodelid,fnumber,flevel) values (10,1,'C1',1),(11,1,'C2',1)",
                "insert into t_bcm_templatecatalog_l (fpkid, fid, flocaleid, fname, ffullname) values ('a',10,'zh_CN','目录1','全称1')",
                "insert into t_eb_templatecatalog(fid,fnumber) values (11,'C2old')");
        before(BgmdTempCataLogUpServiceImpl.class);
        // Catalog 10 is copied with its fields, while the existing catalog 11 is left as it was.
        assertEquals("[{fid=10, fmodelid=1, fnumber=C1, flevel=1}, {fid=11, fmodelid=null, fnumber=C2old, flevel=null}]",
                rows("select fid,fmodelid,fnumber,flevel from t_eb_templatecatalog order by fid").toString());
        // The single name row is copied with its key and both names.
        assertEquals("[{fpkid=a, fid=10, flocaleid=zh_CN, fname=目录1, ffullname=全称1}]", rows("select * from t_eb_templatecatalog_l").toString());
    }

    @Test
    void shareMembersAreCopiedFromBcm() throws Exception {
        freshDatabase();
        // With no data, the log reads model is empty.
        assertEquals("model is empty", before(EbShareMemberUpdateImpl.class).getString("log"));
        // Member 10 has storage type '3' and copy source 99, and member 11 has type '1'. eb
        // already holds share member 50 for model 1.
        sql("insert into t_bcm_model (fid, freporttype) values (1,'4')",
                "insert into t_bcm_structofent(fid,fnumber,fstoragetype,fmodelid,fissysmember,fcopyfrom) values (10,'S1','3',1,'0',99),(11,'N','1',1,'0',0)",
                "insert into t_bcm_structofent_l(fid,flocaleid,fname) values (10,'zh_CN','共享1'),(11,'zh_CN','普通')",
                "insert into t_eb_dimsharemember(fid,fmodelid) values (50,1)");
        before(EbShareMemberUpdateImpl.class);
        // Only S1 ends up in the share member table, with source 0, member id 99 and its name. The
        // old row 50 is gone, and the ordinary member N is not copied.
        assertEquals("[{fid=10, fnumber=S1, fmembersource=0, fmemberid=99, fname=共享1}]",
                rows("select fid,fnumber,fmembersource,fmemberid,fname from t_eb_dimsharemember").toString());
    }
}
