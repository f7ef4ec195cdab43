/*
 * Converts each approval type in t_eb_approvaltype into rows of t_eb_approvaltypeentity, once,
 * with template entries and localized names. A type gets one row per business model reached
 * through its tasks, or a single row with business model 0 if no task uses it.
 * beforeExecuteSqlWithResult creates the maps and passes them in: collectApproveTypeInBusiness and
 * collectAllApproveTypeInfos fill them, and buildUpgradeParams reads them. The collectors must
 * therefore run first. addUpgradeParam then turns each approval type and business model pair into
 * batch rows, and all rows are inserted in one transaction, after which a record keyed by the
 * class name makes later runs skip the work.
 */
package kd.epm.eb.service.approve;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class ApproveTypeUpgradeServiceImpl implements IUpgradeService {

	/**
	 * The column order must match the 11 slots that addUpgradeParam fills in mainParam.
	 */
	private static final String insertMainTableSql = "insert into t_eb_approvaltypeentity(fid,fnumber,fmodelid,fbizmodelid,faudittype,fstatus,fdesc,fcreaterid,fcreatedate,fmodifierid,fmodifydate) values (?,?,?,?,?,?,?,?,?,?,?)";

	private static final String insertEntryTableSql = "insert into t_eb_approvaltypeentry(fid,fentryid,ftemplateid) values (?,?,?)";

	private static final String insertMultiTableSql = "insert into t_eb_approvaltypeentity_l(fid,fpkid,flocaleid,fname) values (?,?,?,?)";


	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(false);

		try {
			/* 更新过直接过 */
			boolean isUpdated = UpdateRecordHelper.isUpdated("ApproveTypeUpgradeServiceImpl");
			if (!isUpdated) {
				/* 审批类型和模板关系 和 业务场景 */
				Map<Long, List<Long>> approveTypeTemplateMap = new HashMap<>(16);
				Map<Long, List<Long>> businessApproveTypeMap = this.collectApproveTypeInBusiness(approveTypeTemplateMap);

				/* 模型、名称 */
				Map<Long, Long> approveModelMap = new HashMap<>(16);
				Map<Long, LocaleString> approveNameMap = new HashMap<>(16);
				Map<Long, Object[]> otherValues = new HashMap<>(16);
				Map<Long, BasedataPojo> approveTypeInfos = this.collectAllApproveTypeInfos(approveModelMap, approveNameMap,otherValues);

				List<Object[]> mainParams = new ArrayList<>(16);
				List<Object[]> entryParams = new ArrayList<>(16);
				List<Object[]> multiParams = new ArrayList<>(16);

				this.buildUpgradeParams(mainParams, entryParams, multiParams, approveTypeTemplateMap, businessApproveTypeMap, approveNameMap, approveModelMap, otherValues, approveTypeInfos);

				// All three batches share one transaction, and a failure in any of them marks it
				// for rollback and rethrows to the outer catch.
				try (TXHandle tx = TX.required("ApproveTypeUpgradeServiceImpl")) {
					try {
						// Empty lists are skipped so no batch is sent without rows, for example
						// when t_eb_approvaltype is empty.
						if (mainParams.size() != 0) {
							DB.executeBatch(DBRoute.of("epm"), insertMainTableSql, mainParams);
						}

						if (entryParams.size() != 0) {
							DB.executeBatch(DBRoute.of("epm"), insertEntryTableSql, entryParams);
						}

						if (multiParams.size() != 0) {
							DB.executeBatch(DBRoute.of("epm"), insertMultiTableSql, multiParams);
						}
					} catch (Throwable t) {
						tx.markRollback();
						throw t;
					}
				}
				// The record is written only after the transaction closes without error, so a
				// failed run is attempted again next time.
				UpdateRecordHelper.addRecord("ApproveTypeUpgradeServiceImpl",null,null,true);


			}
			result.setSuccess(true);
		} catch (Throwable throwable) {
			result.setLog(CommonServiceHelper.getStackTraceStr(throwable));
		}
		return result;
	}

	/**
	 * 收集业务场景中使用的审批类型
	 */
	private Map<Long, List<Long>> collectApproveTypeInBusiness(Map<Long, List<Long>> approveTypeTemplateMap) {
		Map<Long, List<Long>> approveTypeInBusiness = new HashMap<>(16);

		/* 先区分任务关联的审批类型、模板 */
		Map<Long, Long> taskApproveTypeMap = new HashMap<>(16);
		Map<Long, List<Long>> taskAndListMap = new HashMap<>(16);
		/* 收集任务 */
		String sql = "select fid, fapprovaltypeid, ftasklistid from t_eb_task where fapprovaltypeid != 0";
		try (DataSet ds = DB.queryDataSet("queryTask", DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();

				Long pkId = row.getLong("fid");
				Long approverTypeId = row.getLong("fapprovaltypeid");
				Long taskListId = row.getLong("ftasklistid");
				taskApproveTypeMap.put(pkId, approverTypeId);

				List<Long> tasks = taskAndListMap.computeIfAbsent(taskListId, k -> new ArrayList<>(16));
				if (!tasks.contains(pkId)) {
					tasks.add(pkId);
				}
			}
		}

		/* 收集任务链，用于找到业务场景 */
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The IN query is built only when at least one task list was found.
		if (taskAndListMap.size() != 0) {
			sqlBuilder.append("select fid, fbizmodelid from t_eb_tasklist where ");
			sqlBuilder.appendIn("fid", taskAndListMap.keySet().toArray());
			try (DataSet ds = DB.queryDataSet("queryTaskListByTask", DBRoute.of("epm"), sqlBuilder)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					Long pkId = row.getLong("fid");
					Long bizModelId = row.getLong("fbizmodelid");

					// Each task in the list adds the list's business model to its approval type,
					// without duplicates. For example, list 7 with model 30 holding tasks 1 and 2,
					// both of type 5, adds 30 to type 5 once.
					List<Long> tasks = taskAndListMap.get(pkId);
					if (tasks == null) {
						continue;
					}
					for (Long task : tasks) {
						Long approveTypeId = taskApproveTypeMap.get(task);
						if (approveTypeId == null) {
							continue;
						}

						List<Long> bizModelIds = approveTypeInBusiness.computeIfAbsent(approveTypeId, k -> new ArrayList<>(16));
						if (!bizModelIds.contains(bizModelId)) {
							bizModelIds.add(bizModelId);
						}
					}
				}
			}
		}

		/* 收集任务-模板 */
		if (taskApproveTypeMap.size() != 0) {
			// A fresh builder is needed because the earlier one still holds the task list query.
			sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid, ftemplateid from t_eb_taskreftemplate where ");
			sqlBuilder.appendIn("fid", taskApproveTypeMap.keySet().toArray());
			try (DataSet ds = DB.queryDataSet("queryTemplateInTask", DBRoute.of("epm"), sqlBuilder)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					Long pkId = row.getLong("fid");
					Long templateId = row.getLong("ftemplateid");
					Long approveTypeId = taskApproveTypeMap.get(pkId);
					if (approveTypeId == null) {
						continue;
					}

					List<Long> templates = approveTypeTemplateMap.computeIfAbsent(approveTypeId, k -> new ArrayList<>(16));
					if (!templates.contains(templateId)) {
						templates.add(templateId);
					}
				}
			}
		}
		return approveTypeInBusiness;
	}

	/**
	 * 收集所有审批类型的基本信息，后续业务场景处理
	 */
	private Map<Long, BasedataPojo> collectAllApproveTypeInfos(Map<Long, Long> approveModelMap, Map<Long, LocaleString> approveNameMap, Map<Long, Object[]> otherValues) {
		Map<Long, BasedataPojo> approveTypeInfos = new HashMap<>(16);
		String sql = "select fid, fnumber, fcreaterid,fcreatedate,fmodifierid,fmodifydate,fdescription,fmodelid from t_eb_approvaltype";
		try (DataSet ds = DB.queryDataSet("queryApproveType", DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long pkId = row.getLong("fid");
				Long modelId = row.getLong("fmodelid");
				approveModelMap.put(pkId, modelId);

				BasedataPojo basedataPojo = approveTypeInfos.get(pkId);
				// If an id appears in several rows, the first row's number and other values are
				// kept.
				if (basedataPojo == null) {
					String number = row.getString("fnumber");
					approveTypeInfos.put(pkId, new BasedataPojo(pkId, "", number));
				}

				Object[] otherValueArray = otherValues.get(pkId);
				if (otherValueArray == null) {
					 otherValueArray = new Object[]{row.getString("fdescription"),row.getLong("fcreaterid"),row.getTimestamp("fcreatedate"),row.getLong("fmodifierid"),row.getTimestamp("fmodifydate") };
					otherValues.put(pkId, otherValueArray);
				}

			}
		}

		// Names are queried only for the ids collected above.
		if (approveModelMap.size() != 0) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fid, fname, flocaleid from t_eb_approvaltype_l where ");
			sqlBuilder.appendIn("fid", approveModelMap.keySet().toArray());
			try (DataSet ds = DB.queryDataSet("queryApproveTypeMulti", DBRoute.of("epm"), sqlBuilder)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					Long pkId = row.getLong("fid");
					String name = row.getString("fname");
					String localeId = row.getString("flocaleid");

					LocaleString localeString = approveNameMap.get(pkId);
					// The first locale row for a type creates its LocaleString, and later rows add
					// further locales to it.
					if (localeString == null) {
						localeString = new LocaleString(localeId, name);
						approveNameMap.put(pkId, localeString);
						continue;
					}
					localeString.setItem(localeId, name);
				}
			}
		}
		return approveTypeInfos;
	}

	/**
	 * Does nothing when there are no approval types. Otherwise each type yields main, entry and
	 * name rows through addUpgradeParam, once per business model or once with model 0.
	 */
	private void buildUpgradeParams(List<Object[]> mainParams, List<Object[]> entryParams, List<Object[]> multiParams, Map<Long, List<Long>> approveTypeTemplateMap, Map<Long, List<Long>> businessApproveTypeMap, Map<Long, LocaleString> approveNameMap, Map<Long, Long> approveModelMap, Map<Long, Object[]> otherValues, Map<Long, BasedataPojo> approveTypeInfos) {
		if (approveTypeInfos.size() == 0) {
			return;
		}

		Map<Long, List<Long>> bizTemplateMap = new HashMap<>(16);
		Set<Long> businessModels = new HashSet<>(16);
		if (businessApproveTypeMap.size() != 0) {
			businessApproveTypeMap.values()
					.stream().filter(Objects::nonNull)
					.forEach(businessModels::addAll);
			/* 构建业务场景-模板列表，减少循环中查询模板的次数 */
		}
		// Builds a business model to template ids map from eb_templateentity, so each template
		// lookup in the loop below is a map read rather than a query.
		QFilter datasetQFilter = new QFilter("dataset.businessmodel", "in", businessModels);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
				"id, dataset.businessmodel as bizModel", new QFilter[]{datasetQFilter});
		templates.forEach(template ->{
			List<Long> _templates = bizTemplateMap.computeIfAbsent(template.getLong("bizModel"), k -> new ArrayList<>(16));
			_templates.add(template.getLong("id"));
		});


		/* 构建多行参数 */
		for (Map.Entry<Long, BasedataPojo> approveTypeInfo : approveTypeInfos.entrySet()) {
			Long approveTypeId = approveTypeInfo.getKey();
			BasedataPojo basedataPojo = approveTypeInfo.getValue();
			List<Long> bizModelIds = businessApproveTypeMap.get(approveTypeId);
			// An approval type without task templates gets an empty list, which leads to a main
			// row with no entries.
			List<Long> templateIds = approveTypeTemplateMap.getOrDefault(approveTypeId, new ArrayList<>(16));
			if (bizModelIds == null) {
				this.addUpgradeParam(mainParams, entryParams, multiParams, templateIds, approveNameMap, approveTypeId, approveModelMap, otherValues, basedataPojo, 0L);
				continue;
			}

			for (Long bizModelId : bizModelIds) {
				// The copy keeps retainAll from changing the list shared across business models.
				// For example, task templates 11, 12 and 13 against model 30's templates 12, 13
				// and 20 leave 12 and 13.
				List<Long> tmp = new ArrayList<>(templateIds);
				List<Long> _templateIds = bizTemplateMap.getOrDefault(bizModelId, new ArrayList<>(16));
				tmp.retainAll(_templateIds);
				this.addUpgradeParam(mainParams, entryParams, multiParams, tmp, approveNameMap, approveTypeId, approveModelMap, otherValues, basedataPojo, bizModelId);
			}
		}
	}

	private void addUpgradeParam(List<Object[]> mainParams, List<Object[]> entryParams, List<Object[]> multiParams,
								 List<Long> templates, Map<Long, LocaleString> approveNameMap, Long approveTypeId,
								 Map<Long, Long> approveModelMap, Map<Long, Object[]> otherValues, BasedataPojo basedataPojo,
								 Long bizModelId) {
		// Each call makes a new id, so one approval type used in three business models becomes
		// three separate main rows.
		long pkId = DB.genGlobalLongId();

		/* 主表 */
		Object[] mainParam = new Object[11];
		mainParam[0] = pkId;
		mainParam[1] = basedataPojo == null ? " " : basedataPojo.getNumber();
		mainParam[2] = approveModelMap.getOrDefault(approveTypeId, 0L);
		mainParam[3] = bizModelId;
		// The audit type is always written as "0".
		mainParam[4] =  "0";
		int templateSize = templates.size();
		// Status is "1" only for a real business model that has at least one matching template.
		// Model 0 always gets "0", even when it has templates.
		mainParam[5] = bizModelId.equals(0L) || templateSize == 0 ? "0" : "1";
		// A missing entry becomes five nulls, so the description becomes a blank, the user ids
		// become 0 and both dates become the current time.
		Object[] otherValuesArray = otherValues.getOrDefault(approveTypeId, new Object[5] );
		mainParam[6] =otherValuesArray[0] ==null ? " " : otherValuesArray[0];
		mainParam[7] =otherValuesArray[1] ==null ? 0L : otherValuesArray[1];
		mainParam[8] =otherValuesArray[2] ==null ? new Timestamp(System.currentTimeMillis()):otherValuesArray[2];
		mainParam[9] =otherValuesArray[3] ==null ? 0L : otherValuesArray[3];
		mainParam[10] =otherValuesArray[4] ==null ? new Timestamp(System.currentTimeMillis()): otherValuesArray[4];

		mainParams.add(mainParam);

		/* 分录 */
		if (templateSize != 0) {
			// Entry ids are generated in one call and matched to templates by index.
			long[] pkIds = DB.genGlobalLongIds(templateSize);
			for (int i = 0; i < templates.size(); i++) {
				Object[] entryParam = new Object[3];
				entryParam[0] = pkId;
				entryParam[1] = pkIds[i];
				entryParam[2] = templates.get(i);
				entryParams.add(entryParam);
			}
		}


		/* 多语 */
		LocaleString name = approveNameMap.getOrDefault(approveTypeId, new LocaleString());
		Set<String> localeIds = name.keySet();
		int localeSize = localeIds.size();
		if (localeSize != 0) {
			long[] pkIds = DB.genGlobalLongIds(localeSize);
			// The iterator advances in step with the index, pairing each locale with one generated
			// id.
			Iterator<String> iterator = localeIds.iterator();
			for (int i = 0; i < localeIds.size(); i++) {
				Object[] multiParam = new Object[4];
				multiParam[0] = pkId;
				multiParam[1] = pkIds[i];
				String localeId = iterator.next();
				multiParam[2] = localeId;
				// A null name is stored as a single blank.
				multiParam[3] = name.get(localeId) == null ? " " : name.get(localeId);
				multiParams.add(multiParam);
			}

		}
	}
}
