/*
 * Exercises the member jobs addnew, update, move, query, delete and updateName, and the property
 * value routes, through their openapi, webapi and service routes, on a data-center model M1 seeded
 * before each test. After each call the tests read back the structure tables, their localized
 * names and the olap member table to check that the member tree and the cube of its dataset change
 * together. Several tests first add rows with sql for entities, intercompany members, quotes,
 * views or a second model. The answers are then checked for which members land under success and
 * which under errors in the answer's data.
 */
package kd.epm.eb.service.openapi;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.send;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The member jobs through their routes, on a data-center model M1 (dataset DS1) with an account dimension. */
class MemberApiJobsTest {

    /**
     * JSON fragment naming model M1 and dimension Account, spliced into most request bodies.
     */
    private static final String ACCOUNT = "\"modelNumber\":\"M1\",\"dimNumber\":\"Account\"";

    @BeforeEach
    void model() throws Exception {
        freshDatabase();
        sql("insert into t_eb_model(fid,fnumber,fshownumber,freporttype) values(1,'M1','M1','7')",
                "insert into t_eb_modelperm(fid,fmodelid) values(5,1)",
                "insert into t_eb_modelpermentry(fentryid,fid,fetype,fusers) values(6,5,'bos_user','1')",
                "insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(2,'Account',1,'AC','1','epm_accountmembertree',1)",
                "insert into t_eb_dimension_l(fpkid,fid,flocaleid,fname) values('p2',2,'zh_CN','科目')",
                "insert into t_eb_dataset(fid,fmodel,fnumber,fname) values(10,1,'DS1','DS1')",
                "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(10,11,1,2)",
                "insert into t_eb_structofaccount(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq,fdataset,fmembersource)"
                        + " values(100,'Account','科目',1,2,0,'Account',1,'1',1,0,'1')");
    }

    /**
     * Adds A1 without a parent and A2 with parent Account; both land under the root, so the answer
     * lists both as success.
     */
    private static JSONObject addTwo() throws Exception {
        return post("/openapi/bgmd/member/addnew", "{" + ACCOUNT + ",\"members\":[{\"number\":\"A1\",\"name\":\"收入\"},"
                + "{\"number\":\"A2\",\"name\":\"成本\",\"parent\":\"Account\"}]}");
    }

    @Test
    void addNewPutsMembersUnderTheRootAndIntoTheCube() throws Exception {
        JSONObject answer = addTwo();
        assertTrue(answer.getBooleanValue("status"), answer.toString());
        assertEquals("[\"A1\",\"A2\"]", answer.getJSONObject("data").getJSONArray("success").toJSONString());
        // A1 gets root 100 as parent, long number Account!A1, level 2 and leaf flag 1, and its
        // name goes into the localized table; the root then stops being a leaf.
        assertEquals("100|Account!A1|2|1", value("select concat(fparentid,'|',flongnumber,'|',flevel,'|',fisleaf) from t_eb_structofaccount where fnumber='A1'"));
        assertEquals("收入", value("select l.fname from t_eb_structofaccount_l l join t_eb_structofaccount a on a.fid=l.fid where a.fnumber='A1'"));
        assertEquals("0", value("select fisleaf from t_eb_structofaccount where fid=100"));
        // The cube is named after the dataset DS1, and A2 gets the root Account as parent there.
        assertEquals("Account", value("select fparent from t_olap_member where fcube='DS1' and fdimension='Account' and fnumber='A2'"));
        // a second data-center model whose dataset has the same number has a cube of its own, in its own database
        sql("insert into t_eb_model(fid,fnumber,fshownumber,freporttype) values(2,'M2','M2','7')",
                "insert into t_eb_modelperm(fid,fmodelid) values(7,2)",
                "insert into t_eb_modelpermentry(fentryid,fid,fetype,fusers) values(8,7,'bos_user','1')",
                "insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(20,'Account',2,'AC','1','epm_accountmembertree',1)",
                "insert into t_eb_dataset(fid,fmodel,fnumber,fname) values(21,2,'DS1','DS1')",
                "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(21,22,1,20)",
                "insert into t_eb_structofaccount(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq,fdataset,fmembersource)"
                        + " values(200,'Account','科目',2,20,0,'Account',1,'1',1,0,'1')");
        // B1 of model M2 goes into a cube also named DS1 but under database M2, so the rows tell
        // the two cubes apart by fdatabase.
        post("/openapi/bgmd/member/addnew", "{\"modelNumber\":\"M2\",\"dimNumber\":\"Account\",\"members\":[{\"number\":\"B1\",\"name\":\"x\"}]}");
        assertEquals("[{fdatabase=M1, fnumber=A1}, {fdatabase=M1, fnumber=A2}, {fdatabase=M2, fnumber=B1}]", rows("select fdatabase, fnumber from"
                + " t_olap_member where fcube='DS1' and fparent is not null order by fnumber").toString());
    }

    @Test
    void updateRenamesAMember() throws Exception {
        addTwo();
        // update writes the new name both to the localized table and to the name column of the
        // structure row.
        JSONObject answer = post("/openapi/bgmd/member/update", "{" + ACCOUNT + ",\"members\":[{\"number\":\"A1\",\"name\":\"营业收入\"}]}");
        assertEquals("[\"A1\"]", answer.getJSONObject("data").getJSONArray("success").toJSONString(), answer.toString());
        assertEquals("营业收入", value("select l.fname from t_eb_structofaccount_l l join t_eb_structofaccount a on a.fid=l.fid where a.fnumber='A1'"));
        assertEquals("营业收入", value("select fname from t_eb_structofaccount where fnumber='A1'"));
    }

    @Test
    void moveAndQueryGiveTheNewParentAndLongNumber() throws Exception {
        addTwo();
        // Moving A1 under A2 makes A2 a non-leaf and re-parents A1 in the cube as well.
        JSONObject moved = post("/openapi/bgmd/member/move", "{" + ACCOUNT + ",\"members\":[{\"number\":\"A1\",\"parent\":\"A2\"}]}");
        assertEquals("[\"A1\"]", moved.getJSONObject("data").getJSONArray("success").toJSONString(), moved.toString());
        assertEquals("0", value("select fisleaf from t_eb_structofaccount where fnumber='A2'"));
        assertEquals("A2", value("select fparent from t_olap_member where fcube='DS1' and fnumber='A1'"));

        // A1 is the second entry of the answer and shows the new parent, long number Account!A2!A1
        // and level 3.
        JSONObject answer = post("/openapi/bgmd/member/query", "{" + ACCOUNT + ",\"members\":[\"A1\",\"A2\"]}");
        JSONArray members = answer.getJSONArray("data");
        assertEquals(2, members.size(), answer.toString());
        JSONObject a1 = members.getJSONObject(1);
        assertEquals("A1", a1.getString("number"));
        assertEquals("A2", a1.getString("parent.number"));
        assertEquals("Account!A2!A1", a1.getString("longnumber"));
        assertEquals(3, a1.getIntValue("level"));
    }

    @Test
    void moveTakesOnlyTheMembersOwnSubtreeWhenItsNumberHoldsALikeWildcard() throws Exception {
        addTwo();
        // The number A_1 holds the LIKE wildcard _, which also matches AB1; moving A_1 must leave
        // the long number of AB1's child C1 as it was.
        post("/openapi/bgmd/member/addnew", "{" + ACCOUNT + ",\"members\":[{\"number\":\"A_1\",\"name\":\"x\"},"
                + "{\"number\":\"AB1\",\"name\":\"y\"}]}");
        post("/openapi/bgmd/member/addnew", "{" + ACCOUNT + ",\"members\":[{\"number\":\"C1\",\"name\":\"z\",\"parent\":\"AB1\"}]}");
        post("/openapi/bgmd/member/move", "{" + ACCOUNT + ",\"members\":[{\"number\":\"A_1\",\"parent\":\"A2\"}]}");
        assertEquals("Account!A2!A_1", value("select flongnumber from t_eb_structofaccount where fnumber='A_1'"));
        assertEquals("Account!AB1!C1", value("select flongnumber from t_eb_structofaccount where fnumber='C1'"));
    }

    @Test
    void deleteRemovesTheMemberAndRefusesAQuotedOne() throws Exception {
        addTwo();
        // A2's id is read back because addnew assigns it; the quote row then marks A2 as used by
        // resource 77.
        Object a2 = value("select fid from t_eb_structofaccount where fnumber='A2'");
        sql("insert into t_eb_member_quote(fid,fresource,fmodelid,fdimensionid,fmemberid,fmembertype,fresourceid) values(1,'32',1,2," + a2 + ",'1',77)");
        // Each member is decided on its own: A1 leaves the tree and the cube, while A2 is refused
        // under errors and stays in both.
        JSONObject answer = post("/openapi/bgmd/member/delete", "{" + ACCOUNT + ",\"members\":[\"A1\",\"A2\"]}");
        JSONObject data = answer.getJSONObject("data");
        assertEquals("[\"A1\"]", data.getJSONArray("success").toJSONString(), answer.toString());
        assertTrue(data.getJSONObject("errors").containsKey("A2"));
        assertNull(value("select fid from t_eb_structofaccount where fnumber='A1'"));
        assertNull(value("select fnumber from t_olap_member where fcube='DS1' and fnumber='A1'"));
        assertEquals("A2", value("select fnumber from t_olap_member where fcube='DS1' and fnumber='A2'"));
        // with the accounts in two datasets an account belongs to one: addnew asks for it, and only its dataset's cube has it
        sql("insert into t_eb_dataset(fid,fmodel,fnumber,fname) values(12,1,'DS2','DS2')",
                "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(12,13,1,2)");
        // Account now sits in DS1 and DS2, so addnew without datasetNumber refuses Z1 under errors
        // and writes no account row for it.
        JSONObject refused = post("/openapi/bgmd/member/addnew", "{" + ACCOUNT + ",\"members\":[{\"number\":\"Z1\",\"name\":\"x\"}]}");
        assertEquals("科目维度在多个数据集中，请给出科目所属的数据集 datasetNumber。",
                refused.getJSONObject("data").getJSONObject("errors").getString("Z1"), refused.toString());
        assertNull(value("select fid from t_eb_structofaccount where fnumber='Z1'"));
        // With datasetNumber DS2, Z2 belongs to the DS2 dataset, and only the DS2 cube gets it.
        post("/openapi/bgmd/member/addnew", "{" + ACCOUNT + ",\"members\":[{\"number\":\"Z2\",\"name\":\"y\",\"datasetNumber\":\"DS2\"}]}");
        post("/service/OlapCheckService/checkCube", "[1]"); // the cube check adds the missing members by dataset too
        assertEquals("[{fcube=DS1, fnumber=A2}, {fcube=DS2, fnumber=Z2}]",
                rows("select fcube, fnumber from t_olap_member where fparent is not null order by fcube, fnumber").toString());
        // Deleting Z2 also removes it from the DS2 cube.
        answer = post("/openapi/bgmd/member/delete", "{" + ACCOUNT + ",\"members\":[\"Z2\"]}");
        assertEquals("[\"Z2\"]", answer.getJSONObject("data").getJSONArray("success").toJSONString(), answer.toString());
        assertNull(value("select fnumber from t_olap_member where fnumber='Z2'"));
    }

    @Test
    void aCallWithoutModelNumberAnswersItsError() throws Exception {
        // Without modelNumber the whole call fails with status false and errorCode addnew-error,
        // instead of a per-member error.
        JSONObject answer = post("/openapi/bgmd/member/addnew", "{\"dimNumber\":\"Account\",\"members\":[{\"number\":\"A1\",\"name\":\"x\"}]}");
        assertFalse(answer.getBooleanValue("status"));
        assertEquals("addnew-error", answer.getString("errorCode"));
        assertEquals("参数modelNumber不能为空。", answer.getString("message"));
    }

    @Test
    void updateNameTakesTheOrganizationsNames() throws Exception {
        // Entity member O1 carries an old name while the organization row with the same number has
        // the new one; updateName copies the organization's name onto the member.
        sql("insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(3,'Entity',1,'EN','1','epm_entitymembertree',2)",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(200,'Entity','组织',1,3,0,'Entity',1,'0')",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(201,'O1','旧名',1,3,200,'Entity!O1',2,'1')",
                "insert into t_org_org(fid,fnumber,fname,fisadministrative) values(1,'O1','新名','1')");
        JSONObject answer = post("/openapi/bgmd/member/updateName", "{\"modelNumber\":\"M1\"}");
        assertEquals("[\"O1\"]", answer.getJSONObject("data").getJSONArray("success").toJSONString(), answer.toString());
        assertEquals("新名", value("select fname from t_eb_structofent where fid=201"));
    }

    @Test
    void propertyValueAddIsStored() throws Exception {
        sql("insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(4,'Project',1,'PJ','0','epm_userdefinedmembertree',3)",
                "insert into t_eb_customproperty(fid,fnumber,fmodelid,fdimensionid) values(40,'Color',1,4)");
        // The stored value is linked to property 40 of Project and gets dseq 2.
        JSONObject answer = post("/openapi/bgmd/propertyvalue/add",
                "{\"modelNumber\":\"M1\",\"dimensionNumber\":\"Project\",\"propertyNumber\":\"Color\",\"number\":\"Red\",\"name\":\"红\"}");
        assertEquals("add success", answer.getString("data"), answer.toString());
        assertEquals("红|40|2", value("select concat(fname,'|',fpropertyid,'|',fdseq) from t_eb_custompropertyvalue where fnumber='Red'"));
    }

    @Test
    void queryWithAViewAnswersTheViewMembers() throws Exception {
        // View V1 on Account holds its own root and a member V-A1 with member id 101, which has no
        // account row; a query with viewNumber answers from these view rows.
        sql("insert into t_eb_dimensionview(fid,fmodelid,fdimensionid,fsource,fnumber,fname) values(50,1,2,'0','V1','视图')",
                "insert into t_eb_viewmember(fid,fviewid,fmemberid,fnumber,fname,flongnumber,fmodelid,fdimensionid,fparentid,flevel) values(500,50,100,'Account','科目','Account',1,2,0,1)",
                "insert into t_eb_viewmember(fid,fviewid,fmemberid,fnumber,fname,flongnumber,fmodelid,fdimensionid,fparentid,flevel) values(501,50,101,'V-A1','视图科目','Account!V-A1',1,2,500,2)");
        JSONObject answer = post("/openapi/bgmd/member/query", "{" + ACCOUNT + ",\"viewNumber\":\"V1\",\"members\":[\"V-A1\"]}");
        JSONObject member = answer.getJSONArray("data").getJSONObject(0);
        // The answered id is the view member's fmemberid 101, not its row id 501, and the parent
        // is given by number.
        assertEquals("101|V-A1|视图科目|Account!V-A1|2|Account", String.join("|", member.getString("id"), member.getString("number"),
                member.getString("name"), member.getString("longnumber"), member.getString("level"), member.getString("parent.number")), answer.toString());
    }

    @Test
    void deleteOfAnEntityMemberDropsItsIntercompanyMemberAndRefusesOneWithAReportProcess() throws Exception {
        // Entities E1 and E2 sit under the root; intercompany E1 mirrors entity E1, a report
        // process points at E2 (id 202), and the datasetdim rows add Entity and InternalCompany to
        // DS1.
        sql("insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(3,'Entity',1,'EN','1','epm_entitymembertree',2)",
                "insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(5,'InternalCompany',1,'IC','1','epm_icmembertree',5)",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(200,'Entity','组织',1,3,0,'Entity',1,'0')",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq) values(201,'E1','E1',1,3,200,'Entity!E1',2,'1',1)",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq) values(202,'E2','E2',1,3,200,'Entity!E2',2,'1',2)",
                "insert into t_eb_structoficentity(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(300,'InternalCompany','往来',1,5,0,'InternalCompany',1,'0')",
                "insert into t_eb_structoficentity(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(301,'ICEntity','内部',1,5,300,'InternalCompany!ICEntity',2,'0')",
                "insert into t_eb_structoficentity(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(302,'ICOEntity','外部',1,5,300,'InternalCompany!ICOEntity',2,'1')",
                "insert into t_eb_structoficentity(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(303,'E1','E1',1,5,301,'InternalCompany!ICEntity!E1',3,'1')",
                "insert into t_eb_reportprocess(fid,fmodelid,ftemplateid,fentityid,fstatus) values(60,1,7,202,'A')",
                "insert into t_eb_datasetdim(fid,fentryid,fseq,fdatasetdim) values(10,12,2,3),(10,13,3,5)");
        addTwo(); // builds the cube of DS1, which has the Entity dimension
        // E1 is deleted along with its intercompany member, while E2 is refused because of its
        // report process.
        JSONObject answer = post("/openapi/bgmd/member/delete", "{\"modelNumber\":\"M1\",\"dimNumber\":\"Entity\",\"members\":[\"E1\",\"E2\"]}");
        JSONObject data = answer.getJSONObject("data");
        assertEquals("[\"E1\"]", data.getJSONArray("success").toJSONString(), answer.toString());
        assertTrue(data.getJSONObject("errors").containsKey("E2"));
        // Only E2, id 202, is left under the entity root.
        assertEquals("202", String.valueOf(value("select listagg(fid) from t_eb_structofent where fparentid=200")));
        assertNull(value("select fid from t_eb_structoficentity where fnumber='E1'"));
        assertEquals("Entity", value("select listagg(fnumber) from t_olap_member where fcube='DS1' and fdimension='Entity' and fparent is null"));
    }

    @Test
    void deleteOfAnEntityKeepsItWhenTheIntercompanyMemberOfADescendantIsQuoted() throws Exception {
        // E11 under E1 has intercompany member 304, and the quote by resource 77 on it is what
        // blocks deleting E1.
        sql("insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(3,'Entity',1,'EN','1','epm_entitymembertree',2)",
                "insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(5,'InternalCompany',1,'IC','1','epm_icmembertree',5)",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(200,'Entity','组织',1,3,0,'Entity',1,'0')",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq) values(201,'E1','E1',1,3,200,'Entity!E1',2,'0',1)",
                "insert into t_eb_structofent(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq) values(203,'E11','E11',1,3,201,'Entity!E1!E11',3,'1',1)",
                "insert into t_eb_structoficentity(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(300,'InternalCompany','往来',1,5,0,'InternalCompany',1,'0')",
                "insert into t_eb_structoficentity(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf) values(304,'E11','E11',1,5,300,'InternalCompany!E11',2,'1')",
                "insert into t_eb_member_quote(fid,fresource,fmodelid,fdimensionid,fmemberid,fmembertype,fresourceid) values(1,'32',1,5,304,'1',77)");
        JSONObject answer = post("/openapi/bgmd/member/delete", "{\"modelNumber\":\"M1\",\"dimNumber\":\"Entity\",\"members\":[\"E1\"]}");
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getJSONObject("errors").containsKey("E1"), answer.toString());
        // Both E1 and its child E11 remain after the refusal.
        assertEquals("201,203", String.valueOf(value("select listagg(fid) within group (order by fid) from t_eb_structofent where fid in (201,203)")));
    }

    @Test
    void propertyValueUpdateRenamesTheValue() throws Exception {
        // The property value Red already exists with dseq 1.
        sql("insert into t_eb_dimension(fid,fnumber,fmodelid,fshortnumber,fissysdimension,fmembermodel,fdseq) values(4,'Project',1,'PJ','0','epm_userdefinedmembertree',3)",
                "insert into t_eb_customproperty(fid,fnumber,fmodelid,fdimensionid) values(40,'Color',1,4)",
                "insert into t_eb_custompropertyvalue(fid,fnumber,fname,fpropertyid,fdseq) values(41,'Red','红',40,1)");
        JSONObject answer = post("/openapi/bgmd/propertyvalue/update",
                "{\"modelNumber\":\"M1\",\"dimensionNumber\":\"Project\",\"propertyNumber\":\"Color\",\"number\":\"Red\",\"name\":\"深红\"}");
        assertEquals("update success", answer.getString("data"), answer.toString());
        // update renames the value and keeps its property 40 and dseq 1.
        assertEquals("深红|40|1", value("select concat(fname,'|',fpropertyid,'|',fdseq) from t_eb_custompropertyvalue where fid=41"));
    }

    @Test
    void memberWebApisAndServicesAnswerFromTheRows() throws Exception {
        // Adds B1 under the root directly in the table, not through the member jobs.
        sql("insert into t_eb_structofaccount(fid,fnumber,fname,fmodelid,fdimensionid,fparentid,flongnumber,flevel,fisleaf,fseq,fdataset)"
                + " values(101,'B1','B1',1,2,100,'Account!B1',2,'1',1,0)");
        // Webapi routes take the fully qualified class name, so each call appends the class's
        // simple name to this prefix.
        String api = "/webapi/kd.epm.eb.service.openapi.basedata.member.members.";
        JSONObject query = post(api + "MemberQueryApi", "{" + ACCOUNT + ",\"members\":\"B1\"}");
        assertEquals("Account!B1", query.getJSONArray("data").getJSONObject(0).getString("longnumber"), query.toString());
        JSONObject add = post(api + "MemberAddNewApi", "{" + ACCOUNT + ",\"members\":[{\"number\":\"B2\",\"name\":\"B2\",\"parent\":\"B1\"}]}");
        assertTrue(add.getBooleanValue("success"), add.toString());
        JSONObject update = post(api + "MemberUpdateApi", "{" + ACCOUNT + ",\"members\":[{\"number\":\"B2\",\"name\":\"B-2\"}]}");
        assertEquals("B-2", value("select fname from t_eb_structofaccount where fnumber='B2'"), update.toString());
        JSONObject delete = post(api + "MemberDeleteApi", "{" + ACCOUNT + ",\"members\":[\"B2\"]}");
        assertNull(value("select fid from t_eb_structofaccount where fnumber='B2'"), delete.toString());
        // Deleting B2, the only child of B1, makes B1 a leaf again.
        assertEquals("1", value("select fisleaf from t_eb_structofaccount where fnumber='B1'"));

        assertEquals(1, rows("select 1 from t_eb_structofaccount where fnumber='B1'").size());
        // The service route takes a JSON array of arguments, here the same body the update route
        // takes.
        JSONObject service = post("/service/MemberService/update", "[{" + ACCOUNT + ",\"members\":[{\"number\":\"B1\",\"name\":\"B-1\"}]}]");
        assertEquals("B-1", value("select fname from t_eb_structofaccount where fnumber='B1'"), service.toString());
        // Records a quote of member 101 of dimension 2 by resource 77, which queryQuote then
        // answers nested under dimension id 2.
        post("/service/MemberQuoteService/save", "[[{'modelId':1,'bizModelId':0,'dimensionId':2,'memberIds':[101],"
                + "'memberType':'MEMBER','resource':'RPTTEMPLATE','resourceId':77}]]");
        assertEquals("{\"2\":{\"1\":[101]}}", send("/service/MemberQuoteService/queryQuote", "[77]"));
    }
}
