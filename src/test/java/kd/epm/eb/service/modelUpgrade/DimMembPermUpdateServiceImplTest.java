/*
 * Converts old data permission rows for user 7 on custom dimension D1 into member permission
 * records and details. The job runs twice to show that the result is written only once.
 */
package kd.epm.eb.service.modelUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.UpgradeTestSupport;

class DimMembPermUpdateServiceImplTest {

    @Test
    void oldDataPermBecomesMemberPermRecordsOnce() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // Member 101 is a child of 100 by long number A!A1. Member 100 has three permission rows
        // with values 1, 2 and 3, and member 101 has one row with value 0.
        sql("insert into t_eb_dimension (fid, fmodelid, fnumber, fshortnumber, fmembertable, fissysdimension) values (10, 1, 'D1', 'D1', null, '0')",
                "insert into t_eb_structofdefined (fid, fmodelid, fdimensionid, fnumber, flongnumber) values (100, 1, 10, 'A', 'A'), (101, 1, 10, 'A1', 'A!A1')",
                // 100: 可读 + 可写 + 可管理；101: 无权限
                "insert into t_eb_dataperm (fid, fusersid, fmember, fmodel, fdimension, fbusinessmodel, fdatatype, fmodifydate, fmodifier, fpermission) values (1, 7, 100, 1, 10, 0, null, null, 5, 1), (2, 7, 100, 1, 10, 0, null, null, 5, 2),"
                        + " (3, 7, 100, 1, 10, 0, null, null, 5, 3), (4, 7, 101, 1, 10, 0, null, null, 5, 0)");
        // A second run must still succeed, and it must add neither records nor a second update
        // marker.
        for (int i = 0; i < 2; i++) {
            assertTrue(UpgradeTestSupport.upgrade(DimMembPermUpdateServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        }
        // 数据权限带延伸位 16；101 收回可读，可写取自父级 100；管理权限单独一条
        assertEquals("[{fpermgroup=1, fmemberid=100, fpermval=19}, {fpermgroup=1, fmemberid=101, fpermval=18},"
                        + " {fpermgroup=2, fmemberid=100, fpermval=8}]",
                rows("select m.fpermgroup, d.fmemberid, d.fpermval from t_eb_membpermrecord m join t_eb_membpermrecorddetail d"
                        + " on d.fid = m.fid where m.fuserid = 7 and m.fdimshortnums = ',D1,' and m.fmodifierid = 5 order by 1, 2").toString());
        // Exactly one update record, keyed by the job's simple class name, marks the job as done.
        assertEquals(1L, value("select count(*) from t_eb_updaterecord where fkey = 'DimMembPermUpdateServiceImpl'"));
    }
}
