/*
 * Checks two upgrade jobs against a reset database. Each test seeds rows with sql, runs the job
 * through UpgradeTestSupport.upgrade, then reads tables back with rows and value. The first test
 * expects control tables to take their biz model id from the single control dimension of their
 * model. The second expects control records to move into a table named after that id.
 */
package kd.epm.eb.service.control;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.UpgradeTestSupport;

class ControlBizModelUpTest {

    @Test
    void controlTablesGetTheBizModelOfTheControlDimension() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // 模型 2 有两个业务模型，不升级
        sql("insert into t_eb_model (fid, freporttype) values (1, '7'), (2, '7')",
                "insert into t_eb_bgmcontroldimension (fid, fmodel, fbasedatafield) values (1, 1, 201), (2, 2, 301), (3, 2, 302)",
                "insert into t_eb_controlversion (fid, fmodel, fbussmodelid) values (1, 1, 0), (2, 2, 0)", "insert into t_eb_controlrulemain (fid, fmodelid, fbussmodelid) values (1, 1, 0)",
                "insert into t_eb_dimmembermapping (fid, fmodel, fbussmodelid) values (1, 1, 0)", "insert into t_eb_centralized_entity (fid, fmodel, fbussmodelid) values (1, 1, 0)",
                "insert into t_eb_dimmaterule (fid, fmodelid) values (5, 1)", "insert into t_eb_dimmateruleapp (fid, fentryid) values (5, 6)",
                "insert into t_eb_dimmaterulebill (fentryid, fbussmodelid) values (6, 0)");
        // The "before" entry of the upgrade result holds the outcome of the first step, including
        // an errorInfo text when a model is skipped.
        JSONObject before = UpgradeTestSupport.upgrade(BussnessMoldeUpImpl.class).getJSONObject("before");
        // Model 2 has two control dimensions (2 and 3), so it is reported instead of upgraded; the
        // check only needs the text fmodelid = 2 somewhere in the message.
        assertTrue(before.getString("errorInfo").contains("fmodelid = 2"));
        // Version 1 belongs to model 1, whose only control dimension has fbasedatafield 201, so
        // its 0 becomes 201; version 2 of model 2 keeps 0.
        assertEquals("[{fbussmodelid=201}, {fbussmodelid=0}]", rows("select fbussmodelid from t_eb_controlversion order by fid").toString());
        // The same value 201 reaches the rule, mapping and centralized-entity rows, each seeded
        // for model 1.
        assertEquals(201L, value("select fbussmodelid from t_eb_controlrulemain"));
        assertEquals(201L, value("select fbussmodelid from t_eb_dimmembermapping"));
        assertEquals(201L, value("select fbussmodelid from t_eb_centralized_entity"));
        // The bill row has no model column; it is reached through rule 5 of model 1, its app entry
        // 6 and the bill's fentryid 6.
        assertEquals(201L, value("select fbussmodelid from t_eb_dimmaterulebill"));
    }

    @Test
    void controlRecordsMoveToTheBizModelTable() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // 模型 2 的控制维度有三个业务模型，不迁移
        sql("insert into t_eb_model (fid, freporttype) values (1, '7'), (2, '7')",
                "insert into t_eb_bgmcontroldimension (fid, fmodel, fbasedatafield) values (1, 1, 201), (2, 2, 301), (3, 2, 302), (4, 2, 303)",
                "create table t_eb_cr1 (fid bigint, fmodelid bigint, fbizid nvarchar(80), famount decimal(19,6), fuserdefined1 bigint, fentryid bigint)",
                "insert into t_eb_cr1 values (9, 1, 'B1', 12.5, 77, 3)", "insert into t_eb_bgcontrolindex (fid, fentitynumber, fbizid, ftable) values (1, 'e', 'B1', 't_eb_cr1')");
        // Model 2 has three control dimensions and is left out of the move, yet the "before" step
        // still reports success.
        assertTrue(UpgradeTestSupport.upgrade(ControlRecordUpImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The record keeps its columns and values in t_eb_cr201, named from the dimension value
        // 201 of model 1; famount prints six decimals because of decimal(19,6).
        assertEquals("[{fid=9, fbizid=B1, famount=12.500000, fuserdefined1=77, fentryid=3}]",
                rows("select fid, fbizid, famount, fuserdefined1, fentryid from t_eb_cr201").toString());
        // The index entry for B1 now points at the new table.
        assertEquals("t_eb_cr201", value("select ftable from t_eb_bgcontrolindex"));
        // No table name starting with t_eb_cr3 exists, so nothing was created for the values 301
        // to 303 of model 2.
        assertEquals(0L, value("select count(*) from information_schema.tables where lower(table_name) like 't_eb_cr3%'"));
    }
}
