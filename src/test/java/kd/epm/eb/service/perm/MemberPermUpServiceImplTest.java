/*
 * Seeds an Entity dimension and a member permission record whose two detail entries both have seq
 * 0. The member of one entry is listed in the view member table with source 1. After the upgrade,
 * the record holds the dimension short number between commas. The seqs are renumbered, and the
 * view member's entry has its permission value changed.
 */
package kd.epm.eb.service.perm;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.UpgradeTestSupport;

class MemberPermUpServiceImplTest {

    @Test
    void setsDimShortNumsRenumbersRepeatedSeqAndDropsExtendsOnVirtualMembers() throws Exception {
        UpgradeTestSupport.freshDatabase();
        sql("insert into t_eb_dimension (fid, fmodelid, fnumber, fshortnumber, fmembertable, fissysdimension) values (10, 1, 'Entity', 'ET', null, '1')",
                "insert into t_eb_membpermrecord (fid, fdimensionid) values (1, 10)",
                "insert into t_eb_membpermrecorddetail (fid, fentryid, fseq, fmemberid, fpermval, fismember) values (1, 11, 0, 100, 17, '1'), (1, 12, 0, 101, 17, '1')",
                "insert into t_eb_viewmember (fmemberid, fmembersource) values (101, '1')");
        assertTrue(UpgradeTestSupport.upgrade(MemberPermUpServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The short number ET is wrapped in commas, matching the form fdimshortnums stores.
        assertEquals(",ET,", value("select fdimshortnums from t_eb_membpermrecord"));
        // Entry 11 keeps seq 0 and value 17. Entry 12, for view member 101, moves to seq 1 and its
        // value drops from 17 to 1.
        assertEquals("[{fentryid=11, fseq=0, fpermval=17}, {fentryid=12, fseq=1, fpermval=1}]",
                rows("select fentryid, fseq, fpermval from t_eb_membpermrecorddetail order by 1").toString());
    }
}
