/*
 * These tests export model M1 as JSON and import it into M2, then export M2 again and compare the
 * two exports after normalized replaces ids with row numbers. They then import M1's changed export
 * back over M1 and check the rows that are kept, updated and deleted. Each route first checks the
 * calling user's permission item on the model, which comes from the t_perm_userperm rows. The
 * permission test switches the request user and always restores it.
 */
package kd.epm.eb.service.openapi.cube;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/** Model export and import web APIs through their routes, behind the model's function permission. */
class CubeTransJobsTest {

    /**
     * Route prefix for the cube web APIs; the class name is appended.
     */
    private static final String API = "/webapi/kd.epm.eb.service.openapi.cube.";

    /** Model M1 (id 1: Entity > E1 > E11, Account > A1, with texts) and empty M2 (id 2); user 1 may export M1 and import into M2. */
    @BeforeEach
    void rowsBefore() throws Exception {
        freshDatabase();
        // Both models use data source 5. UP1 gives user 1 a permission item on org 1 (model M1),
        // and UP2 gives a different item on org 2 (M2). Exporting M1 succeeds with UP1's item,
        // while exporting M2 with only UP2's item is refused.
        sql("insert into t_epm_datasource (fid, fnumber, fname) values (5, 'DS', 'olap')",
                "insert into t_eb_model (fid, fnumber, fshownumber, freporttype, fname, fdatasource) values (1, 'M1', 'M1', '4', 'Model one', 5), (2, 'M2', 'M2', '4', 'M2', 5)",
                "insert into t_eb_model_l (fpkid, fid, flocaleid, fname, fdescription) values ('m1', 1, 'zh_CN', 'Model one', 'first')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fmembermodel, fdseq) values (10, 'Entity', 1, 'ET', 'epm_entitymembertree', 1), (11, 'Account', 1, 'AC', 'epm_accountmembertree', 2)",
                "insert into t_eb_dimension_l (fpkid, fid, flocaleid, fname) values ('d10', 10, 'zh_CN', 'Org'), ('d11', 11, 'zh_CN', 'Account')",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq, fmasterid) values"
                        + " (100, 'Entity', 1, 10, 0, 'Entity', 1, '0', 1, 100), (101, 'E1', 1, 10, 100, 'Entity!E1', 2, '0', 1, 101), (102, 'E11', 1, 10, 101, 'Entity!E1!E11', 3, '1', 1, 102)",
                "insert into t_eb_structofent_l (fpkid, fid, flocaleid, fname, fsimplename) values ('e1', 101, 'zh_CN', 'E one', 'E1s'), ('e11', 102, 'zh_CN', 'E one one', null)",
                "insert into t_eb_structofaccount (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq, faccounttype) values"
                        + " (200, 'Account', 1, 11, 0, 'Account', 1, '0', 1, null), (201, 'A1', 1, 11, 200, 'Account!A1', 2, '1', 1, '1')",
                "insert into t_eb_structofaccount_l (fpkid, fid, flocaleid, fname) values ('a1', 201, 'zh_CN', 'Cash')",
                "insert into t_meta_bizapp (fid, fnumber) values ('APP1', 'bgmd')",
                "insert into t_perm_userperm (fid, fuserid, forgid, fincludesuborg, fdimtype) values ('UP1', 1, 1, 0, 'DIM_EPM_MODEL'), ('UP2', 1, 2, 0, 'DIM_EPM_MODEL')",
                "insert into t_perm_userpermdetail (fid, fentryid, fseq, fpermtype, fbizappid, fentitytypeid, fpermitemid, fenable, fisdispatch) values"
                        + " ('UP1', 'D1', 0, '10', 'APP1', 'eb_modeltransfer', '4730fc9f000004ae', '1', 0), ('UP2', 'D2', 0, '10', 'APP1', 'eb_modeltransfer', '4730fc9f000003ae', '1', 0)");
    }

    @Test
    void exportImportedIntoNewModelGivesSameDimensionsAndMembers() throws Exception {
        JSONObject exported = post(API + "CubeExportApi", "{\"modelNumber\":\"M1\"}");
        assertTrue(exported.getBooleanValue("success"), exported.toString());
        // The exported model arrives as a JSON string in data.
        String json = exported.getString("data");

        JSONObject importParams = new JSONObject();
        importParams.put("modelNumber", "M2");
        importParams.put("data", json);
        JSONObject body = new JSONObject();
        // The import body is nested twice: model number and export text form a string, which in
        // turn becomes the value of data in the outer body.
        body.put("data", importParams.toJSONString());
        JSONObject imported = post(API + "CubeImportApi", body.toJSONString());
        assertTrue(imported.getBooleanValue("success"), imported.toString());

        // Gives M2 the item that UP1 holds on M1, so that exporting M2 passes the permission
        // check.
        sql("insert into t_perm_userpermdetail (fid, fentryid, fseq, fpermtype, fbizappid, fentitytypeid, fpermitemid, fenable, fisdispatch)"
                + " values ('UP2', 'D3', 1, '10', 'APP1', 'eb_modeltransfer', '4730fc9f000004ae', '1', 0)");
        JSONObject again = post(API + "CubeExportApi", "{\"modelNumber\":\"M2\"}");
        assertTrue(again.getBooleanValue("success"), again.toString());
        // Ids differ between M1 and M2, so both exports are normalized before comparing. Equality
        // shows that the import recreated the same dimensions, members and texts.
        assertEquals(normalized(JSON.parseObject(json)), normalized(JSON.parseObject(again.getString("data"))));
        // Normalizing drops the model's numbers but not its localized name, so this checks that
        // 'Model one' was carried over to M2.
        assertEquals("Model one", JSON.parseObject(again.getString("data")).getJSONObject("epm_model").getJSONArray("t_eb_model_l").getJSONObject(0).getString("FNAME"));

        // The empty export body and the import bodies with an empty data string or no data key
        // each answer a different message.
        assertEquals("参数为空", post(API + "CubeExportApi", "{}").getString("message"));
        assertEquals("数据为空", post(API + "CubeImportApi", "{\"data\":\"\"}").getString("message"));
        assertEquals("数据格式有误", post(API + "CubeImportApi", "{}").getString("message"));

        // M1's export (E11 renamed) imported over M1 itself, which has since got E12 and a dataset on its dimensions:
        // what the import holds keeps its id and is updated, E12 is deleted, the dataset still points at live dimensions
        sql("insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq, fmasterid)"
                        + " values (103, 'E12', 1, 10, 101, 'Entity!E1!E12', 3, '1', 2, 103)",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (30, 1, 1, 10), (30, 2, 2, 11)",
                "insert into t_perm_userpermdetail (fid, fentryid, fseq, fpermtype, fbizappid, fentitytypeid, fpermitemid, fenable, fisdispatch)"
                        + " values ('UP1', 'D4', 1, '10', 'APP1', 'eb_modeltransfer', '4730fc9f000003ae', '1', 0)");
        importParams.put("modelNumber", "M1");
        // Renames E11 in the export text by replacing its name string.
        importParams.put("data", json.replace("E one one", "E eleven"));
        body.put("data", importParams.toJSONString());
        assertTrue(post(API + "CubeImportApi", body.toJSONString()).getBooleanValue("success"));
        // Both rows of data set 30 still join to an existing dimension row after the import.
        assertEquals(2L, ((Number) value("select count(*) from t_eb_datasetdim s join t_eb_dimension d on d.fid = s.fdatasetdim where s.fid = 30")).longValue());
        // E11 keeps id 102 and takes the new name.
        assertEquals("E eleven", value("select fname from t_eb_structofent_l where fid = 102"));
        assertEquals(101L, ((Number) value("select fparentid from t_eb_structofent where fnumber = 'E11' and fmodelid = 1")).longValue());
        // E12 was not in the imported data and is deleted.
        assertEquals(0L, ((Number) value("select count(*) from t_eb_structofent where fid = 103")).longValue());
    }

    @Test
    void exportRefusesUserWithoutModelPermission() throws Exception {
        // The previous user is kept and restored in finally so later requests run as the default
        // user again.
        String previous = RequestContext.get().getUserId();
        // User 2 has no permission rows at all.
        RequestContext.setDefaultUserId("2");
        try {
            JSONObject refused = post(API + "CubeExportApi", "{\"modelNumber\":\"M1\"}");
            assertFalse(refused.getBooleanValue("success"));
            assertEquals("当前用户没有操作的权限", refused.getString("message"));
        } finally {
            RequestContext.setDefaultUserId(previous);
        }
        // user 1 holds the import item on M2 only, not the export item
        JSONObject noItem = post(API + "CubeExportApi", "{\"modelNumber\":\"M2\"}");
        assertEquals("当前用户没有操作的权限", noItem.getString("message"));
    }

    /** The export with each id replaced by the number of its row (the model's by "model") and the model's own keys dropped. */
    private static JSONObject normalized(JSONObject export) {
        // First pass: every row of a non-localized table maps its FID to a stable name. Rows of
        // epm_model map to "model"; any other row maps to its entity key, ":" and its FNUMBER, so
        // a row numbered E11 under key X becomes "X:E11". Tables ending in _l are skipped, since
        // their FID refers to the row they translate.
        Map<Object, String> names = new HashMap<>();
        for (String entity : export.keySet()) {
            for (Map.Entry<String, Object> table : export.getJSONObject(entity).entrySet()) {
                for (Object row : (JSONArray) table.getValue()) {
                    JSONObject r = (JSONObject) row;
                    if (!table.getKey().endsWith("_l")) {
                        names.put(r.get("FID"), "epm_model".equals(entity) ? "model" : entity + ":" + r.getString("FNUMBER"));
                    }
                }
            }
        }
        for (String entity : export.keySet()) {
            for (Object rows : export.getJSONObject(entity).values()) {
                for (Object row : (JSONArray) rows) {
                    JSONObject r = (JSONObject) row;
                    // Second pass: each id column present is replaced by the mapped name. An id
                    // with no mapped row becomes its string form, so equal ids still compare
                    // equal.
                    for (String key : new String[]{"FID", "FPARENTID", "FDIMENSIONID", "FMODELID", "FMASTERID"}) {
                        r.computeIfPresent(key, (k, v) -> names.getOrDefault(v, String.valueOf(v)));
                    }
                    // FPKID values are per-row keys of localized rows and are removed so they take
                    // no part in the comparison.
                    r.remove("FPKID");
                    // The model's number and show number differ between M1 and M2 and are removed.
                    if ("epm_model".equals(entity)) {
                        r.remove("FNUMBER");
                        r.remove("FSHOWNUMBER");
                    }
                }
            }
        }
        // The export object is changed in place and the same object is returned.
        return export;
    }
}
