/*
 * Runs a one-time upgrade over member permission records, guarded by an update record keyed
 * "MemberPermUpServiceImpl". First, each main permission record gets its dimension's short numbers
 * written into fdimshortnums. Next, detail rows that repeat a sequence number within the same main
 * record are given new, unique sequence numbers. Detail rows for view members whose source is '1'
 * also have the DATAPERMEXTENDS bit cleared. Each step reads whole tables into memory and then
 * writes its changes in a single batch update.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class MemberPermUpServiceImpl implements IUpgradeService {


	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			// The update record is written only after both steps finish, so an exception in either
			// step leaves the record unwritten, and the next upgrade run tries the whole pass
			// again.
			if (!UpdateRecordHelper.isUpdated("MemberPermUpServiceImpl")) {
				updateDimension();
				updateDetailRecordSeq();
				UpdateRecordHelper.addRecord("MemberPermUpServiceImpl", null, null,true);
			}
			result.setSuccess(true);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
		}

		return result;
	}

	private void updateDimension() {

		String mainRecordSql = "select fid,fdimensionid from t_eb_membpermrecord";
		Map<Long, Long> mainIdDimMap = new HashMap<Long, Long>(16);
		try (DataSet dataSet = DB.queryDataSet("getDimOnMainRecord", BgFormConstant.DBROUTE, mainRecordSql)) {
			for (Row row : dataSet) {
				mainIdDimMap.put(row.getLong("fid"), row.getLong("fdimensionid"));
			}
		}

		// With no main records there is no dimension to look up, so nothing is updated.
		if (mainIdDimMap.size() > 0) {
			Set<Long> dimIds = new HashSet<>(mainIdDimMap.values());
			String dimSql = "select fid,fshortnumber from t_eb_dimension where fid in ("
					+ SqlBatchUtils.getBatchParamsSql(dimIds.size()) + ")";
			Map<Long, String> dimIdShortNumMap = new HashMap<Long, String>(16);
			try (DataSet dataSet = DB.queryDataSet("getDimShortNum", BgFormConstant.DBROUTE, dimSql, dimIds.toArray())) {
				for (Row row : dataSet) {
					dimIdShortNumMap.put(row.getLong("fid"), row.getString("fshortnumber"));
				}
			}

			if (dimIdShortNumMap.size() > 0) {
				List<Object[]> upVals = new ArrayList<>(mainIdDimMap.size());
				// A main record is skipped if its dimension was not found or has an empty short
				// number, so its fdimshortnums keeps its current value.
				mainIdDimMap.forEach((mainId, dimId) -> {
					String dimShortNum = dimIdShortNumMap.get(dimId);
					if (StringUtils.isNotEmpty(dimShortNum)) {
						upVals.add(new Object[] { DimMembPermUtil.getDimShortNumsStr(dimShortNum), mainId });
					}
				});

				if (upVals.size() > 0) {
					String upSql = "update t_eb_membpermrecord set fdimshortnums = ? where fid = ?";
					DB.executeBatch(BgFormConstant.DBROUTE, upSql, upVals);
				}
			}

		}
	}

	private void updateDetailRecordSeq() {
		String detailRecordSql = "select fid,fentryid,fseq,fmemberid,fpermval from t_eb_membpermrecorddetail";
		Map<Long, TreeSet<Integer>> allSeq = new HashMap<Long, TreeSet<Integer>>();
		Set<Long> vrMemberIds = getVrMemberIds();
		Map<Long, Long> toUpEntryIds = new HashMap<Long, Long>(16);
		List<Object[]> toUpPermVal = new LinkedList<>();

		try (DataSet dataSet = DB.queryDataSet("getSeqOnDetailRecord", BgFormConstant.DBROUTE, detailRecordSql)) {
			for (Row row : dataSet) {
				Long mainId = row.getLong("fid");
				Long entryId = row.getLong("fentryid");
				Integer seq = row.getInteger("fseq");
				// The comparator sorts in descending order, so first() returns the largest
				// sequence number used so far in this main record.
				TreeSet<Integer> seqs = allSeq.computeIfAbsent(mainId,
						key -> new TreeSet<>((seq1, seq2) -> -seq1.compareTo(seq2)));
				// add returns false when this sequence number was already seen for the main
				// record, so the first row read keeps it and each later row is queued for
				// renumbering.
				if (!seqs.add(seq)) {
					toUpEntryIds.put(entryId, mainId);
				}
				Long memberId = row.getLong("fmemberid");
				// Only rows for these view members are checked; the DATAPERMEXTENDS bit is cleared
				// and the other permission bits keep their values.
				if (vrMemberIds.contains(memberId)) {
					byte permVal = (byte) row.getInteger("fpermval").intValue();
					if (DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal)) {
						permVal = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal, false);
						toUpPermVal.add(new Object[] { permVal, entryId });
					}
				}
			}
		}

		if (toUpEntryIds.size() > 0) {
			List<Object[]> toUpVals = new ArrayList<>(toUpEntryIds.size());
			toUpEntryIds.forEach((entryId, mainId) -> {
				TreeSet<Integer> seqs = allSeq.get(mainId);
				// Example: a main record with sequences 1, 2, 2 has its second 2 queued; the
				// largest is 2, so that row gets 3, and 3 is added to the set so that another
				// duplicate would get 4.
				int maxSeq = seqs.first() + 1;
				toUpVals.add(new Object[] { maxSeq, entryId });
				seqs.add(maxSeq);
			});

			String upSql = "update t_eb_membpermrecorddetail set fseq = ? where fentryid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE, upSql, toUpVals);
		}

		// This batch runs after the sequence batch, and both target rows by fentryid, so one
		// detail row can be changed by both batches.
		if (toUpPermVal.size() > 0) {
			String upSql = "update t_eb_membpermrecorddetail set fpermval = ? where fentryid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE, upSql, toUpPermVal);
		}

	}

	private Set<Long> getVrMemberIds() {
		Set<Long> result = new HashSet<>(16);
		String detailRecordSql = "select fmemberid from t_eb_viewmember where fmembersource  = '1'";
		try (DataSet dataSet = DB.queryDataSet("getVrMemberIds", BgFormConstant.DBROUTE, detailRecordSql)) {
			for (Row row : dataSet) {
				result.add(row.getLong("fmemberid"));
			}
		}
		return result;
	}


}
