/*
 * Each test starts from a fresh database seeded by rowsBefore and posts a JSON body to one route
 * through UpgradeTestSupport.post. It then checks the JSON answer and, for writing APIs, reads the
 * rows left behind with value and rows. Web API routes are the API prefix plus a class path. The
 * /service routes instead take a JSON array of positional arguments. Because the database is
 * rebuilt before each test, ids such as 100 to 102 and the member numbers can be reused without
 * clashes, and no test depends on another.
 */
package kd.epm.eb.service.openapi;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The model, entity-member and data-source web APIs and the model-cache and member-permission services, through their routes. */
class ModelWebApiJobsTest {

    /**
     * Prefix to which a package-relative class name is appended to form a web API route.
     */
    private static final String API = "/webapi/kd.epm.eb.service.openapi.";

    /** EB model M1 (id 1) with dimensions Entity (root Entity > E1 > E11) and Account, data set DS1 on Entity, business model BM1. */
    @BeforeEach
    void rowsBefore() throws Exception {
        // Clears rows left by earlier tests so the fixed ids below can be inserted again.
        freshDatabase();
        // Entity tree rows link by fparentid and carry three derived columns: flongnumber, the
        // '!'-joined numbers from the root; flevel, the depth counted from 1; and fisleaf, which
        // is '1' only when the member has no children. The member tests below check these columns.
        // Data set 50 points at business model 60 (BM1) and lists only dimension 10, Entity.
        sql("insert into t_eb_model (fid, fnumber, fshownumber, freporttype, fname) values (1, 'M1', 'M1', '4', 'Model one')",
                "insert into t_eb_model_l (fpkid, fid, flocaleid, fname) values ('m1', 1, 'zh_CN', 'Model one')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fmembermodel, fdseq) values (10, 'Entity', 1, 'ET', 'epm_entitymembertree', 1)",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fmembermodel, fdseq) values (11, 'Account', 1, 'AC', 'epm_accountmembertree', 2)",
                "insert into t_eb_dimension_l (fpkid, fid, flocaleid, fname) values ('d10', 10, 'zh_CN', 'Org')",
                "insert into t_eb_dimension_l (fpkid, fid, flocaleid, fname) values ('d11', 11, 'zh_CN', 'Account')",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fname, fparentid, flongnumber, flevel, fisleaf, fseq) values (100, 'Entity', 1, 10, 'Entity', 0, 'Entity', 1, '0', 1)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fname, fparentid, flongnumber, flevel, fisleaf, fseq) values (101, 'E1', 1, 10, 'E one', 100, 'Entity!E1', 2, '0', 1)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fname, fparentid, flongnumber, flevel, fisleaf, fseq) values (102, 'E11', 1, 10, 'E one one', 101, 'Entity!E1!E11', 3, '1', 1)",
                "insert into t_eb_structofaccount (fid, fnumber, fmodelid, fdimensionid, fname, fparentid, flongnumber, flevel, fisleaf, fseq) values (200, 'Account', 1, 11, 'Account', 0, 'Account', 1, '1', 1)",
                "insert into t_eb_dataset (fid, fmodel, fnumber, fname, fbizmodelid) values (50, 1, 'DS1', 'Data set one', 60)",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (50, 51, 1, 10)",
                "insert into t_eb_businessmodel (fid, fnumber, fname, fmodelid) values (60, 'BM1', 'Business one', 1)");
    }

    @Test
    void modelQueryApiAnswersModelAndDataSet() throws Exception {
        // Model number, data set number and data set name all match the seeded rows, so one model
        // entry comes back.
        JSONObject result = post(API + "cube.ModelQueryApi", "{\"modelNumber\":\"M1\",\"dataSetNumber\":\"DS1\",\"dataSetName\":\"Data set one\"}");
        JSONObject model = result.getJSONArray("data").getJSONObject(0);
        assertEquals("M1", model.getString("modelNumber"));
        assertEquals("Model one", model.getString("modelName"));
        assertEquals("DS1", model.getString("dataSetNumber"));
        // An empty body answers a parameter error message instead of data.
        assertEquals("参数类型不正确,请检查", post(API + "cube.ModelQueryApi", "{}").getString("message"));
    }

    @Test
    void modelMemberQueryApiAnswersDimensionsOfDataSet() throws Exception {
        JSONArray all = post(API + "cube.ModelMemberQueryApi", "{\"modelNumber\":\"M1\"}").getJSONArray("data");
        // Without a data set every dimension of M1 is returned, Entity and Account, so 2.
        assertEquals(2, all.size());
        // With DS1 only the dimensions listed in t_eb_datasetdim for data set 50 remain, which is
        // just dimension 10.
        JSONArray ofDataSet = post(API + "cube.ModelMemberQueryApi", "{\"modelNumber\":\"M1\",\"dataSetNumber\":\"DS1\"}").getJSONArray("data");
        assertEquals(1, ofDataSet.size());
        assertEquals("ET", ofDataSet.getJSONObject(0).getString("shortnumber"));
        assertEquals("epm_entitymembertree", ofDataSet.getJSONObject(0).getString("membermodel"));
        // A missing modelNumber answers a message instead of data.
        assertEquals("体系编码为空或者数据格式有误", post(API + "cube.ModelMemberQueryApi", "{}").getString("message"));
    }

    @Test
    void entityMemberAddApiWritesMemberTableAndCube() throws Exception {
        // One request adds three members. E2 has no parentNumber and goes under the root. E21 has
        // E2, added earlier in the same batch, as its parent. E111 goes under the existing leaf
        // E11. So parents must resolve against earlier members of the same request.
        JSONObject result = post(API + "basedata.member.members.EbEntityMemberAddApi", "{\"modelNumber\":\"M1\",\"members\":["
                + "{\"number\":\"E2\",\"name\":\"E two\",\"simpleName\":\"E2s\"},{\"number\":\"E21\",\"name\":\"E two one\",\"parentNumber\":\"E2\"},"
                + "{\"number\":\"E111\",\"name\":\"E one one one\",\"parentNumber\":\"E11\"}]}");
        assertTrue(result.getBooleanValue("success"), result.toString());
        // Self-join reads E21 together with its parent row, so the parent's number and leaf flag
        // come back in one query.
        Map<String, Object> e21 = rows("select a.fparentid, a.flongnumber, a.flevel, a.fisleaf, p.fnumber pnumber, p.fisleaf pleaf"
                + " from t_eb_structofent a inner join t_eb_structofent p on p.fid = a.fparentid where a.fnumber = 'E21'").get(0);
        assertEquals("E2", e21.get("pnumber"));
        // Traced: E2 sits under root Entity at level 1, so E2 is level 2 with path Entity!E2, and
        // E21 is level 3 with path Entity!E2!E21.
        assertEquals("Entity!E2!E21", e21.get("flongnumber"));
        assertEquals(3, ((Number) e21.get("flevel")).intValue());
        // E21 has no children and stays a leaf, while E2 gains one and flips to '0'.
        assertEquals("1", e21.get("fisleaf"));
        assertEquals("0", e21.get("pleaf"));
        // Adding E111 under E11 turns the former leaf E11 into a non-leaf.
        assertEquals("0", value("select fisleaf from t_eb_structofent where fnumber = 'E11'"));
        // The simple name is written to the localized table, which joins the member by fid.
        assertEquals("E2s", value("select l.fsimplename from t_eb_structofent_l l inner join t_eb_structofent a on a.fid = l.fid where a.fnumber = 'E2'"));
        // Each added member is also written to the OLAP member table, keyed by cube M1 and
        // dimension Entity, with its parent's number.
        assertEquals("E2", value("select fparent from t_olap_member where fcube = 'M1' and fdimension = 'Entity' and fnumber = 'E21'"));
        assertEquals("E11", value("select fparent from t_olap_member where fcube = 'M1' and fdimension = 'Entity' and fnumber = 'E111'"));

        // Without modelNumber the request fails with the empty-model-number message.
        JSONObject empty = post(API + "basedata.member.members.EbEntityMemberAddApi", "{\"members\":[{\"number\":\"E3\",\"name\":\"E3\"}]}");
        assertFalse(empty.getBooleanValue("success"));
        assertEquals("体系编码为空。", empty.getString("message"));
        // The Bgmd variant answers that model M1 does not exist, although the Eb variant found it
        // in the same rows.
        JSONObject bgmd = post(API + "basedata.member.members.BgmdEntityMemberAddApi", "{\"modelNumber\":\"M1\",\"members\":[{\"number\":\"E3\",\"name\":\"E3\"}]}");
        assertEquals("体系M1不存在。", bgmd.getString("message"));
    }

    @Test
    void entityMemberUpdateApiRenamesAndMovesMember() throws Exception {
        // E2 must exist before E1 can be moved under it.
        post(API + "basedata.member.members.EbEntityMemberAddApi", "{\"modelNumber\":\"M1\",\"members\":[{\"number\":\"E2\",\"name\":\"E two\"}]}");
        // One call both renames E1 and reparents it under E2.
        JSONObject result = post(API + "basedata.member.members.EbEntityMemberUpdateApi",
                "{\"modelNumber\":\"M1\",\"member\":{\"number\":\"E1\",\"name\":\"E one new\",\"parentNumber\":\"E2\"}}");
        assertTrue(result.getBooleanValue("success"), result.toString());
        // The move rewrites E1's whole subtree: E11 goes from Entity!E1!E11 at level 3 to
        // Entity!E2!E1!E11 at level 4.
        assertEquals("Entity!E2!E1!E11", value("select flongnumber from t_eb_structofent where fnumber = 'E11'"));
        assertEquals(4, ((Number) value("select flevel from t_eb_structofent where fnumber = 'E11'")).intValue());
        // E2 was added as a leaf and becomes a non-leaf once E1 moves under it.
        assertEquals("0", value("select fisleaf from t_eb_structofent where fnumber = 'E2'"));
        // Id 101 is E1, and its localized row carries the new name.
        assertEquals("E one new", value("select l.fname from t_eb_structofent_l l where l.fid = 101"));
        // The OLAP member table follows the move as well.
        assertEquals("E2", value("select fparent from t_olap_member where fcube = 'M1' and fdimension = 'Entity' and fnumber = 'E1'"));
        // The Bgmd update answers the same empty-model-number message as the Eb add API.
        assertEquals("体系编码为空。", post(API + "basedata.member.members.BgmdEntityMemberUpdateApi", "{\"member\":{\"number\":\"E1\"}}").getString("message"));
    }

    @Test
    void dataSourceApiStoresServer() throws Exception {
        // Every field, port and userId included, is sent as a string.
        JSONObject result = post(API + "datasource.EPMDataSourceApi",
                "{\"serveraddress\":\"10.0.0.5\",\"port\":\"9010\",\"username\":\"olap\",\"password\":\"secret\",\"userId\":\"7\"}");
        assertTrue(result.getBooleanValue("success"), result.toString());
        Map<String, Object> row = rows("select fip, fport, fusername, fpassword, fmodifierid from t_epm_datasource").get(0);
        assertEquals("10.0.0.5", row.get("fip"));
        assertEquals("9010", row.get("fport"));
        // The stored password differs from the one given; only that difference is checked.
        assertNotEquals("secret", row.get("fpassword"));
        // The userId string "7" is stored as the numeric modifier id.
        assertEquals(7L, ((Number) row.get("fmodifierid")).longValue());
        // An empty body answers a message instead of storing a row.
        assertEquals("参数为空", post(API + "datasource.EPMDataSourceApi", "{}").getString("message"));
    }

    @Test
    void modelCacheServiceAnswersMembersByRange() throws Exception {
        // Arguments go by position in the array. For member Entity with range 90 the answer holds
        // E1 and E11 but not Entity itself. Sorting makes the check independent of answer order.
        JSONArray subs = (JSONArray) postValue("/service/ModelCacheService/getMemberByRange", "[\"Entity\",\"Entity\",90,1]");
        assertEquals(List.of("E1", "E11"), subs.toJavaList(String.class).stream().sorted().toList());
        // The same range on leaf E11 answers null rather than an empty array.
        assertNull(postValue("/service/ModelCacheService/getMemberByRange", "[\"Entity\",\"E11\",90,1]"));
    }

    @Test
    void memberPermServiceAnswersPermittedMembers() throws Exception {
        // user 1 may read E1 and, by the extend-to-children bit (16), E11
        sql("insert into t_eb_membpermrecord (fid, fmodelid, fdimensionid, fuserid, fbizctrlrangeid, fpermgroup) values (900, 1, 10, 1, 60, '1')",
                "insert into t_eb_membpermrecorddetail (fid, fentryid, fseq, fmemberid, fpermval, fismember) values (900, 901, 0, 101, 17, '1')");
        // The record's fbizctrlrangeid 60 is the id of BM1, and its dimension 10 is Entity, so
        // this query finds it.
        JSONObject result = post("/service/MemberPermService/queryMemberPerm",
                "[{\"modelNumber\":\"M1\",\"businessModelNumber\":\"BM1\",\"dimNumber\":\"Entity\",\"permType\":\"1\"}]");
        assertTrue(result.getBooleanValue("success"), result.toString());
        JSONArray members = result.getJSONArray("data");
        // With permType 1 the detail on E1 alone yields two members, E1 and E11.
        assertEquals(2, members.size());
        // Answer order is not fixed, so E11 is picked by its number from either position.
        JSONObject e11 = members.getJSONObject(members.getJSONObject(0).getString("number").equals("E11") ? 0 : 1);
        assertEquals("E1", e11.getString("parentNumber"));
        JSONObject written = post("/service/MemberPermService/queryMemberPerm",
                "[{\"modelNumber\":\"M1\",\"businessModelNumber\":\"BM1\",\"dimNumber\":\"Entity\",\"permType\":\"2\"}]");
        // With permType 2 the same record yields no members.
        assertEquals(0, written.getJSONArray("data").size());
        // Without modelNumber the query fails with a message.
        JSONObject empty = post("/service/MemberPermService/queryMemberPerm", "[{\"businessModelNumber\":\"BM1\"}]");
        assertFalse(empty.getBooleanValue("success"));
        assertEquals("传入的体系编码为空,请检查。", empty.getString("message"));
    }
}
