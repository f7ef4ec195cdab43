/*
 * For each eb model whose report type is '7', every entity row except the one numbered 'Entity'
 * has its currency set to that model's CNY currency member. Models with id 0, or without a CNY
 * member, are skipped. All updates run in one new transaction, and any exception rolls back the
 * whole run.
 */
package kd.epm.eb.service.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class EntityCurrencyUpgradeServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try(TXHandle tx = TX.requiresNew("entityCurrencyUpdate")) {
			try {
				List<Long> modelids = queryModel();
				for (Long modelid : modelids) {
					if (modelid == 0) {
						continue;
					}
					long cnyId = queryCurrencyCNYId(modelid);
					// A return of 0 is the not-found signal from queryCurrencyCNYId, so this model
					// keeps its entity currencies.
					if (cnyId == 0) {
						continue;
					}
					updateEntityCurrency(modelid, cnyId);
				}
				result.setSuccess(Boolean.TRUE);
			} catch (Exception e) {
				result.setSuccess(Boolean.FALSE);
				result.setLog(e.getMessage());
				// The success flag is set only after the loop finishes, so a failure reports false
				// and undoes every model's update.
				tx.markRollback();
			}
		}
		return result;
	}

	private List<Long> queryModel() {
		String sql = "select fid from t_eb_model where freporttype = '7'";
		List<Long> modelIds = new ArrayList<>(10);
		DataSet dataSet = DB.queryDataSet("EntityCurrencyUpgradeServiceImpl.queryModel", DBRoute.of("epm"), sql);
		if (!dataSet.isEmpty()) {
			while (dataSet.hasNext()) {
				modelIds.add(dataSet.next().getLong("fid"));
			}
		}
		return modelIds;
	}

	private Long queryCurrencyCNYId(long modelid) {
		String sql = "select fid from t_eb_structofcurrency where fnumber = 'CNY' and fmodelid = " + modelid;
		DataSet dataSet = DB.queryDataSet("EntityCurrencyUpgradeServiceImpl.queryCurrencyCNY", DBRoute.of("epm"), sql);
		if (!dataSet.isEmpty()) {
			if (dataSet.hasNext()) {
				// Only the first matching row is used if a model has several CNY members.
				return dataSet.next().getLong("fid");
			}
		}
		return 0L;
	}

	private void updateEntityCurrency(long modelid, long cnyId) {
		// The row numbered 'Entity' is excluded, so its currency stays as it was.
		String sql = "update t_eb_structofent set fcurrencyid = "+ cnyId +" where fmodelid = " + modelid + " and fnumber != 'Entity'";
		DB.execute(DBRoute.of("epm"), sql);
	}
}
