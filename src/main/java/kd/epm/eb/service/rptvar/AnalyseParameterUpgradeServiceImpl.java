/*
 * Adds missing analysis parameters to t_eb_dimparameter during upgrade, guarded by an update
 * record keyed "ParamUpgradeServiceImpl_v2". It first loads three things: the dimensions of every
 * business model, grouped by model; the business models configured in the left tree; and the
 * dimensions that already have a parameter. It then builds one insert row for each dimension of a
 * configured business model that has no parameter yet, and writes all the rows in one batch
 * insert. The update record is written only after that insert succeeds.
 */
package kd.epm.eb.service.rptvar;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;

public class AnalyseParameterUpgradeServiceImpl implements IUpgradeService {

	private static final String insertSql = "insert into t_eb_dimparameter(fid,fnumber,fname,fmodelid,fbizmodelid,fdimensionid,fcreaterid,fmodifierid,fcreatedate,fmodifydate) values (?,?,?,?,?,?,?,?,?,?)";


	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		// The result starts out as a failure and becomes a success only at the end of the try
		// block; a Throwable leaves it failed and puts the stack trace in the log.
		result.setSuccess(false);

		try{
			if (!UpdateRecordHelper.isUpdated("ParamUpgradeServiceImpl_v2")) {
				// 收集所有业务建模下的维度信息
				Map<Long, Map<Long, Map<Long, BasedataPojo>>> dimMap = collectAllBizDimInfo();
				// 收集左树配置的业务建模
				Set<Long> existBizModels = collectLeftTreeBizModels();
				// 收集业务建模已有分析参数的维度信息
				Map<Long, Set<Long>> paramDimMap = collectAllParamDimInfo();

				List<Object[]> toAddParameters = collectToAddParameters(dimMap,existBizModels, paramDimMap);
				if (toAddParameters.size() != 0) {
					DB.executeBatch(DBRoute.of("epm"),insertSql,toAddParameters);
				}
				UpdateRecordHelper.addRecord("ParamUpgradeServiceImpl_v2", null, null,true);
			}

			result.setSuccess(true);
		}catch (Throwable e) {
			result.setLog(CommonServiceHelper.getStackTraceStr(e));
		}


		return result;
	}

	private Set<Long> collectLeftTreeBizModels() {
		Set<Long> existBizModel = new HashSet<>(16);
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fbizmodelid from t_eb_reportvariabletype");
		try(DataSet ds = DB.queryDataSet("queryBizModel", DBRoute.of("epm"), sql)){
			while (ds.hasNext()) {
				Row row = ds.next();
				existBizModel.add(row.getLong("fbizmodelid"));
			}
		}
		return existBizModel;
	}


	private Map<Long, Map<Long, Map<Long, BasedataPojo>>> collectAllBizDimInfo() {
		Map<Long, Map<Long, Map<Long, BasedataPojo>>> dimInfo = new HashMap<>(16);
		SqlBuilder sql = new SqlBuilder();
		// Rows come back as model, business model, then dimension. The WHERE on l.flocaleid uses
		// the current language, so a dimension with no name row in that language is not returned,
		// even though the joins are left joins.
		sql.append("select i.fid as id, i.fmodelid as model, j.fdimensionid as dimId, k.fnumber as dimNumber, l.fname as dimName " +
				        "from t_eb_businessmodel i " +
				        "left join t_eb_viewentry j on i.fid = j.fid " +
				        "left join t_eb_dimension k on j.fdimensionid = k.fid " +
				        "left join t_eb_dimension_l l on k.fid = l.fid " +
				        "where l.flocaleid = ?", Lang.get().name());
		try (DataSet ds = DB.queryDataSet("queryAllBizDimInfo", DBRoute.of("epm"), sql)){
			while (ds.hasNext()) {
				Row row = ds.next();
				long modelId = row.getLong("model");
				// The business model entry is created before the dimension checks, so a business
				// model with no usable dimension still appears, with an empty map.
				Map<Long, Map<Long, BasedataPojo>> bizModelDimMap = dimInfo.computeIfAbsent(modelId, k -> new HashMap<>(16));

				long bizModelId = row.getLong("id");
				Map<Long, BasedataPojo> dimMap = bizModelDimMap.computeIfAbsent(bizModelId, k -> new HashMap<>(16));

				long dimId = row.getLong("dimId");
				// A dimension id of 0 or an empty dimension number is skipped, so it never gets a
				// parameter.
				if (dimId == 0) {
					continue;
				}
				String dimNumber = row.getString("dimNumber");
				if (StringUtils.isEmpty(dimNumber)) {
					continue;
				}

				// If a dimension appears more than once for a business model, the first row read
				// is kept and later rows are ignored.
				BasedataPojo basedataPojo = dimMap.get(dimId);
				if (basedataPojo != null) {
					continue;
				}
				basedataPojo = new BasedataPojo(dimId,row.getString("dimName"), dimNumber);
				dimMap.put(dimId, basedataPojo);
			}
		}
		return dimInfo;
	}

	private Map<Long, Set<Long>> collectAllParamDimInfo() {
		Map<Long, Set<Long>> dimInfo = new HashMap<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Builds a map from each business model to the dimension ids that already have a
		// parameter; these are subtracted later so no duplicate is inserted.
		sqlBuilder.append("select fbizmodelid as bizmodel, fdimensionid as dimension from t_eb_dimparameter");
		try(DataSet ds = DB.queryDataSet("collectAllParamDimInfo", DBRoute.of("epm"), sqlBuilder)){
			while (ds.hasNext()) {
				Row row = ds.next();
				long bizModelId = row.getLong("bizmodel");
				Set<Long> dims = dimInfo.computeIfAbsent(bizModelId, k -> new HashSet<>(16));
				dims.add(row.getLong("dimension"));
			}
		}
		return dimInfo;
	}

	private List<Object[]> collectToAddParameters(Map<Long, Map<Long, Map<Long, BasedataPojo>>> dimMap, Set<Long> existBizModels, Map<Long, Set<Long>> paramDimMap) {
		List<Object[]> toAddParameters = new ArrayList<>(16);

		if (dimMap.size() == 0) {
			return toAddParameters;
		}
		for (Map.Entry<Long, Map<Long, Map<Long, BasedataPojo>>> dimMapEntry : dimMap.entrySet()) {
			Long modelId = dimMapEntry.getKey();
			Map<Long, Map<Long,BasedataPojo>> bizModelDimMap = dimMapEntry.getValue();
			if (bizModelDimMap.size() == 0) {
				continue;
			}

			for (Map.Entry<Long, Map<Long, BasedataPojo>> entry: bizModelDimMap.entrySet()) {
				Long bizModelId = entry.getKey();
				// Business models not listed in t_eb_reportvariabletype get no parameters, even if
				// they have dimensions.
				if (!existBizModels.contains(bizModelId)) {
					continue;
				}
				Map<Long, BasedataPojo> dimInfo = entry.getValue();
				// The key set is copied so removing ids does not change dimMap. Example: business
				// model 5 with dimensions {10, 20, 30} and an existing parameter for 20 leaves
				// {10, 30} to insert.
				Set<Long> dims = new HashSet<>(dimInfo.keySet());
				Set<Long> paramDims = paramDimMap.getOrDefault(bizModelId, new HashSet<>(16));
				dims.removeAll(paramDims);
				dims.remove(0L);
				// The user id and timestamp are read once per business model and used for both the
				// creator and modifier columns and both date columns.
				long userId = UserUtils.getUserId();
				Timestamp time = new Timestamp(TimeServiceHelper.now().getTime());
				for (Long dim : dims) {
					BasedataPojo basedataPojo = dimInfo.get(dim);
					// The array positions follow the column order of insertSql, so changing one
					// requires changing the other.
					Object[] parameter = new Object[10];
					parameter[0] = GlobalIdUtil.genGlobalLongId();
					parameter[1] = basedataPojo.getNumber();
					parameter[2] = basedataPojo.getName();
					parameter[3] = modelId;
					parameter[4] = bizModelId;
					parameter[5] = dim;

					parameter[6] = userId;
					parameter[7] = userId;
					parameter[8] = time;
					parameter[9] = time;
					toAddParameters.add(parameter);
				}

			}


		}
		return toAddParameters;
	}

}
