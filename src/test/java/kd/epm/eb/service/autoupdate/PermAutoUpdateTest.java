/*
 * Checks two permission upgrades on member permission records and their details.
 * UpdateDataPerm4BizModelServiceImpl copies a model-wide record to each business model of that
 * model that has no record of its own. updateOldMPermService keeps only the newest of records that
 * share model, dimension and user, and it removes records that have no details.
 */
package kd.epm.eb.service.autoupdate;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.UpgradeTestSupport;

class PermAutoUpdateTest {

    /**
     * Shared insert prefix; each test appends its own value tuples, whose columns follow the order
     * listed here.
     */
    private static final String MAIN = "insert into t_eb_membpermrecord (fid, fmodelid, fdimensionid, fuserid, fbizctrlrangeid, fpermgroup, fmodifytime) values ";

    @Test
    void modelLevelDataPermIsCopiedToBizModelsWithoutOne() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // Model 1 (report type 7) has business models 201 and 202. Record 1 is model-wide (range
        // 0), and record 2 already belongs to 202. Only 201 should therefore receive a copy of
        // record 1's detail: member 100, value 17.
        sql("insert into t_eb_model (fid, freporttype) values (1, '7')", "insert into t_eb_businessmodel (fid, fmodelid) values (201, 1), (202, 1)",
                MAIN + "(1, 1, 10, 7, 0, '1', null), (2, 1, 10, 7, 202, '1', null)",
                "insert into t_eb_membpermrecorddetail (fid, fentryid, fseq, fmemberid, fpermval, fismember) values (1, 11, 0, 100, 17, '1'), (2, 21, 0, 101, 1, '1')");
        assertTrue(UpgradeTestSupport.upgrade(UpdateDataPerm4BizModelServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("[{fbizctrlrangeid=0, fmemberid=100, fpermval=17}, {fbizctrlrangeid=201, fmemberid=100, fpermval=17},"
                        + " {fbizctrlrangeid=202, fmemberid=101, fpermval=1}]",
                rows("select m.fbizctrlrangeid, d.fmemberid, d.fpermval from t_eb_membpermrecord m join t_eb_membpermrecorddetail d"
                        + " on d.fid = m.fid order by 1").toString());
    }

    @Test
    void oldPermRecordsKeepTheNewestAndDropEmptyOnes() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // Records 1 and 2 share model 1, dimension 10 and user 7 and differ only in modify time.
        // Record 3, for user 8, has no detail. Expected result: record 2 (2021) survives with
        // entry 21, while record 1 and record 3 are removed.
        sql(MAIN + "(1, 1, 10, 7, 0, '1', '2020-01-01'), (2, 1, 10, 7, 0, '1', '2021-01-01'), (3, 1, 10, 8, 0, '1', null)",
                "insert into t_eb_membpermrecorddetail (fid, fentryid, fseq, fmemberid, fpermval, fismember) values (1, 11, 0, 100, 17, '1'), (2, 21, 0, 101, 1, '1')");
        JSONObject before = UpgradeTestSupport.upgrade(updateOldMPermService.class).getJSONObject("before");
        assertTrue(before.getBooleanValue("success"), before.getString("log"));
        assertEquals("[{fid=2, fentryid=21}]",
                rows("select m.fid, d.fentryid from t_eb_membpermrecord m left join t_eb_membpermrecorddetail d on d.fid = m.fid").toString());
        // A single detail row remains, which shows record 1's detail 11 was removed along with its
        // record.
        assertEquals(1, rows("select 1 from t_eb_membpermrecorddetail").size());
    }
}
