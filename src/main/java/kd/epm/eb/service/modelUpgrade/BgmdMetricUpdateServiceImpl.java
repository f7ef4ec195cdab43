/*
 * Sets the decimal places of metric members by data type. Types matching MetricDataTypeEnum
 * CURRENCY and RATE get 2; NONMONETARY gets 0. beforeExecuteSqlWithResult runs excute in a new
 * transaction. excute reads the candidate metric rows, groups their ids by type and passes each
 * non-empty group to updateData as one batch.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;

public class BgmdMetricUpdateServiceImpl implements IUpgradeService {
    private static final Log loger = LogFactory.getLog(BgmdMetricUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String logString = "BgmdMetricUpdateServiceImpl";
        
        // requiresNew gives these updates their own transaction, so a failure rolls back only
        // them. The message goes to the log and the stack trace, one frame per line, to errorInfo.
        try (TXHandle tx = TX.requiresNew(logString)) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    private void excute() {
        // The SQL picks the candidate type codes, and each row is then matched against the enum
        // indexes. A row matching none of the three is read but not updated.
        String sql = "select  fid ,fdatatype,flongnumber from t_eb_structofmetric tes  where tes.fdatatype  in ('1','2','5') ";
        DataSet ds = DB.queryDataSet("BgmdMetricUpdateServiceImpl", BgBaseConstant.epm, sql);
        Set<Long> currency = new HashSet<>(16);
        Set<Long> rate = new HashSet<>(16);
        Set<Long> nonmonetary = new HashSet<>(16);
        while (ds.hasNext()) {
            Row next = ds.next();
            String fdatatype = next.getString("fdatatype");
            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(fdatatype)) {
                currency.add(next.getLong("fid"));
                continue;
            }

            if (MetricDataTypeEnum.RATE.getIndex().equals(fdatatype)) {
                rate.add(next.getLong("fid"));
                continue;
            }

            if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(fdatatype)) {
                nonmonetary.add(next.getLong("fid"));
            }
        }
        // Currency and rate metrics both get 2 decimal places; nonmonetary metrics get 0.
        if (CollectionUtils.isNotEmpty(currency)) {
            updateData(currency, 2);
        }
        if (CollectionUtils.isNotEmpty(rate)) {
            updateData(rate, 2);
        }
        if (CollectionUtils.isNotEmpty(nonmonetary)) {
            updateData(nonmonetary, 0);
        }
    }


    /**
     * Builds one parameter row per id, with the decimal count first to match the placeholder
     * order. For example, ids {7, 9} with 2 give rows [2,7] and [2,9], sent as a single batch.
     */
    private void updateData(Set<Long> fids, int decimalNum) {
        String updateSql = "update t_eb_structofmetric  set fdecimalnum  = ? where fid  = ? ";
        List<Object[]> params = new ArrayList<>(16);
        for (Long aLong : fids) {
            Long fid = aLong;
            Object[] param = new Object[2];
            param[0] = decimalNum;
            param[1] = fid;
            params.add(param);
        }
        loger.info("params:{}", params);
        DB.executeBatch(DBRoute.of("epm"), updateSql, params);
    }
}
