/*
 * Runs DimMembPermUpdateServiceImpl on a fresh database holding data permissions on the Version
 * dimension, then checks the member permission records it writes.
 */
package kd.epm.eb.common.permission;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.UpgradeTestSupport;
import kd.epm.eb.service.modelUpgrade.DimMembPermUpdateServiceImpl;

/** 无视图维度（版本等）的数据权限按业务模型复制：先到的业务模型的权限保留并复制，用户在后续业务模型上的原权限丢弃 */
class PermRecordRulesTest {

    @Test
    void noViewDimensionPermIsCopiedToOtherBizModelsAndReplacesTheUsersOwn() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // User 7 holds member 300 in business model 201 and member 301 in 202; user 8 holds only
        // member 301 in 202.
        sql("insert into t_eb_dimension (fid, fmodelid, fnumber, fshortnumber, fmembertable, fissysdimension) values (20, 1, 'Version', 'V', null, '1')",
                "insert into t_eb_businessmodel (fid, fmodelid) values (201, 1), (202, 1)",
                "insert into t_eb_dataperm (fid, fusersid, fmember, fmodel, fdimension, fbusinessmodel, fdatatype, fmodifydate, fmodifier, fpermission) values (1, 7, 300, 1, 20, 201, null, null, 5, 1), (2, 7, 301, 1, 20, 202, null, null, 5, 2),"
                        + " (3, 8, 301, 1, 20, 202, null, null, 5, 1)");
        UpgradeTestSupport.upgrade(DimMembPermUpdateServiceImpl.class);
        // Each user ends with one member in both business models. User 7 keeps 300 from 201 in
        // place of its own 301 in 202, and user 8's 301 is copied to 201. Rows sort by business
        // model, then by user.
        assertEquals("[{fbizctrlrangeid=201, fuserid=7, fmemberid=300}, {fbizctrlrangeid=201, fuserid=8, fmemberid=301},"
                        + " {fbizctrlrangeid=202, fuserid=7, fmemberid=300}, {fbizctrlrangeid=202, fuserid=8, fmemberid=301}]",
                rows("select m.fbizctrlrangeid, m.fuserid, d.fmemberid from t_eb_membpermrecord m join t_eb_membpermrecorddetail d"
                        + " on d.fid = m.fid order by 1, 2").toString());
    }
}
