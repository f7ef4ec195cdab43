/*
 * Exercises two upgrade jobs against a freshly reset database through the shared support helpers.
 * Each test seeds rows with sql, runs a job with upgrade and reads the "before" phase of its
 * result. It then checks the stored values with value.
 */
package kd.epm.eb.service.defined;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DefinedUpgradeTest {

    @Test
    void adjustRuleMembersGetTheMiddlePartOnce() throws Exception {
        freshDatabase();
        // The detail value ends with a ';bad' segment. The expected result keeps only the part
        // before ';' and gains a 1 after its first segment, giving E01!!1!!a!!b.
        sql("insert into t_eb_adjustrule(fid) values(1)",
                "insert into t_eb_adjustrule_detail(fid,fentity) values(1,'E01!!a!!b;bad')");
        JSONObject r = upgrade(AdjustRuleEntityUpgradeServiceImpl.class).getJSONObject("before");
        assertTrue(r.getBooleanValue("success"));
        assertEquals("E01!!1!!a!!b", value("select fentity from t_eb_adjustrule_detail"));
        // A second run must report that it already ran and leave the value unchanged, so the job
        // applies its change once.
        assertEquals("this script had invoke.", upgrade(AdjustRuleEntityUpgradeServiceImpl.class).getJSONObject("before").getString("log"));
        assertEquals("E01!!1!!a!!b", value("select fentity from t_eb_adjustrule_detail"));
    }

    @Test
    void examineRangeBecomesMemberConditionJson() throws Exception {
        freshDatabase();
        sql("insert into t_eb_examine(fid,fmodelid,frangediminfo) values(1,9,'Entity:E01|10,E09|20')",
                "insert into t_eb_structofent(fid,fnumber,fmodelid) values(5,'E01',9)",
                "insert into t_eb_structofent_l(fpkid,fid,flocaleid,fname) values('a',5,'zh_CN','总部')");
        assertTrue(upgrade(ExamineEntityUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The range text 'Entity:E01|10,E09|20' becomes a JSON object keyed by dimension, and only
        // the first element is checked. That element takes id 5 and name 总部 from the seeded member
        // E01 of model 9, and range 10 from the text.
        JSONObject c = JSONObject.parseObject((String) value("select frangediminfo from t_eb_examine")).getJSONArray("Entity").getJSONObject(0);
        assertEquals(JSONObject.parseObject("{\"id\":\"5\",\"name\":\"总部\",\"number\":\"E01\",\"range\":\"10\"}"), c);
    }
}
