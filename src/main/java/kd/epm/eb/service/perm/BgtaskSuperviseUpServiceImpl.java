/*
 * Upgrade step that gives each task supervisor a model permission for every model whose tasks they
 * supervise. Supervisor and model pairs come from the epm route, and BgTaskService then inserts
 * the missing permission rows and the detail rows in one transaction.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BgtaskSuperviseUpServiceImpl implements IUpgradeService {

	public BgtaskSuperviseUpServiceImpl() {
	}

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		List<String> needInsertDetail = new ArrayList<String>(16);
		// Supervise和modelId
		List<String> executeAndModelId = querySupervisorAndModelId();
		// The supervisor query above runs outside this transaction and try, so only failures in
		// the BgTaskService steps are rolled back and reported in the result log.
		try (TXHandle tx = TX.required("BgtaskSuperviseUpServiceImpl")) {
			try {
				// userPerm中已存在的userId和modelId
				Map<String, String> userAndModelId = BgTaskService.queryExitUserIdAndModelId();

				// userPerm中不存在的数据
				List<String> executeAndModelId_new = BgTaskService.removeSameId(executeAndModelId, userAndModelId,
						needInsertDetail);

				// 不存在的数据插入到UserPerm中
				BgTaskService.insertDataToUserPerm(executeAndModelId_new, needInsertDetail);
				// 并在detail中插入基础数据
				BgTaskService.insertDataToUserPermDetail(needInsertDetail);
				result.setSuccess(true);
			} catch (Exception e) {
				tx.markRollback();
				result.setSuccess(false);
				result.setLog(e.getMessage());
			}
		}
		return result;
	}

	private List<String> querySupervisorAndModelId() {
		List<String> list = new ArrayList<>(16);
		// The supervisor row is joined to its task process by the shared fid and to the task by
		// ftaskid; distinct removes repeated pairs, and each pair becomes a "supervisor!!model"
		// key.
		StringBuilder stringBuilder = new StringBuilder(
				"select distinct ts.fsupervisorid, tk.fmodelid from t_eb_taskprosupervisor ts, t_eb_taskprocess tp, t_eb_task tk where ts.fid = tp.fid and tp.ftaskid = tk.fid");

		DB.query(DBRoute.of("epm"), stringBuilder.toString(), rs -> {
			while (rs.next()) {
				list.add(rs.getString("fsupervisorid") + "!!" + rs.getString("fmodelid"));
			}
			return list;
		});
		return list;

	}

}
