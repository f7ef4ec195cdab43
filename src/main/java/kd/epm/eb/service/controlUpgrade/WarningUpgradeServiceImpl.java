/*
 * Runs as an upgrade step that, inside one new transaction, reads bill-structure fids by fnumber
 * from t_eb_structofbill and uses them to attach bills to their parent node, mark preset WARNING
 * registrations with business system and unit fids, and point registration data at bill fids. It
 * then deletes preset expense-share and warning rows when other rows for the same field table
 * exist. Every step keys off the map returned by getStructOfBill, so rows missing from
 * t_eb_structofbill simply skip their updates. Any Exception rolls back the whole transaction and
 * is written into the UpgradeResult; otherwise the result reports success.
 */
package kd.epm.eb.service.controlUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 预警升级
 */
public class WarningUpgradeServiceImpl implements IUpgradeService {

    /**
     * These eleven values are the fnumber values looked up in t_eb_structofbill; the seven er_
     * values are also used as FFIELDTABLE values in the registration tables.
     */
    public static final String esc = "ESC";

    public static final String exp = "exp";

    public static final String tra = "tra";

    public static final String em = "em";

    public static final String dailyapplybill = "er_dailyapplybill";

    public static final String dailyloanbill = "er_dailyloanbill";

    public static final String dailyreimbursebill = "er_dailyreimbursebill";

    public static final String tripreqbill = "er_tripreqbill";

    public static final String tripreimbursebill = "er_tripreimbursebill";

    public static final String publicreimbursebill = "er_publicreimbursebill";

    public static final String expensesharebill = "er_expensesharebill";

    /**
     * All four arguments are ignored; updateParentId fills in the result's success flag, log and
     * error info.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        this.updateParentId(result);

        return result;
    }

    /**
     * get billId
     * */
    private Map<String,Long> getStructOfBill(){
        // Numbers that have no row are simply absent from the map, so callers test containsKey
        // before each use; if two rows share a fnumber, the row read later overwrites the earlier
        // one.
        Map<String,Long> result = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        String fields = "fid,fnumber";
        // The eleven constants are each quoted and joined with commas into an IN list, for example
        // 'ESC','exp','tra',... ending with 'er_expensesharebill'.
        String billTypeStr = String.format("'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'",
                esc, exp, tra, em, dailyapplybill, dailyloanbill, dailyreimbursebill, tripreqbill, tripreimbursebill, publicreimbursebill, expensesharebill);
       String whereStr = " where fnumber in (" + billTypeStr + ") ";
        sb.append("select ").append(fields).append(" from t_eb_structofbill ")
            .append(whereStr);
        // The null check on ds means a missing DataSet yields an empty map rather than an
        // exception.
        try (DataSet ds = DB.queryDataSet("WarningUpgradeServiceImpl_getStructOfBill", DBRoute.of("epm"), sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                result.put(row.getString("fnumber"),row.getLong("fid"));
            }
        }
        return result;
    }

    /**
     * 更新单据上级及预置的预警方案
     */
    public void updateParentId(UpgradeResult result){

        //业务升级用requiresnew开启事务
        try(TXHandle tx = TX.requiresNew("WarningUpgradeServiceImpl")){
            try {
                // The map is read once, at the start, and every later step decides from it whether
                // to run.
                Map<String,Long> structOfBillMap = this.getStructOfBill();
                // Both er_publicreimbursebill and er_expensesharebill receive the exp row's fid as
                // FPARENTID; neither update runs when exp has no row.
                if(structOfBillMap.containsKey(exp)){
                    String updateSql = "UPDATE T_EB_STRUCTOFBILL SET FPARENTID=? WHERE FNUMBER = 'er_publicreimbursebill' ";
                    DB.execute(DBRoute.of("epm"),updateSql,new Object[]{structOfBillMap.get(exp)});
                }
                if(structOfBillMap.containsKey(exp)){
                    String updateSql = "UPDATE T_EB_STRUCTOFBILL SET FPARENTID=? WHERE FNUMBER = 'er_expensesharebill' ";
                    DB.execute(DBRoute.of("epm"),updateSql,new Object[]{structOfBillMap.get(exp)});
                }
                // Each entry is {bill fid, bill field table}, collected for the t_eb_conbizregdata
                // batch update near the end.
                List<Object[]> batchParams = new ArrayList<>();
                // The placeholders are filled in order: fisprefab gets "1", FBIZSYSTEMID gets the
                // parent fid and FBIZUNITID gets the bill's own fid; for er_dailyapplybill that is
                // {"1", fid of exp, fid of er_dailyapplybill}.
                String baseUpdateSql = "update T_EB_BGCONTROLBIZREG set fisprefab= ? ,FBIZSYSTEMID= ?,FBIZUNITID= ? ";
                // Each block needs both the parent row and the bill row; its fixed FID selects one
                // WARNING registration, and clearWarningField later passes the same FID as the
                // preset it keeps or removes.
                if(structOfBillMap.containsKey(exp)&&structOfBillMap.containsKey(dailyapplybill)){
                    String curSql = baseUpdateSql + String.format("  where FTYPE='WARNING' AND FID = %s",
                            "906306271139990551");
                    DB.execute(DBRoute.of("epm"),curSql, new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(dailyapplybill)});
                    Object[] param = {structOfBillMap.get(dailyapplybill),dailyapplybill};
                    batchParams.add(param);
                }
                if(structOfBillMap.containsKey(exp)&&structOfBillMap.containsKey(dailyloanbill)){
                    String curSql = baseUpdateSql + String.format(" where FTYPE='WARNING'  AND FID = %s",
                            "906306495493311513");
                    DB.execute(DBRoute.of("epm"),curSql, new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(dailyloanbill)});
                    Object[] param = {structOfBillMap.get(dailyloanbill),dailyloanbill};
                    batchParams.add(param);
                }
                if(structOfBillMap.containsKey(exp)&&structOfBillMap.containsKey(dailyreimbursebill)){
                    String curSql = baseUpdateSql + String.format(" where FTYPE='WARNING'  AND FID = %s",
                            "906306776729783324");
                    DB.execute(DBRoute.of("epm"),curSql, new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(dailyreimbursebill)});
                    Object[] param = {structOfBillMap.get(dailyreimbursebill),dailyreimbursebill};
                    batchParams.add(param);
                }
                // The two trip bills take the tra row as business system, while the other blocks
                // use exp.
                if(structOfBillMap.containsKey(tra)&&structOfBillMap.containsKey(tripreqbill)){
                    String curSql = baseUpdateSql + String.format(" where FTYPE='WARNING'  AND FID = %s",
                            "906306982552563740");
                    DB.execute(DBRoute.of("epm"),curSql, new Object[]{"1",structOfBillMap.get(tra),structOfBillMap.get(tripreqbill)});
                    Object[] param = {structOfBillMap.get(tripreqbill),tripreqbill};
                    batchParams.add(param);
                }
                if(structOfBillMap.containsKey(tra)&&structOfBillMap.containsKey(tripreimbursebill)){
                    String curSql = baseUpdateSql + String.format(" where FTYPE='WARNING'  AND FID = %s",
                            "906307179676568586");
                    DB.execute(DBRoute.of("epm"),curSql, new Object[]{"1",structOfBillMap.get(tra),structOfBillMap.get(tripreimbursebill)});
                    Object[] param = {structOfBillMap.get(tripreimbursebill),tripreimbursebill};
                    batchParams.add(param);
                }
                if(structOfBillMap.containsKey(exp)&&structOfBillMap.containsKey(publicreimbursebill)){
                    String curSql = baseUpdateSql + String.format(" where FTYPE='WARNING'  AND FID = %s",
                            "906349596094001181");
                    DB.execute(DBRoute.of("epm"),curSql, new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(publicreimbursebill)});
                    Object[] param = {structOfBillMap.get(publicreimbursebill),publicreimbursebill};
                    batchParams.add(param);
                }
				// Unlike the blocks above, this one matches on ffieldtable with no FID or FTYPE
				// filter, so every registration for er_expensesharebill gets the same three
				// values.
				if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(expensesharebill)) {
					String curSql = baseUpdateSql + String.format(" where ffieldtable='%s'", expensesharebill);
					DB.execute(DBRoute.of("epm"), curSql,
							new Object[] { "1", structOfBillMap.get(exp), structOfBillMap.get(expensesharebill) });
					Object[] param = { structOfBillMap.get(expensesharebill), expensesharebill };
					batchParams.add(param);
				}
                //超预算字段设为预置
                String sql ="update T_EB_CONBIZREGENTITY set FISPREFAB=?  where fnumber='isoverbudget'";
                // Runs whatever the map contains.
                DB.execute(DBRoute.of("epm"), sql, new Object[]{"1"});
                //更新业务注册数据的单据
                if(batchParams.size() >0){
                    String baseUpdateSql2 = "update t_eb_conbizregdata set fbill= ? where FFIELDTABLE = ? ";
                    DB.executeBatch(DBRoute.of("epm"),baseUpdateSql2,batchParams);
                }
				//存在其他费用分摊单时清除预置费用分摊单
				this.clearPresetExpenseshareBill(expensesharebill, 957026506926808065L);

                //存在其他预警方案时清除预置预警方案
				this.clearWarningField();

                result.setSuccess(true);
            }
            catch(Exception e){
                // The rollback undoes every update and delete made in this transaction, not only
                // the step that failed.
                tx.markRollback();
                result.setSuccess(false);
                // The stack frames are joined with CRLF into the error info, while the log
                // receives only the exception message.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for(StackTraceElement ele : arr){
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
            }
        }
    }

	/**
	 * 存在其他费用分摊单时清除预置费用分摊单
	 */
	private void clearPresetExpenseshareBill(String bill, Long fid) {
		// Only whether at least one other er_expensesharebill structure row exists matters here;
		// the ids collected are used only for that count.
		String billSql = "SELECT fid FROM T_EB_STRUCTOFBILL WHERE FFIELDTABLE='er_expensesharebill' and fid !=" + fid;
		List<Long> existsIds = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("WarningUpgradeServiceImpl_clearPresetBill", DBRoute.of("epm"), billSql, null)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				existsIds.add(row.getLong("fid"));
			}
		}
		if (existsIds.size() > 0) {
			// Deletions run from dependent rows upward: entity rows of the registration data whose
			// FBILL is fid, then that data, then localized registration rows whose FBIZUNITID is
			// fid, then those registrations, then the structure's localized and main rows. Each
			// subquery reads a table that has not been cleared yet, so the order matters.
			String sql1 = String.format(
					"DELETE FROM T_EB_CONBIZREGENTITY WHERE FID IN (SELECT FID FROM T_EB_CONBIZREGDATA WHERE FBILL = %s)",
					fid);
			DB.execute(DBRoute.of("epm"), sql1);
			String sql2 = String.format("DELETE FROM T_EB_CONBIZREGDATA WHERE FBILL = %s",
					fid);
			DB.execute(DBRoute.of("epm"), sql2);
			String sql3 = String.format(
					"DELETE FROM T_EB_BGCONTROLBIZREG_L WHERE FID IN (SELECT FID FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = %s)",
					fid);
			DB.execute(DBRoute.of("epm"),  sql3);
			String sql4 = String.format("DELETE FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = %s",
					fid);
			DB.execute(DBRoute.of("epm"),  sql4);
			// 删除单据结构信息
			String sql5 = String.format("DELETE FROM T_EB_STRUCTOFBILL_L WHERE FID = %s",
					fid);
			DB.execute(DBRoute.of("epm"),  sql5);
			String sql6 = String.format("DELETE FROM T_EB_STRUCTOFBILL WHERE FID = %s",
					fid);
			DB.execute(DBRoute.of("epm"),  sql6);
		}
	}

	/**
	 * 清除单据字段预警方案
	 */
	private void clearWarningField() {
		// Each call pairs a bill's registration fid, matching the FID updated in updateParentId,
		// with its registration-data fid; er_expensesharebill is not listed here and is handled by
		// clearPresetExpenseshareBill.
		String type = "WARNING";
		this.clearWarningFieldByBill(dailyapplybill, type, 906306271139990551L, 906306420188777472L);
		this.clearWarningFieldByBill(dailyloanbill, type, 906306495493311513L, 906306595082865664L);
		this.clearWarningFieldByBill(dailyreimbursebill, type, 906306776729783324L, 906306921802370048L);
		this.clearWarningFieldByBill(tripreqbill, type, 906306982552563740L, 906307085170510848L);
		this.clearWarningFieldByBill(tripreimbursebill, type, 906307179676568586L, 906307256012901376L);
		this.clearWarningFieldByBill(publicreimbursebill, type, 906349596094001181L, 906349788872707072L);
	}

    /**
     * 存在其他预警方案时清除指定单据的预置预警方案
     * @param bill 单据字段表
     * @param type 预警方案类型
     * @param bizRegFid 预警方案fid
     * @param bizRegDataFid 预警方案记录fid
     */
    private void clearWarningFieldByBill(String bill, String type, Long bizRegFid, Long bizRegDataFid){
        // Finds registrations of the given type for the same field table other than the preset
        // one; for example, if er_dailyloanbill has one more WARNING row, registration
        // 906306495493311513 and data row 906306595082865664 are deleted.
        String billSql = String.format("SELECT fid FROM T_EB_BGCONTROLBIZREG WHERE FFIELDTABLE='%s' AND FTYPE='%s' AND fid !=%s", bill, type, bizRegFid);
        List<Long> existsId = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("WarningUpgradeServiceImpl_clearWarningField", DBRoute.of("epm"), billSql, null)) {
            while(ds != null && ds.hasNext()) {
                Row row = ds.next();
                existsId.add(row.getLong("fid"));
            }
        }
        if (existsId.size() > 0) {
			// Entity rows are removed before their data row, and localized registration rows
			// before the main registration row.
			String sql1 = String.format("DELETE FROM T_EB_CONBIZREGENTITY WHERE FID = %s", bizRegDataFid);
			DB.execute(DBRoute.of("epm"), sql1);
			String sql2 = String.format("DELETE FROM T_EB_CONBIZREGDATA WHERE FID = %s", bizRegDataFid);
			DB.execute(DBRoute.of("epm"), sql2);
			String sql3 = String.format("DELETE FROM T_EB_BGCONTROLBIZREG_L WHERE FID = %s", bizRegFid);
			DB.execute(DBRoute.of("epm"), sql3);
			String sql4 = String.format("DELETE FROM T_EB_BGCONTROLBIZREG WHERE FID = %s", bizRegFid);
			DB.execute(DBRoute.of("epm"), sql4);
		}
	}
}
