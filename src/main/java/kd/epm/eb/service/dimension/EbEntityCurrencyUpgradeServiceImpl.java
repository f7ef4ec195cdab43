/*
 * For each bcm model whose report type is '4', entity rows in t_eb_structofent that still point at
 * a system currency id from T_BD_Currency are repointed to the model's own currency member with
 * the same currency number. beforeExecuteSqlWithResult checks the tables and loads the system
 * currency map once. It then runs doUpgrade for every model inside one new transaction. doUpgrade
 * joins system ids to numbers and numbers to model currency ids, then batch-updates the entities.
 * updateEntityDefaultCurrency runs the same steps for a single model.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 更新eb 实体的币种
 **/
public class EbEntityCurrencyUpgradeServiceImpl implements IUpgradeService {

	private static final DBRoute db_bcm = DBRoute.of("bcm");
	private static final DBRoute db_epm = DBRoute.of("epm");

	private static final String currencySql = "select fid,fnumber from t_eb_structofcurrency where fmodelid = %s ";
	/**
	 * The two placeholders are bound in order, new currency id then entity number, which is how
	 * doUpgrade fills each parameter array.
	 */
	private static final String updateSql = "update t_eb_structofent set fcurrencyid = ? where fnumber = ? and fmodelid = %s ";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		// A missing currency table reports failure, while a missing bcm model table reports
		// success because there is nothing to upgrade.
		if(!checkTableExist(result))
			return result;
		// Loaded before the transaction starts; keys are system currency ids and values are
		// currency numbers.
		Map<String,String> dbCurrency = queryBaseCurrency();
		try(TXHandle tx = TX.requiresNew("EbEntityCurrencyUpgrade")) {
			try {
				Set<String> modelids = queryModelIds();
				// Either map being empty means no entity can be remapped, so the upgrade ends as a
				// success without touching data.
				if(modelids.size() == 0 || dbCurrency.size() == 0) {
					result.setSuccess(true);
					result.setLog("not  find  bcmModel or dbCurrency 。");
					return result;
				}
				for (String modelid : modelids) {
					doUpgrade(modelid,dbCurrency);
				}
			} catch (Exception e) {
				result.setSuccess(false);
				// Rolling back undoes the updates of models already processed in this transaction,
				// so one failing model leaves every model unchanged.
				tx.markRollback();
				result.setLog("share member errorinfo :"+e.getMessage());
				result.setErrorInfo(Arrays.toString(e.getStackTrace()));
				return result;
			}
		}
		result.setSuccess(true);
		return result;
	}


	// 查询bcm 报表类型的模型ids
	private Set<String> queryModelIds(){
		Set<String> modelIds = new HashSet<>(16);
		String sql = "select fid from t_bcm_model where freporttype = '4'";
		DataSet dataSet = DB.queryDataSet("queryEbModelIds", db_bcm, sql);
		if (dataSet!=null && !dataSet.isEmpty() && dataSet.hasNext()) {
			for (Row row : dataSet) {
				modelIds.add(row.getString("fid"));
			}
		}
		return modelIds;
	}

	   // 查询币种
		private Map<String,String> queryBaseCurrency(){
		Map<String,String> map = new HashMap<>(16);
		String sql = "select fid,fnumber from T_BD_Currency ";
		DataSet dataSet = DB.queryDataSet("queryBaseCurrency", DBRoute.of("sys"), sql);
		if (dataSet!=null && !dataSet.isEmpty() && dataSet.hasNext()) {
			for (Row row : dataSet) {
				map.put(row.getString("fid"),row.getString("fnumber"));
			}
		}
		return map;
	}

	private Map<String, String> queryModelCurrency(String modelId){
		Map<String,String> map = new HashMap<>(16);
		String sql = String.format(currencySql, modelId);
		DataSet dataSet = DB.queryDataSet("queryModelCurrency", db_epm, sql);
		if (dataSet!=null && !dataSet.isEmpty() && dataSet.hasNext()) {
			for (Row row : dataSet) {
				// Keyed by number, the reverse of the system map, so the currency number is the
				// join key: with system {101 → CNY} and model {CNY → 9001}, an entity holding 101
				// gets 9001.
				map.put(row.getString("fnumber"),row.getString("fid"));
			}
		}
		return map;
	}

	private Map<String,String> queryEntityMap(String modelId,Collection<String> collections){
		Map<String,String> map = new HashMap<>(16);
		StringBuilder sb = new StringBuilder("select fnumber,fcurrencyid from t_eb_structofent where fmodelid = ");
		sb.append(modelId).append(" and ");
		sb.append("fcurrencyid in (");
		// The ids are joined unquoted; both callers return before reaching here when the system
		// map is empty, so the list is never empty.
		sb.append(String.join(",", collections));
		sb.append(')');
		DataSet dataSet = DB.queryDataSet("queryEntityNumbers", db_epm, sb.toString());
		if (dataSet!=null && !dataSet.isEmpty() && dataSet.hasNext()) {
			for (Row row : dataSet) {
				// Rows sharing an entity number collapse to the last one read, but the update
				// matches on number and so changes all of them.
				map.put(row.getString("fnumber"), row.getString("fcurrencyid"));
			}
		}
		return map;
	}

	private void updateEntityCurrency(List<Object[]> params,String modelid){
		String sql = String.format(updateSql, modelid);
		DB.executeBatch(db_epm, sql, params);
	}

	// 检查表结构是否正常
	private boolean checkTableExist(UpgradeResult result){
		if (!DB.exitsTable(DBRoute.of("sys"), "T_BD_Currency")) {
			result.setSuccess(false);
			result.setLog("T_BD_Currency does't exist, please check table.");
			return false;
		}
		if (!DB.exitsTable(db_bcm, "t_bcm_model")) {
			result.setSuccess(true);
			result.setLog("t_bcm_model does't exist, don't need upgrade.");
			return false;
		}
		return true;
	}


	private void doUpgrade(String modelid,Map<String,String> dbCurrency){
		List<Object[]> params = new ArrayList<>(10);
		Map<String,String> modelCurrencyMap = queryModelCurrency(modelid);
		Map<String,String> queryEntityNumbers = queryEntityMap(modelid,dbCurrency.keySet());
		for (Map.Entry<String, String> entry : queryEntityNumbers.entrySet()) {
			Object[] param = new Object[2];
			// The entity's system currency id is translated to a currency number; entities with no
			// match are left unchanged.
			String dbCurrencyNum = dbCurrency.get(entry.getValue()); // fnumber
			if (dbCurrencyNum == null) {
				continue;
			}
			String ebCurrencyId = modelCurrencyMap.get(dbCurrencyNum);
			// This is skipped when the model has no currency member with that number.
			if (ebCurrencyId == null) {
				continue;
			}
			param[0] = ebCurrencyId;
			param[1] = entry.getKey();
			params.add(param);
		}
		//更新实体币种
		if (params.size() > 0) {
			updateEntityCurrency(params, modelid);
		}
	}

	/**
	 * 升级单个模型
	 * @param modelid
	 */
	public void updateEntityDefaultCurrency(String modelid) {
		Map<String,String> dbCurrency = queryBaseCurrency();
		if (dbCurrency.size() == 0) {
			return;
		}
		try(TXHandle tx = TX.requiresNew("EbEntityCurrencyUpgrade")) {
			try {
				doUpgrade(modelid,dbCurrency);
			} catch (Exception e) {
				// The failure is rolled back but not reported, so the caller cannot tell whether
				// the model was updated.
				tx.markRollback();
			}
		}
	}
}
