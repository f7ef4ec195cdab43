/*
 * For every model found in the bcm model table, switches the model dimension type of permission
 * rows from the bcm value to the epm value, in both the user-role and the user-permission tables.
 * Both updates run in one transaction, so a failure rolls back both and logs the exception
 * message.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class EbBcmPermUpServiceImpl implements IUpgradeService {

	public EbBcmPermUpServiceImpl() {
	}

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// 如果存在bcm模型则更新权限内模型字段
		List<Long> modelIds = queryModelId();
		// The model query runs before the transaction and outside the try, so its failure is
		// thrown rather than reported in the result.
		try (TXHandle tx = TX.required("EbBcmPermUpServiceImpl")) {
			try {
				// 更新UserRole权限中关联模型的类型
				updataPermByUserRole(modelIds);
				// 更新UserPerm权限中关联模型的类型
				updataPermByUserPerm(modelIds);
				result.setSuccess(true);
			} catch (Exception e) {
				tx.markRollback();
				result.setSuccess(false);
				result.setLog(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Each model id becomes a one-element parameter array. Only rows that still carry the bcm type
	 * match, so running the step again changes nothing further.
	 */
	private void updataPermByUserPerm(List<Long> modelIds) {
		if (modelIds == null || modelIds.isEmpty()) {
			return;
		}
		StringBuilder stringBuilder = new StringBuilder(
				"UPDATE t_perm_userperm SET FDIMTYPE = 'DIM_EPM_MODEL' where forgid =? and FDIMTYPE = 'DIM_BCM_MODEL'");

		List<Object[]> sqlParams = new ArrayList<>(modelIds.size());
		modelIds.forEach(d -> {
			sqlParams.add(new Long[] { d });
		});
		DB.executeBatch(DBRoute.of("sys"), stringBuilder.toString(), sqlParams);

	}

	/**
	 * The user-role table uses its own pair of type literals, which differ from those used in the
	 * user-permission table.
	 */
	private void updataPermByUserRole(List<Long> modelIds) {
		if (modelIds == null || modelIds.isEmpty()) {
			return;
		}

		StringBuilder stringBuilder = new StringBuilder(
				"UPDATE T_PERM_USERROLE SET FDIMTYPE = 'epm_model' where forgid =? and FDIMTYPE = 'bcm_model'");

		List<Object[]> sqlParams = new ArrayList<>(modelIds.size());
		modelIds.forEach(d -> {
			sqlParams.add(new Long[] { d });
		});
		DB.executeBatch(DBRoute.of("sys"), stringBuilder.toString(), sqlParams);
	}

	private List<Long> queryModelId() {
		List<Long> modelIds = new ArrayList<Long>(10);
		// If the table does not exist the list stays empty, both updates return at once, and the
		// step reports success.
		if (DB.exitsTable(DBRoute.of("bcm"), "t_bcm_model")) {
			// 查询报表类型为4的模型
			String sql = "select fid from t_bcm_model where freporttype = ?";
			// The filter value is bound as a char parameter.
			DB.query(DBRoute.of("bcm"), sql, new Object[]{'4'}, rs -> {
				while (rs.next()) {
					Long modelId = rs.getLong("fid");
					modelIds.add(modelId);
				}
				return modelIds;
			});
		}
		return modelIds;
	}

}
