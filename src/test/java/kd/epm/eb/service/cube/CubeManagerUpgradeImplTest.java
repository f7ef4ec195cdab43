/*
 * Checks that the cube manager upgrade gives an id to each row of a table that has none.
 */
package kd.epm.eb.service.cube;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CubeManagerUpgradeImplTest {

    @Test
    void cubeManagerGetsAnIdColumn() throws Exception {
        freshDatabase();
        // The table is dropped and recreated with only ftable, holding two rows.
        sql("drop table t_eb_cubemanager", "create table t_eb_cubemanager (ftable varchar(100))", "insert into t_eb_cubemanager values ('c1'), ('c2')");
        assertTrue(upgrade(CubeManagerUpgradeImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Both rows get distinct non-zero ids.
        assertEquals(2L, value("select count(distinct fid) from t_eb_cubemanager where fid <> 0"));
    }
}
