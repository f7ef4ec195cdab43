/*
 * Checks that the model cache answers members by number and by id, keeps answering from what it
 * loaded after the table changes, and reloads only after removeModel.
 */
package kd.epm.eb.common.cache;

import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.UpgradeTestSupport;

class ModelCacheContextTest {

    @Test
    void membersByNumberAndIdAreCachedUntilTheModelIsRemoved() throws Exception {
        UpgradeTestSupport.freshDatabase();
        sql("insert into t_eb_model (fid) values (1)",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fissysdimension) values (11, 'Entity', 1, '1')",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid) values (111, 'E1', 1, 11)");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(1L);
        assertEquals(111L, cache.getMember("Entity", "E1").getId());
        assertEquals("E1", cache.getMember("Entity", 111L).getNumber());

        // The rename goes to the table only, so the cached member keeps its old number.
        sql("update t_eb_structofent set fnumber = 'E2' where fid = 111");
        assertSame(cache, ModelCacheContext.getOrCreate(1L));
        // A lookup by the new number finds nothing because the cache still holds E1.
        assertNull(cache.getMember("Entity", "E2"));
        ModelCacheContext.removeModel(1L);
        // After removal, getOrCreate builds a new cache, which reads E2.
        assertEquals(111L, ModelCacheContext.getOrCreate(1L).getMember("Entity", "E2").getId());
    }
}
