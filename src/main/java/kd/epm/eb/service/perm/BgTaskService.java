/*
 * Helpers for granting model-level user permissions. queryExitUserIdAndModelId loads existing
 * permission rows keyed "userId!!modelId". removeSameId splits the candidate keys into new keys
 * and existing row ids. insertDataToUserPerm creates rows for the new keys and appends their
 * generated ids. insertDataToUserPermDetail writes one detail row per collected id. Callers run
 * them in that order, passing the same needInsertDetail list through, and every write goes to the
 * sys route.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;

public class BgTaskService {

	private static final String DIM_TYPE = "DIM_EPM_MODEL";

	public BgTaskService() {
	}

	// 在UserPerm中新增数据后需要在对应的detail新增一条基础数据
	public static void insertDataToUserPermDetail(List<String> needInsertDetail) {
		if (needInsertDetail == null || needInsertDetail.size() == 0) {
			return;
		}

		StringBuilder stringBuilder = new StringBuilder(
				"INSERT INTO t_perm_userpermdetail VALUES (?,?,?,?,?,?,?,?,?)");

		List<Object[]> sqlParams = new ArrayList<Object[]>();
		needInsertDetail.forEach(d -> {
			// A fresh detail id is generated for each row. The collected permission id fills the
			// first column and the other values are fixed, so the positions must follow the
			// table's column order.
			sqlParams.add(new Object[] { d, DBServiceHelper.genStringIds("t_perm_userpermdetail", 1)[0], 0, "10",
					"47150e89000000ac",
					"eb_executetask", "/Y7WRJVSYD+N", "1", 0 });

		});
		DB.executeBatch(DBRoute.of("sys"), stringBuilder.toString(), sqlParams);
	}

	// 不存在的数据插入到UserPerm中
	public static void insertDataToUserPerm(List<String> executeAndModelId_new, List<String> needInsertDetail) {
		if (executeAndModelId_new == null || executeAndModelId_new.size() == 0) {
			return;
		}

		StringBuilder stringBuilder = new StringBuilder("INSERT INTO t_perm_userperm VALUES (?,?,?,?,?)");

		String[] id;
		List<Object[]> sqlParams = new ArrayList<>(executeAndModelId_new.size());
		for (String executeAndModelId : executeAndModelId_new) {
			// Each key must be "userId!!modelId" with both parts numeric; a non-numeric part
			// throws NumberFormatException before the batch is executed. The new id is added to
			// needInsertDetail so that the row also gets a detail entry.
			id = DBServiceHelper.genStringIds("t_perm_userperm", 1);
			sqlParams.add(new Object[] { id[0], Long.parseLong(executeAndModelId.split("!!")[0]),
					Long.parseLong(executeAndModelId.split("!!")[1]), 0, DIM_TYPE });

			needInsertDetail.add(id[0]);
		}

		DB.executeBatch(DBRoute.of("sys"), stringBuilder.toString(), sqlParams);
	}

	// map包含的数据需要移除
	public static List<String> removeSameId(List<String> executeAndModelIds, Map<String, String> userAndModelIds,
			List<String> needInsertDetail) {

		if (executeAndModelIds == null || executeAndModelIds.isEmpty() || userAndModelIds == null
				|| needInsertDetail == null) {
			return new ArrayList<>();
		}

		List<String> needInsert = new ArrayList<String>(executeAndModelIds.size());
		for (String executeAndModelId : executeAndModelIds) {
			// For example, candidates [1!!7, 2!!7] with existing {1!!7 → A} return [2!!7] and add
			// A to needInsertDetail, so existing permission rows also receive a detail row.
			if (!userAndModelIds.containsKey(executeAndModelId)) {
				needInsert.add(executeAndModelId);
				continue;
			}
			needInsertDetail.add(userAndModelIds.get(executeAndModelId));
		}
		return needInsert;
	}

	// 查询userPerm中存在的用户id和模型id
	public static Map<String, String> queryExitUserIdAndModelId() {
		Map<String, String> map = new HashMap<String, String>(16);
		StringBuilder stringBuilder = new StringBuilder(
				"select fuserid, forgid,fid from t_perm_userperm where fdimtype = 'DIM_EPM_MODEL'");
		DB.query(DBRoute.of("sys"), stringBuilder.toString(), rs -> {
			while (rs.next()) {
				// The key matches the "userId!!modelId" format of the candidates; if two rows
				// share a key, the later fid wins.
				map.put(rs.getString("fuserid") + "!!" + rs.getString("forgid"), rs.getString("fid"));
			}
			return map;
		});
		return map;
	}

}
