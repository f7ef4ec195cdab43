package kd.epm.eb.service.templateperm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 模板权限业务签名key
 *
 */
public class TemplatePermUpgradeServiceImpl implements IUpgradeService {

	private static final Log log = LogFactory.getLog(TemplatePermUpgradeServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// On any failure success is false and the full stack trace goes to error info.
		try {
			List<Object[]> params = this.getToUpgradeSignKeys();
			this.batchUpgrade(params);
			result.setSuccess(true);
		} catch (Exception exception) {
			result.setSuccess(false);
			result.setErrorInfo(CommonServiceHelper.getStackTraceStr(exception));
			log.error(exception);
		}
		return result;
	}

	/**
	 * Returns (signKey, fid) pairs for rows with no fsign_key yet. The key is
	 * templateId!templateType!userId!userType!entityId!entityType, for example template 100 and
	 * user 200 give "100!<type>!200!<usertype>!0!<tree model>" when there is no entity.
	 */
	private List<Object[]> getToUpgradeSignKeys() {
		List<Object[]> params = new ArrayList<>(16);
		String sql = "select " +
				"fid, " +
				"ftemplatetype, " +
				"ftemplateid, " +
				"fapplytemplateid, " +
				"fusertype, " +
				"fuserid, " +
				"fentitytype, " +
				"fentityid, " +
				"fsign_key " +
				"from t_eb_templateuser";

		//执行sql获取需要升级签名key的数据
		try (DataSet ds = DB.queryDataSet("queryTemplatePerm", DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				//已经生成签名key的记录，不需要重复处理
				String signKey = row.getString("fsign_key");
				// Rows that already have a key are skipped, so running the upgrade again only
				// fills the gaps.
				if (StringUtils.isNotEmpty(signKey)) {
					continue;
				}

				//生成新的业务签名key
				StringBuilder signKeyBuilder = new StringBuilder();

				//模板ID
				String templateType = row.getString("ftemplatetype");
				// Apply-type templates take their id from fapplytemplateid instead of ftemplateid.
				if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
					signKeyBuilder.append(row.getLong("fapplytemplateid"));
				} else {
					signKeyBuilder.append(row.getLong("ftemplateid"));
				}
				//模板类型
				signKeyBuilder.append("!").append(templateType).append("!");
				//用户ID、用户类型
				signKeyBuilder.append(row.getLong("fuserid")).append("!").append(row.getString("fusertype")).append("!");
				//述职单位、述职类型
				Object entityId = row.get("fentityid");
				String entityType;
				// A null entity is written as 0 with the default entity tree model type. An empty
				// fentitytype falls back to the same default.
				if (entityId == null) {
					signKeyBuilder.append("0!");
					entityType = SysDimensionEnum.Entity.getMemberTreemodel();
				} else {
					signKeyBuilder.append(entityId).append("!");
					entityType = row.getString("fentitytype");
					if (StringUtils.isEmpty(entityType)) {
						entityType = SysDimensionEnum.Entity.getMemberTreemodel();
					}
				}
				signKeyBuilder.append(entityType);

				//数据库记录ID加入SQL参数列表
				params.add(new Object[]{signKeyBuilder.toString(), row.getLong("fid")});
			}
		}

		return params;
	}

	private void batchUpgrade(List<Object[]> params) {
		if (params.size() == 0) {
			return;
		}
		String updateSql = "update t_eb_templateuser set fsign_key = ? where fid = ?";

		//更新业务签名key
		DB.executeBatch(DBRoute.of("epm"), updateSql, params);
	}
}
