/*
 * Runs a one-time repair of adjustment details: rows whose budget and final amounts are both zero
 * while the adjustment amount is not get the adjustment amount copied into the final amount. A run
 * record under a fixed key makes later upgrades skip the repair. Any failure puts the stack trace
 * into the result.
 */
package kd.epm.eb.service.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * @Description 修复编制数为0、调整数不为0而最终数为0的调整明细，最终数改为调整数
 *
 */
public class AdjustBillRepairServiceImpl implements IUpgradeService{

    private DBRoute route = new DBRoute("epm");


    /**
     * The key under which a completed repair is recorded and checked.
     */
    private static final String PLANT_KEY = "AdjustBillRepairServiceV3";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            if(!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                List<Object[]> needUpgrade = new ArrayList<>(10);

                String sql = "select fentryid,ffinaldata ,fbudgetdata ,fadjustdata"
                        + " from t_eb_adjdetail tea "
                        + " left join t_eb_adjustbill bill on tea.fid = bill.fid where tea.ffinaldata  = 0 and tea.fadjustdata !=0 and tea.fbudgetdata =0";
                // Example: a row with budget 0, adjust 500 and final 0 is selected and later gets
                // final 500; a row with budget 100 is left alone even if its final is 0.
                DataSet dataSet = DB.queryDataSet("queryApprovePassId", route, sql);
                while (dataSet.hasNext()){
                    // Each one-element array fills the single placeholder of the update below.
                    Object[] objects = new Object[1];
                    Row next = dataSet.next();
                    Long entryId = next.getLong("fentryid");

                    objects[0] = entryId;
                    needUpgrade.add(objects);
                }

                String upgradeSql = "update t_eb_adjdetail set ffinaldata = fadjustdata where fentryid = ?";
                // The record is written only when rows were updated, so a run that finds nothing
                // leaves no record and the query runs again at the next upgrade.
                if (needUpgrade.size() > 0) {
                    DB.executeBatch(route, upgradeSql, needUpgrade);
                    UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
                    result.setLog("upgrade success");
                }else {
                    result.setLog("don't need upgrade.");
                }
            }else {
                result.setLog("this script had invoke.");
            }
            result.setSuccess(true);

        } catch (Exception e) {
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
        }

        return result;
    }

}
