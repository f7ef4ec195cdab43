/*
 * Checks the repair of decompose-adjust rows. The none member of a user-defined dimension (PNone
 * for Proj) is dropped from the dimension JSON, and fmd5 and fhashcode are recomputed from the
 * shortened JSON. Row 2 points at model 2, which has no t_eb_model row, so it is skipped. It keeps
 * its JSON, md5 x and null hash, which is why the log reports a size of 1.
 */
package kd.epm.eb.service.adjust;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.service.UpgradeTestSupport;

class RepairedAdjustDataServiceImplTest {

    @Test
    void dropsTheNoneMemberOfUserDefinedDimensionsAndSkipsDeletedModels() throws Exception {
        UpgradeTestSupport.freshDatabase();
        String json = "{\"Entity\":\"E1\",\"Proj\":\"PNone\"}";
        sql("insert into t_eb_model (fid) values (1)",
                "insert into t_eb_dimension (fid, fnumber, fshortnumber, fmodelid, fissysdimension, fmembermodel) values"
                        + " (11, 'Entity', 'Entity', 1, '1', 'epm_entitymembertree'), (12, 'Proj', 'P', 1, '0', 'epm_userdefinedmembertree')",
                "insert into t_eb_datasetdim (fid, fdatasetdim) values (100, 11), (100, 12)",
                "insert into t_eb_decomposeadjust (fid, fmd5, fdimensionjson, fmodel, fdataset) values"
                        + " (1, 'x', '" + json + "', 1, 100), (2, 'x', '" + json + "', 2, 100)");

        JSONObject before = UpgradeTestSupport.upgrade(RepairedAdjustDataServiceImpl.class).getJSONObject("before");
        assertEquals("RepairedAdjustDataService reparid data size : 1", before.getString("log"));
        String fixed = "{\"Entity\":\"E1\"}";
        // The expected hash is the hashCode of a one-entry map Entity=E1, and the md5 comes from
        // AdjustUtil.md5 over the repaired string. Both must equal what the service wrote.
        assertEquals("[{fdimensionjson=" + fixed + ", fmd5=" + AdjustUtil.md5(fixed) + ", fhashcode=" + Map.of("Entity", "E1").hashCode()
                        + "}, {fdimensionjson=" + json + ", fmd5=x, fhashcode=null}]",
                rows("select fdimensionjson, fmd5, fhashcode from t_eb_decomposeadjust order by fid").toString());
    }
}
