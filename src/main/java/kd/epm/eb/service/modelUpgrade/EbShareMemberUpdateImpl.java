/*
 * Copies share members (rows whose fstoragetype is '3') from three structure tables in the bcm
 * database into t_eb_dimsharemember in the epm database, for every model whose freporttype is '4',
 * as an upgrade step that runs before the SQL scripts. beforeExecuteSqlWithResult first checks
 * that both tables exist. Inside a new transaction it then collects the model ids and deletes the
 * target rows for those models. Next it gathers the rows from each source table into one shared
 * list and batch-inserts them. An exception marks the transaction for rollback and reports
 * failure.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class EbShareMemberUpdateImpl implements IUpgradeService {

	private static final DBRoute db_bcm = DBRoute.of("bcm");
	private static final DBRoute db_epm = DBRoute.of("epm");
	/**
	 * Source tables, filled by the static block. Their order decides which table's column list
	 * becomes the insert column list.
	 */
	private static final List<String> bcmTable = new ArrayList<>(3);

	/**
	 * Has three placeholders: the table twice (once for the main table, once for its _L language
	 * table) and the comma-joined model ids. The aliases rename fissysmember and FCOPYFROM, and
	 * the result column names are reused directly as target column names. The left join on zh_CN
	 * keeps members that have no name row, with a null fname.
	 */
	private static final String querySql = "select "
			+ "t.fid,"
			+ "t.fnumber ,"
			+ "t.flongnumber,"
			+ "t.fparentid,"
			+ "t.fseq,"
			+ "t.fstoragetype,"
			+ "t.flevel,"
			+ "t.fisleaf,"
			+ "t.fdimensionid,"
			+ "t.fmodelid,"
			+ "t.fissysmember as fmembersource,"
			+ "t.fenable,"
			+ "t.fstatus,"
			+ "t.fmodifierid,"
			+ "t.fcreatetime,"
			+ "t.fmodifytime,"
			+ "t.fcreatorid,"
			+ "t.FCOPYFROM as fmemberid,"
			+ "L.fname "
			+ "from %s t left join %s_L L on t.fid = l.fid and L.FLOCALEID = 'zh_CN' where t.fstoragetype = '3' and t.fmodelid in ( %s )";

	static {
		bcmTable.add("t_bcm_structofaccount");
		bcmTable.add("t_bcm_structofent");
		bcmTable.add("t_bcm_structofdefined");
	}

	/**
	 *
	 * @param ver
	 *            当前升级的版本号
	 * @param iteration
	 *            当前升级的迭代号
	 * @param dbKey
	 *            数据库标识
	 * @param sqlFileName
	 *            当前升级脚本运行的sql文件名称
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		// 检查表是否存在
		if (!checkTableExist(result)) {
			return result;
		}

		// 更新数据
		try (TXHandle tx = TX.requiresNew("shareMemberUpdate")) {
			try {
				// 查询所有模型id
				Set<String> modelids = queryModelIds();
				// With no models, nothing is deleted or inserted, yet the result is still
				// successful.
				if (modelids.size() > 0) {
					// 1 删除表的数据
					deleteShareMember(modelids);

					List<Object[]> members = new ArrayList<>(10);
					// Holds the first non-null column list. Every source query uses the same
					// select list, so any table's names fit all the collected rows.
					String fileds = null;

					// 2 查询出所有的共享成员数据
					for (String table : bcmTable) {
						String fileNames = queryShareMembers(modelids, table, members);
						if (fileds == null && fileNames != null) {
							fileds = fileNames;
						}
					}
					// 3 插入到共享成员表中
					if (fileds != null && members.size() > 0) {
						insertShareMembers(members, fileds);
					} else {
						result.setLog("no data to uptate");
					}
				} else {
					result.setLog("model is empty");
				}
				// 全部执行完再设置为true
				result.setSuccess(true);
			} catch (Exception e) {
				result.setSuccess(false);
				// The rollback also undoes the earlier delete, so a failed insert does not leave
				// the models without share members.
				tx.markRollback();
				result.setLog("share member errorinfo :" + e.getMessage());
				result.setErrorInfo(Arrays.toString(e.getStackTrace()));
			}
		}
		return result;
	}

	/**
	 * 查询报表类型为4的模型id
	 */
	private Set<String> queryModelIds() {
		Set<String> modelIds = new HashSet<>(16);
		String sql = "select fid from t_bcm_model where freporttype = '4'";
		// Returns an empty set when no model matches, and the caller treats that as "model is
		// empty".
		DataSet dataSet = DB.queryDataSet("queryEbModelIds", db_bcm, sql);
		if (dataSet != null && !dataSet.isEmpty() && dataSet.hasNext()) {
			for (Row row : dataSet) {
				modelIds.add(row.getString("fid"));
			}
		}
		return modelIds;
	}

	/**
	 *  生成查询语句查询出共享成员的数据，并填充数据到members中
	 * @return 查询结果的字段名，以逗号分隔；无数据时为null
	 */
	private String queryShareMembers(Set<String> modelIds, String table, List<Object[]> members) {
		// Model ids are joined without quotes, in HashSet order. For example, ids {"11","12"} give
		// "fmodelid in ( 11,12 )".
		String sql = String.format(querySql, table, table, String.join(",", modelIds));
		DataSet dataSet = DB.queryDataSet("queryShareMembers", db_bcm, sql);
		if (dataSet != null && !dataSet.isEmpty()) {
			String[] fieldNames = dataSet.getRowMeta().getFieldNames();
			while (dataSet.hasNext()) {
				// Values are copied in fieldNames order, so each array lines up with the column
				// list returned below and with the insert placeholders.
				Object[] properties = new Object[fieldNames.length];
				Row row = dataSet.next();
				for (int i = 0; i < fieldNames.length; i++) {
					properties[i] = row.get(fieldNames[i]);
				}
				members.add(properties);
			}
			return String.join(",", fieldNames);
		}
		// Returning null on an empty result lets the caller keep looking for a column list in the
		// next table.
		return null;
	}

	/**
	 * 插入数据到共享成员表中
	 */
	private void insertShareMembers(List<Object[]> members, String fields) {
		StringBuilder sb = new StringBuilder("insert into t_eb_dimsharemember ( ");
		sb.append(fields).append(" ) values ( ");
		// One placeholder per column. For example, 19 columns append "?," 19 times, and the
		// trailing comma is then removed.
		int length = fields.split(",").length;
		for (int i = 0; i < length; i++) {
			sb.append("?,");
		}
		sb.deleteCharAt(sb.length() - 1).append(")");
		// Each array in members is bound as one row of the batch.
		DB.executeBatch(db_epm, sb.toString(), members);
	}

	/**
	 * 删除共享成员的数据
	 */
	private void deleteShareMember(Set<String> modelids) {
		StringBuilder sb = new StringBuilder("delete from t_eb_dimsharemember where fmodelid in ( ");
		sb.append(String.join(",", modelids));
		sb.append(" )");
		DB.execute(db_epm, sb.toString());
	}

	/**
	 * 检查升级所需的表是否存在
	 */
	private boolean checkTableExist(UpgradeResult result) {

		// A missing source table means there is nothing to migrate, so this counts as success. A
		// missing target table counts as failure.
		if (!DB.exitsTable(db_bcm, "t_bcm_model")) {
			result.setSuccess(true);
			result.setLog("t_bcm_model does't exist, don't need upgrade.");
			return false;
		}

		if (!DB.exitsTable(db_epm, "t_eb_dimsharemember")) {
			result.setSuccess(false);
			result.setLog("t_eb_dimsharemember does't exist, please check table.");
			return false;
		}
		return true;
	}
}
