/*
 * Runs cube micro-services end to end by posting positional JSON argument arrays to
 * /service/{name}/{method} over a fresh database holding CubeFixture's EB model. Each test then
 * checks the answer, or the rows the service left in the OLAP and model tables. savedA1 gives the
 * tests that read data one stored cell to start from. A service failure reaches the test as an
 * AssertionError thrown by post, which assertThrows checks. The tests cover querying, additive
 * writes and reads, cube building, member deletion, metadata and connection info, template import,
 * member creation and moving a model to a data source.
 */
package kd.epm.eb.service.olap;

import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.metadata.KDCell;

/** The cube micro-services through POST /service/{name}/{method}, on the EB model of CubeFixture. */
class OlapServiceJobsTest {

    /**
     * Resets the database, loads the EB model and stores the one cell Account A1, Entity E1 = 10
     * through the shrek save api.
     */
    private static void savedA1() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity'],"
                + "'shrekSaveData':[['A1','E1',10]]}");
    }

    /**
     * Puts "/service/" before "Service/method" and returns the value of the answer.
     */
    private static Object service(String path, String args) throws Exception {
        return postValue("/service/" + path, args);
    }

    @Test
    void olapServiceQueriesTheModelCube() throws Exception {
        savedA1();
        // Only A1 holds data; the answer has one row, for the parent Account, which shows A1's 10.
        JSONObject answer = post("/service/OlapService/query", "[1, 0, 31, {'dimensions':['Account'],"
                + "'filter':[{'name':'Account','values':['Account','A2']}],'measures':['FMONEY']}]");
        assertEquals("M1", answer.getString("cube"));
        assertEquals("[[\"Account\",10]]", answer.getJSONArray("rows").toJSONString());
    }

    @Test
    void olapServiceWritesCellSetsAndRequestsAndReadsThem() throws Exception {
        savedA1();
        // Stores a second cell, A2/E1 = 7, through the save service.
        post("/service/OlapService/save", "[1, {}, {'dimensions':['Account','Entity'],'measures':['FMONEY'],"
                + "'rows':[['A2','E1',7]]}, 1, 0, 31]");
        // With SAVE_BY_ADD true, 5 is added to A1/E1's stored 10, giving 15.
        postValue("/service/OlapService/execute", "[{'cubeId':1,'datasetId':31,'dimensions':['Account','Entity'],"
                + "'cells':[{'members':['A1','E1'],'value':5}],'properties':{'SAVE_BY_ADD':true}}]");
        // a request a caller sends as JSON keeps its properties
        KDOlapRequest request = new KDOlapRequest(1L, null, 31L).setDimensions("Account", "Entity")
                .addCells(Collections.singletonList(KDCell.of(new String[]{"A1", "E1"}, 5)));
        request.getProperties().setPropertyValue(OlapServiceCaller.SAVE_BY_ADD, KDValue.valueOf(true));
        // Sent as fastjson text; because SAVE_BY_ADD comes through under "properties", 5 is added
        // again and A1/E1 goes from 15 to 20.
        postValue("/service/OlapService/execute", "[" + JSON.toJSONString(request) + "]");
        Object cells = postValue("/service/OlapService/queryByRead", "[{'cubeId':1,'datasetId':31,'dimensions':['Account','Entity']}]");
        // A1/E1 is 10 + 5 + 5 = 20 after the two additive executes; A2/E1 keeps the 7 saved above.
        assertEquals("[{\"members\":[\"A1\",\"E1\"],\"value\":20},{\"members\":[\"A2\",\"E1\"],\"value\":7}]",
                cells.toString());
    }

    @Test
    void checkCubeBuildsTheCubeFromTheMemberTables() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        // Builds model 1's cube; the query keeps only members with a parent, so the dimension
        // roots are not listed.
        post("/service/OlapCheckService/checkCube", "[1]");
        assertEquals("[{fdimension=Account, fnumber=A1, fparent=Account}, {fdimension=Account, fnumber=A2, fparent=Account},"
                + " {fdimension=Entity, fnumber=E1, fparent=Entity}]", rows("select fdimension, fnumber, fparent from t_olap_member"
                + " where fcube='M1' and fparent is not null order by fdimension, fnumber").toString());
        // Model id 0 does not exist in the fixture, so the service fails and post throws.
        assertThrows(AssertionError.class, () -> post("/service/OlapCheckService/checkCube", "[0]"));
    }

    @Test
    void memberWithDataIsRefusedAndOneWithoutIsDeleted() throws Exception {
        savedA1();
        // Member 102 is A1, which holds data, so the check refuses the deletion and names A1 in
        // its message.
        AssertionError refused = assertThrows(AssertionError.class,
                () -> post("/service/OlapMemberService/checkDeleteMember", "[1, 11, 0, [102]]"));
        assertTrue(refused.getMessage().contains("A1"), refused.getMessage());
        // Member 103 holds no data and is deleted, leaving only A1 and the root Account.
        post("/service/OlapMemberService/deleteMember", "[1, 11, 0, [103]]");
        assertEquals("[{fnumber=A1}, {fnumber=Account}]",
                rows("select fnumber from t_olap_member where fcube='M1' and fdimension='Account' order by fnumber").toString());
    }

    @Test
    void mpOlapServiceAnswersDimensionAndMemberMetas() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        // Points the model at data source 5, whose host, port, user and password the
        // connection-info service reads.
        sql("insert into t_epm_datasource (fid, fnumber, fip, fport, fusername, fpassword) values (5,'DS','localhost','8080','olap','pw')",
                "update t_eb_model set fdatasource = 5");
        JSONObject dims = post("/service/MPOlapService/loadModuleAllDimensionMetas", "[1, 31]");
        assertEquals("[Account, Entity]", new java.util.TreeSet<>(dims.keySet()).toString());
        // Each meta comes as a positional array under "v", so the whole JSON text is compared.
        assertEquals("{\"v\":[11,\"Account\",null,\"epm_accountmembertree\",null,{},[]]}", dims.getString("Account"));
        JSONObject members = post("/service/MPOlapService/loadDimensionMembers", "[1, 'epm_accountmembertree', 11, 0]");
        assertEquals("{\"v\":[102,\"A1\",null,101,\"Account!A1\",1,2,true,null,null]}",
                members.getString("Account!A1"));
        JSONObject connection = post("/service/MPOlapService/getOlapConnectionInformation", "[31]");
        // The username and the connect string come AES-encrypted and are decrypted with the
        // platform encrypter before they are compared.
        assertEquals("olap", kd.bos.encrypt.EncrypterFactory.getAesEncrypter().decrypt(connection.getString("username")));
        assertTrue(kd.bos.encrypt.EncrypterFactory.getAesEncrypter().decrypt(connection.getString("connectSerial"))
                .contains("Data Source=http://localhost:8080/bos-olap-webserver/services/httpolap;Initial Catalog=M1"));
    }

    @Test
    void templateImportSavesItsRowsToTheCube() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        post("/service/TemplateExportAndImportService/saveOlapData", "[[{'Account':'A2','Entity':'E1','FMONEY':'7.5'}], 1, 'M1']");
        // The string '7.5' is stored as a decimal with ten fraction digits.
        assertEquals(new java.math.BigDecimal("7.5000000000"), value("select fvalue from t_olap_cell where fcube='M1'"));
    }

    @Test
    void addMemberCreatesParentAndMemberInTheTableAndTheCube() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        // Adds a user-defined dimension D1 (id 13), links it to dataset 31 and gives it the root
        // structure row 301.
        sql("insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq) values"
                        + " (13,'D1',1,'D1','0','epm_userdefinedmembertree',3)",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (31,3,3,13)",
                "insert into t_eb_structofdefined (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf)"
                        + " values (301,'D1',1,13,0,'D1',1,'0')");
        String args = "[{'number':'P1','name':'P1','parentNumber':'G1','parentName':'G1','modelNumber':'M1','dimensionNumber':'D1'}]";
        // G1 does not exist yet, so it is created under D1 at level 2 as a non-leaf, with P1
        // beneath it at level 3 as a leaf.
        assertEquals("success", service("IAddMemberService/createMember", args));
        assertEquals("[{fnumber=G1, flongnumber=D1!G1, flevel=2, fisleaf=0}, {fnumber=P1, flongnumber=D1!G1!P1, flevel=3, fisleaf=1}]",
                rows("select fnumber, flongnumber, flevel, fisleaf from t_eb_structofdefined where fid <> 301 order by fnumber").toString());
        assertEquals("G1", value("select fparent from t_olap_member where fcube='M1' and fnumber='P1'"));
        // Creating the same number again answers "exist"; a member without a name answers "need
        // name".
        assertEquals("exist", service("IAddMemberService/createMember", args));
        assertEquals("need name", service("IAddMemberService/createMember", "[{'number':'P2'}]"));
    }

    @Test
    void olap2ShrekMovesTheModelToTheDataSourceAndBuildsItsCube() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        sql("insert into t_epm_datasource (fid, fnumber, fip, fport) values (5,'DS','localhost','8080')");
        // Moves model 1 to data source 5; the cube's dimensions are then checked in fseq order.
        post("/service/Olap2ShrekService/updateData", "[1, null, 5]");
        assertEquals(5L, value("select fdatasource from t_eb_model where fid = 1"));
        assertEquals("[{fnumber=Account}, {fnumber=Entity}]", rows("select fnumber from t_olap_dimension where fcube='M1' order by fseq").toString());
        // a model that is not EB: its dataset has no table of other data
        sql("insert into t_eb_model (fid, freporttype, fnumber, fshownumber, fname) values (2,'7','M2','M2','M2')",
                "insert into t_eb_dataset (fid, fmodel, fnumber, fname) values (32,2,'DS2','DS2')");
        // Model 2 is also moved to data source 5 without error.
        post("/service/Olap2ShrekService/updateData", "[2, null, 5]");
        assertEquals(5L, value("select fdatasource from t_eb_model where fid = 2"));
    }
}
