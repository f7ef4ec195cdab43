/*
 * Covers model-level upgrade jobs that copy data from bcm tables into eb tables or normalise eb
 * data. Each test resets the database, seeds rows with sql and runs a job through ok with the
 * phase its work is in. That phase is "after" for the permission-control job and "before" for the
 * rest. Seeded ids carry over to the eb side, so assertions look rows up by the same fid.
 */
package kd.epm.eb.service.modelUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ModelUpgradeJobsTest {

    /**
     * Runs the job and returns the success flag of the named phase of its result.
     */
    private static boolean ok(Class<?> job, String phase) throws Exception {
        return upgrade(job).getJSONObject(phase).getBooleanValue("success");
    }

    @Test
    void permControlDimsAndTheirQuotesAreSynchronised() throws Exception {
        freshDatabase();
        // Model 1 has show number M1 and two dimensions, Entity and Year.
        sql("insert into t_eb_model(fid,freporttype,fshownumber) values(1,'7','M1')",
                "insert into t_eb_dimension(fid,fnumber,fmodelid) values(2,'Entity',1),(3,'Year',1)");
        assertTrue(ok(BgmPermControlDimUpServiceImpl.class, "after"));
        // Entity is recorded as the permission control dimension. One member quote tied to model
        // M1 and quote number eb_permcontroldim-1 is also added.
        assertEquals("Entity", value("select fpermcontroldim from t_eb_permcontroldim where fmodelid=1"));
        assertEquals(1L, value("select count(*) from t_eb_member_quote where fmodelnumber='M1' and fquotenumber='eb_permcontroldim-1'"));
    }

    @Test
    void bgmdModelDimensionsAndMembersMoveFromBcm() throws Exception {
        freshDatabase();
        // A bcm model of type '7' carries one Entity dimension whose member table is the bcm
        // entity table. It also has one member, E1, with a localized name.
        sql("insert into t_bcm_model(fid,freporttype,fnumber,fshownumber) values(1,'7','M1','S1')",
                "insert into t_bcm_model_l(fpkid,fid,flocaleid,fname) values('a',1,'zh_CN','模型')",
                "insert into t_bcm_dimension(fid,fmodelid,fnumber,fissysdimension,fmembertable) values(2,1,'Entity','1','t_bcm_structofent')",
                "insert into t_bcm_dimension_l(fpkid,fid,flocaleid,fname) values('b',2,'zh_CN','组织')",
                "insert into t_bcm_structofent(fid,fnumber,fdimensionid,fmodelid,fisexchangerate) values(3,'E1',2,1,'0')",
                "insert into t_bcm_structofent_l(fpkid,fid,flocaleid,fname) values('c',3,'zh_CN','总部')");
        assertTrue(ok(BgmdDataUpgradeServiceImpl.class, "before"));
        // The show number is prefixed with eb_, so S1 becomes eb_S1.
        assertEquals("eb_S1", value("select fshownumber from t_eb_model where fid=1"));
        // The dimension keeps fid 2, but its member table is renamed to the eb table.
        assertEquals("t_eb_structofent", value("select fmembertable from t_eb_dimension where fid=2"));
        // Member E1 is found in the eb entity table with offset-entry flag '0', and its single
        // name row keeps fid 3.
        assertEquals("0", value("select fisoffsetentry from t_eb_structofent where fnumber='E1'"));
        assertEquals(1L, value("select count(*) from t_eb_structofent_l where fid=3"));
    }

    @Test
    void bgmdMembersOfTwoModelsWithTheSameNumberAllMove() throws Exception {
        freshDatabase();
        // Models 1 and 5 both have a member numbered E2, with fids 4 and 8.
        sql("insert into t_bcm_model(fid,freporttype,fnumber,fshownumber) values(1,'7','M1','S1'),(5,'7','M5','S5')",
                "insert into t_bcm_model_l(fpkid,fid,flocaleid,fname) values('a',1,'zh_CN','一'),('e',5,'zh_CN','五')",
                "insert into t_bcm_dimension(fid,fmodelid,fnumber,fissysdimension,fmembertable) values(2,1,'Entity','1','t_bcm_structofent'),"
                        + "(6,5,'Entity','1','t_bcm_structofent')",
                "insert into t_bcm_dimension_l(fpkid,fid,flocaleid,fname) values('b',2,'zh_CN','组织'),('f',6,'zh_CN','组织')",
                "insert into t_bcm_structofent(fid,fnumber,fdimensionid,fmodelid,fisexchangerate) values(3,'E1',2,1,'0'),(4,'E2',2,1,'0'),"
                        + "(7,'E3',6,5,'0'),(8,'E2',6,5,'0')");
        assertTrue(ok(BgmdDataUpgradeServiceImpl.class, "before"));
        // All four members move with their fids, so the shared number E2 does not drop either
        // model's copy.
        assertEquals("[{fid=3}, {fid=4}, {fid=7}, {fid=8}]", rows("select fid from t_eb_structofent order by fid").toString());
    }

    @Test
    void metricDecimalsFollowTheDataType() throws Exception {
        freshDatabase();
        // Both metrics start with 9 decimals. Data type '1' expects 2 and data type '5' expects 0.
        sql("insert into t_eb_structofmetric(fid,fdatatype,fdecimalnum) values(1,'1',9),(2,'5',9)");
        assertTrue(ok(BgmdMetricUpdateServiceImpl.class, "before"));
        assertEquals(2, value("select fdecimalnum from t_eb_structofmetric where fid=1"));
        assertEquals(0, value("select fdecimalnum from t_eb_structofmetric where fid=2"));
    }

    @Test
    void bcmTemplatesAreCopiedAndReserialised() throws Exception {
        freshDatabase();
        // Builds a small binary stream containing the bcm SpreadManager class name and
        // Base64-encodes it for use as the template's ma field.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xACED0005);
        out.writeShort(0x7372);
        out.writeUTF("kd.fi.bcm.spread.domain.view.SpreadManager");
        out.writeLong(1L);
        out.writeInt(0x02000078);
        out.writeByte(0x70);
        String ma = Base64.getEncoder().encodeToString(bytes.toByteArray());
        // Model 1 has type '4', one business rule catalog 7, and template 5 whose fdata JSON
        // carries the encoded stream under ma.
        sql("insert into t_bcm_model(fid,freporttype) values(1,'4')",
                "insert into t_bcm_bizrulecatalog(fid,fnumber,fmodelid) values(7,'C',1)",
                "insert into t_bcm_template(fid,fmodelid,fdata,frptdata) values(5,1,'{\"ma\":\"" + ma + "\"}','{}')");
        assertTrue(ok(EbBcmDataUpdateServiceImpl.class, "before"));
        // The catalog is copied with its fid.
        assertEquals(1L, value("select count(*) from t_eb_bizrulecatalog where fid=7"));
        // The copied template's ma value is decoded with ISO-8859-1, which maps each byte to one
        // char, so the renamed class name can be found as text. The check only looks for the eb
        // SpreadManager name.
        String data = JSONObject.parseObject((String) value("select fdata from t_eb_ebtemplate where fid=5")).getString("ma");
        assertTrue(new String(Base64.getDecoder().decode(data), StandardCharsets.ISO_8859_1).contains("kd.epm.eb.ebSpread.domain.view.SpreadManager"));
    }

    @Test
    void customPropertiesMoveFromBcm() throws Exception {
        freshDatabase();
        // Property P1 of dimension 3 stores its value in member column dpropertyid1, and member 5
        // holds value 4 in fdpropertyid1.
        sql("insert into t_bcm_model(fid,freporttype) values(1,'4')",
                "insert into t_bcm_dproperty(fid,fnumber,fname,fmodelid,fdimensionid,fpropertyn) values(2,'P1','属性',1,3,'dpropertyid1')",
                "insert into t_bcm_dpropertyvalue(fid,fnumber,fname,fmodelid,fpropertyid,fkseq) values(4,'V1','值',1,2,1)",
                "insert into t_bcm_dimension(fid,fmembertable) values(3,'t_bcm_structofdefined')",
                "insert into t_bcm_structofdefined(fid,fdimensionid,fdpropertyid1) values(5,3,4)");
        assertTrue(ok(EbCustomPropertyUpgradeServiceImpl.class, "before"));
        // The property gets sequence 1 and a localized name row, and the value keeps its link to
        // property 2. Member 5 gets a property value row pointing at value 4.
        assertEquals(1, value("select fdseq from t_eb_customproperty where fid=2"));
        assertEquals("属性", value("select fname from t_eb_customproperty_l where fid=2"));
        assertEquals(2L, value("select fpropertyid from t_eb_custompropertyvalue where fid=4"));
        assertEquals(4L, value("select fpropertyvalueid from t_eb_memberpropertyvalue where fid=5"));
    }

    @Test
    void ebModelIsRebuiltFromBcm() throws Exception {
        freshDatabase();
        // An eb model row numbered old already exists for id 1, and bcm model 1, numbered M1,
        // should replace it. Entity E1 has part 9, whose offset-entry flag is '1'.
        sql("insert into t_eb_model(fid,fnumber) values(1,'old')",
                "insert into t_bcm_model(fid,freporttype,fnumber) values(1,'4','M1')",
                "insert into t_bcm_dimension(fid,fmodelid,fnumber,fmembermodel,fmembertable) values(2,1,'Entity','bcm_entitymembertree','t_bcm_structofent')",
                "insert into t_bcm_structofent(fid,fnumber,fdimensionid,fmodelid,fstoragetype,fentitypart) values(3,'E1',2,1,'1',9)",
                "insert into t_bcm_structofentpart(fid,fisoffsetentry,fmergernode) values(9,'1','0')",
                "insert into t_bcm_structofent_l(fpkid,fid,flocaleid,fname) values('x',3,'zh_CN','总部')",
                "insert into t_bcm_modelperm(fid,fmodelid) values(8,1)");
        assertTrue(ok(EbModelUpgradeServiceImpl.class, "before"));
        // The model number comes from bcm, so old is gone.
        assertEquals("M1", value("select fnumber from t_eb_model"));
        // The member model name changes from the bcm prefix to epm, and the member table changes
        // to the eb entity table.
        assertEquals("epm_entitymembertree", value("select fmembermodel from t_eb_dimension where fid=2"));
        assertEquals("t_eb_structofent", value("select fmembertable from t_eb_dimension where fid=2"));
        // Offset-entry flag '1' is taken from entity part 9.
        assertEquals("1", value("select fisoffsetentry from t_eb_structofent where fid=3"));
        assertEquals(1L, value("select count(*) from t_eb_structofent_l where fid=3"));
        // Model permission row 8 is copied, so model 1 has one eb permission row.
        assertEquals(1L, value("select count(*) from t_eb_modelperm where fmodelid=1"));
    }
}
