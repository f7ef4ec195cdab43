/*
 * Drives the formula, cache, template and workflow micro-services through HTTP, each test on a
 * fresh database holding the budget model. The template tests first register views in the current
 * session through openPage, so a route given a page id can find them. The workflow tests start
 * from rejectedBill's approve bill with two report processes. Each of those tests posts a call and
 * then reads the approval tables.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.spread.template.list.IRefreshList;

/** The formula, cache, template and workflow micro-services, through /service/{name}/{method}. */
class MiscServiceJobsTest {

    /** Ids of report processes and of the approve bill, long as the platform's ids are. */
    private static final long BILL = 1000000000900L;
    /**
     * These values exceed the int range, so fastjson carries them as longs in request bodies.
     */
    private static final long P71 = 1000000000071L;
    private static final long P72 = 1000000000072L;

    @BeforeEach
    void model() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
    }

    @Test
    void formulaDefinitionsLoad() throws Exception {
        // The reply is JSON whose fields are themselves JSON text, so each list or catalog is
        // parsed a second time.
        JSONObject def = JSON.parseObject((String) postValue("/service/BgFormula4BcmService/getFormulaDef", "[]"));
        JSONArray formulas = JSON.parseArray(def.getString("formula_def_list"));
        assertEquals("BgAcct", formulas.getJSONObject(0).getString("number"));
        assertEquals("预算科目期间取数", formulas.getJSONObject(0).getString("name"));
        assertEquals("预算取数", JSON.parseObject(def.getString("formula_catalog_list")).getString("name"));
    }

    @Test
    void executeFormulaTakesTheAccountsValueOfTheOrgAndPeriod() throws Exception {
        BudgetCubeFixture.saveBudget(new Object[]{"A1", "E11", 10}, new Object[]{"A1", "E12", 20}, new Object[]{"A2", "E11", 5});
        // Each of c1 to c3 names a model, an account and optional member overrides. commParam
        // fixes the year, org E1 and period 1 for all three.
        String param = "{'param': {'c1': ['M1', 'A1'], 'c2': ['M1', 'Account', 'Version:VNone'], 'c3': ['M1', 'AX']},"
                + " 'commParam': {'fy': 2024, 'org': 'E1', 'period': 1}}";
        JSONObject result = JSON.parseObject((String) postValue("/service/BgFormula4BcmService/executeFormula",
                JSON.toJSONString(new Object[]{"BgAcct", param})));
        // c1 is A1 at E1: 10 + 20 = 30. c2 is the Account total, 30 + 5 = 35. c3 names an unknown
        // member, so only that entry fails and the call still succeeds.
        assertEquals(30, result.getJSONObject("c1").getIntValue("value"));
        assertEquals(35, result.getJSONObject("c2").getIntValue("value"));
        assertEquals(false, result.getJSONObject("c3").getBoolean("success"));
        assertEquals("维度Account没有成员AX", result.getJSONObject("c3").getString("message"));
        // An empty param string answers a plain text message instead of a result map.
        assertEquals("公式参数为空", postValue("/service/BgFormula4BcmService/executeFormula", "['BgAcct', '']"));
    }

    @Test
    void clearCacheDropsTheMemberCache() throws Exception {
        String range = "['Entity', 'E1', 30, 1]";
        // The range call asks for E1's members and returns two.
        assertEquals(2, ((JSONArray) postValue("/service/ModelCacheService/getMemberByRange", range)).size());
        sql("insert into t_eb_structofent (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                + " values (206,'E13','E13',1,12,201,'E13',3,'1',3)");
        // E13 is inserted under parent 201, yet the answer is still two, because the member range
        // is served from cache.
        assertEquals(2, ((JSONArray) postValue("/service/ModelCacheService/getMemberByRange", range)).size());
        postValue("/service/BcmCacheUpdateService/publishClearAllCacheByType", "[]");
        // After clearing all caches, the range is reloaded from the table and includes E13.
        assertTrue(((JSONArray) postValue("/service/ModelCacheService/getMemberByRange", range)).contains("E13"));
    }

    /** A list plug-in that counts its refreshes. */
    public static class ListPlugin extends AbstractFormPlugin implements IRefreshList {
        /**
         * Read directly by the test to count refresh calls.
         */
        private int refreshed;

        @Override
        public void refresh() {
            refreshed++;
        }
    }

    /**
     * Builds a view with a plug-in proxy and registers it in the current session under pageId, so
     * a route can find it by that id.
     */
    private static FormView openPage(String pageId) {
        FormView view = new FormView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        view.initialize(parameter);
        view.addService(FormViewPluginProxy.class, new FormViewPluginProxy());
        SessionManager.getCurrent().addView(pageId, view);
        return view;
    }

    @Test
    void templateRefreshRefreshesTheListAndSendsItsActions() throws Exception {
        FormView list = openPage("list-1");
        ListPlugin plugin = new ListPlugin();
        list.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        FormView current = openPage("tpl-1");
        // The arguments are the list page id, then the current page id.
        postValue("/service/IBcmTemplateRefresh/refresh", "['list-1', 'tpl-1']");
        assertEquals(1, plugin.refreshed);
        // The current page must have sent exactly the list view's actions.
        assertEquals(List.of(list), current.getSentActions());
        // Null page ids do nothing, so the count stays 1.
        postValue("/service/IBcmTemplateRefresh/refresh", "[null, null]");
        assertEquals(1, plugin.refreshed);
    }

    @Test
    @SuppressWarnings("unchecked")
    void templateExportShowsTheExportFormInThePage() throws Exception {
        FormView page = openPage("rpt-1");
        // The arguments are a report-to-template map, the page id and the isReportQuery flag as
        // text.
        postValue("/service/TemplateExport/exportReport", "[{'r1': {'template': 5}}, 'rpt-1', 'true']");
        FormShowParameter shown = page.getShownForms().get(0);
        assertEquals("eb_export_gm", shown.getFormId());
        assertEquals("flexpanel4export", shown.getOpenStyle().getTargetKey());
        assertEquals("true", shown.getCustomParam("isReportQuery"));
        // The map travels Base64-serialized in the temp parameter. Decoding it shows template 5
        // kept as a Long.
        Map<String, Map<String, Long>> temp = (Map<String, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(shown.getCustomParam("temp"));
        assertEquals(5L, temp.get("r1").get("template").longValue());
        // With the flag missing and an empty page id, the route answers a non-200 status, which
        // send turns into AssertionError.
        assertThrows(AssertionError.class, () -> postValue("/service/TemplateExport/exportReport", "[{}, '']"));
    }

    @Test
    void approveRecordMessageIsTheRecordSubmittedWithinFiveSeconds() throws Exception {
        sql("insert into t_eb_approvebill (fid, fmodelid, fapproveinfo) values (" + BILL + ", 1, 'bill info')",
                "insert into t_eb_approveinforecord (fid, frelateid, ftype, fsubmittime, fapproveinfo) values"
                        + " (1, " + BILL + ", '0', '2024-05-01 10:00:00', 'fix A1'), (2, " + BILL + ", '0', '2024-05-01 11:00:00', 'fix A2')");
        // 11:00:04 is four seconds after record 2's submit time and an hour after record 1's, so
        // record 2's text is expected.
        String item = "{'businessKey': '" + BILL + "', 'time': '2024-05-01 11:00:04', 'message': 'm'}";
        assertEquals("fix A2", postValue("/service/WorkFlowBizService/getApproveRecordMessage", "[" + item + "]"));
        sql("delete from t_eb_approveinforecord");
        // With no records left, the bill's own approve info is answered.
        assertEquals("bill info", postValue("/service/WorkFlowBizService/getApproveRecordMessage", "[" + item + "]"));
    }

    /**
     * Creates the bill with entries for report processes P71 and P72 and no task process.
     */
    private static void rejectedBill() {
        sql("insert into t_eb_approvebill (fid, fmodelid) values (" + BILL + ", 1)",
                "insert into t_eb_approvebillentry (fentryid, fid, ftaskprocessid, freportprocessid) values"
                        + " (1, " + BILL + ", 0, " + P71 + "), (2, " + BILL + ", 0, " + P72 + ")");
    }

    @Test
    void notDealProcessesAreTheRejectedReportsNotYetHandled() throws Exception {
        rejectedBill();
        // The bill's reject row is active. P71's opinion is not yet handled, while P72's is.
        sql("insert into t_eb_approvebillreject (fid, fapprovebillid, fstatus, freportprocessid) values (1, " + BILL + ", '1', 0)",
                "insert into t_eb_rejectopinion (fid, freportprocessid, fisdeal, fstatus) values (1, " + P71 + ", '0', '1'),"
                        + " (2, " + P72 + ", '1', '1')");
        // Only P71 is answered, as a string, because P72 is already handled.
        assertEquals(List.of(String.valueOf(P71)), postValue("/service/WorkFlowBizService/getNotDealProcesses", "[" + BILL + "]"));
        // True while an unhandled opinion remains.
        assertEquals(true, postValue("/service/WorkFlowBizService/checkValidateForApprove", "[" + BILL + "]"));
        sql("update t_eb_rejectopinion set fisdeal = '1'");
        // Once every opinion is handled, the check answers false. It also resets the reject status
        // to '0' and clears the active opinions' status.
        assertEquals(false, postValue("/service/WorkFlowBizService/checkValidateForApprove", "[" + BILL + "]"));
        assertEquals("0", value("select fstatus from t_eb_approvebillreject"));
        assertEquals(0L, ((Number) value("select count(*) from t_eb_rejectopinion where fstatus = '1'")).longValue());
    }

    @Test
    void saveRejectOpinionsKeepsEachReportsOpinion() throws Exception {
        rejectedBill();
        // Turns on the reject-opinion parameter for model 1, opens a task at node n2 and records a
        // reader, user 2.
        sql("insert into t_eb_param_tree (fid, fcode) values (1, 'approve')",
                "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams) values (1, 1, 1, '{\"rejectopinion\":true}')",
                "insert into t_wf_task (fid, fbusinesskey, factivityid, fassigneeid) values (1, '" + BILL + "', 'n2', 1)",
                "insert into t_eb_approvebillread (fid, fapprovebillid, fuserid) values (1, " + BILL + ", 2)");
        // Only P71 gets opinion text and the must-reject flag, while relateBills lists both
        // processes.
        String saved = JSON.toJSONString(Map.of("relateBills", "[" + P71 + "," + P72 + "]",
                "rejectopinion", "{\"" + P71 + "\":\"wrong A1\"}", "mustreject", "{\"" + P71 + "\":true}"));
        // The asserts below expect this third argument to be stored as the node text "n1#张三".
        postValue("/service/WorkFlowBizService/saveRejectOpinions", JSON.toJSONString(new Object[]{BILL, saved, "张三、_and_n1"}));
        List<Map<String, Object>> opinions = rows("select freportprocessid, fmustreject, frejectopinion, fcurnodeid, fnodeid"
                + " from t_eb_rejectopinion where fstatus = '1' order by freportprocessid");
        // Both related processes get an active row, although only P71 has text.
        assertEquals(2, opinions.size());
        assertEquals("1", opinions.get(0).get("fmustreject"));
        assertEquals("wrong A1", opinions.get(0).get("frejectopinion"));
        assertEquals("n2", opinions.get(0).get("fcurnodeid"));
        assertEquals("n1#张三", opinions.get(0).get("fnodeid"));
        assertEquals("1", value("select fstatus from t_eb_approvebillreject where fapprovebillid = " + BILL));
        // Saving clears the bill's read records.
        assertEquals(0L, ((Number) value("select count(*) from t_eb_approvebillread")).longValue());
        // A null bill answers a non-200 status.
        assertThrows(AssertionError.class, () -> postValue("/service/WorkFlowBizService/saveRejectOpinions", "[null, '', '']"));
    }

    @Test
    void rejectRecordWritesBackTheCountersignNodesOpinions() throws Exception {
        rejectedBill();
        // A countersign task rejected at n3, plus a temp opinion for P71.
        sql("insert into t_wf_task (fid, fbusinesskey, factivityid, fassigneeid, fcountersign, faudittype) values"
                        + " (1, '" + BILL + "', 'n3', 1, '1', 'reject')",
                "insert into t_eb_rejectopinion_tmp (fid, freportprocessid, fmustreject, frejectopinion) values (5, " + P71 + ", '0', 'redo')");
        postValue("/service/WorkFlowBizService/rejectRecord", "[{'businessKey': '" + BILL + "', 'currentActivityId': 'n3'}]");
        // The temp opinion becomes an active, unhandled opinion, and the temp table is emptied.
        assertEquals("redo", value("select frejectopinion from t_eb_rejectopinion where fstatus = '1' and fisdeal = '0'"));
        assertEquals(0L, ((Number) value("select count(*) from t_eb_rejectopinion_tmp")).longValue());
        assertEquals("1", value("select fstatus from t_eb_approvebillreject where fapprovebillid = " + BILL));
    }
}
