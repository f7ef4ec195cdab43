/*
 * Seeds a model whose control dimensions are Entity and Account, plus two datasets on business
 * model 20. It runs the scheme preset job once and checks the scheme row added for the dataset
 * that had none. The stored member JSON is a Base64 serialized SchemeDimension, so it is decoded
 * with SerializationUtils before its row and page dimensions are read.
 */
package kd.epm.eb.service.execAnalyse;

import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.service.UpgradeTestSupport;

class AnalyseSchemePreSetServiceImplTest {

    @Test
    void addsTheDefaultSchemeOfEachDatasetNotYetSet() throws Exception {
        UpgradeTestSupport.freshDatabase();
        // Dataset ds2 already has a ds2_default scheme, so only ds1 should get a new one. Both
        // datasets list Entity as a dataset dimension, and control dimension 10 links model 1 to
        // business model 20.
        sql("insert into t_eb_model (fid, freporttype) values (1, '7')",
                "insert into t_eb_bgmcontroldimension (fid, fmodel, fbasedatafield) values (10, 1, 20)",
                "insert into t_eb_dataset (fid, fnumber, fname, fbizmodelid) values (100, 'ds1', 'DS1', 20), (101, 'ds2', 'DS2', 20)",
                "insert into t_eb_execschemeentity (fid, fnumber, fmodelid) values (1, 'ds2_default', 1)",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fissysdimension) values (11, 'Entity', 1, '1'), (12, 'Account', 1, '1')",
                "insert into t_eb_dimension_l (fid, flocaleid, fname) values (11, 'zh_CN', 'E'), (12, 'zh_CN', 'A')",
                "insert into t_eb_datasetdim (fid, fdatasetdim) values (100, 11), (101, 11)",
                "insert into t_eb_controldimdetail (fid, fdimensionid) values (10, 11), (10, 12)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid) values (111, 'Entity', 1)",
                "insert into t_eb_structofent_l (fid, flocaleid, fname) values (111, 'zh_CN', 'E')",
                "insert into t_eb_structofaccount (fid, fnumber, fmodelid) values (121, 'Account', 1)",
                "insert into t_eb_structofaccount_l (fid, flocaleid, fname) values (121, 'zh_CN', 'A')");

        assertTrue(UpgradeTestSupport.upgrade(AnalyseSchemePreSetServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        List<Map<String, Object>> added = rows("select fname, fbizmodelid, fmemberjson from t_eb_execschemeentity where fnumber = 'ds1_default'");
        // The name is the dataset name DS1 followed by the fixed suffix 默认方案.
        assertEquals("DS1默认方案", added.get(0).get("fname"));
        SchemeDimension scheme = (SchemeDimension) SerializationUtils.deSerializeFromBase64((String) added.get(0).get("fmemberjson"));
        // In this data, Account, which is not a dataset dimension, lands in the row dimensions.
        // Entity, which is a dataset dimension, lands in the page dimensions.
        assertEquals("Account", scheme.getRowDimensions().get(0).getNumber());
        assertEquals("Entity", scheme.getPageDimensions().get(0).getNumber());
        // Two scheme rows in total show that ds2 did not get a second default scheme.
        assertEquals(2, rows("select fid from t_eb_execschemeentity").size());
    }
}
