/*
 * Copies model-level data permission records, those with business model 0, onto each business
 * model of every model whose report type is 7. It loads the business models per model, then all
 * data-permission main records to build a key set and pick the model-level ones, then their detail
 * rows, and finally builds new records with fresh ids and saves them in one call. A copy is
 * skipped when a record with the same model, dimension, user and business model already exists.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * 预算模型的数据权限按业务模型升级：模型级（业务模型为 0）的数据权限复制到模型的每个业务模型，
 * 用户在该业务模型、该维度上已有数据权限的保留原权限，不复制
 */
public final class BgmdDataPermUpdateUtil {

    private static final BgmdDataPermUpdateUtil INSTANCE = new BgmdDataPermUpdateUtil();

    private BgmdDataPermUpdateUtil() {
    }

    public static BgmdDataPermUpdateUtil getInstance() {
        return INSTANCE;
    }

    public void update() {
        //预算模型 -> 业务模型
        Map<Long, Set<Long>> bizModelIds = new HashMap<>(16);
        String bizSql = "select b.fmodelid,b.fid from t_eb_businessmodel b inner join t_eb_model m on m.fid = b.fmodelid where m.freporttype = '7'";
        try (DataSet dataSet = DB.queryDataSet("getBgmdBizModels", BgFormConstant.DBROUTE, bizSql)) {
            for (Row row : dataSet) {
                // Groups business model ids by model id; the set drops any duplicates from the
                // join.
                bizModelIds.computeIfAbsent(row.getLong("fmodelid"), key -> new HashSet<>(16)).add(row.getLong("fid"));
            }
        }
        if (bizModelIds.isEmpty()) {
            // Without any such business model there is nothing to copy onto, so the permission
            // query never runs.
            return;
        }

        //已有的数据权限：模型_维度_用户_业务模型；模型级记录待复制
        Set<String> exists = new HashSet<>(16);
        Map<Long, Row> modelLevelRecords = new HashMap<>(16);
        String mainSql = "select fid,fmodelid,fdimensionid,fuserid,fbizctrlrangeid,fdimshortnums,fmodifierid,fmodifytime"
                + " from t_eb_membpermrecord where fpermgroup = ?";
        try (DataSet dataSet = DB.queryDataSet("getDataPermRecords", BgFormConstant.DBROUTE, mainSql, new Object[]{PermGroupEnum.DATA.getValue()})) {
            for (Row row : dataSet) {
                Long bizId = row.getLong("fbizctrlrangeid");
                // Every data-permission record, at any business model, joins the key set, so
                // existing permissions block copies; for example 10_20_30_40 means model 10,
                // dimension 20, user 30, business model 40.
                exists.add(row.getLong("fmodelid") + "_" + row.getLong("fdimensionid") + "_" + row.getLong("fuserid") + "_" + bizId);
                if (bizId == 0L && bizModelIds.containsKey(row.getLong("fmodelid"))) {
                    modelLevelRecords.put(row.getLong("fid"), row);
                }
            }
        }
        if (modelLevelRecords.isEmpty()) {
            return;
        }

        Map<Long, List<Row>> details = new HashMap<>(16);
        // The IN list gets one placeholder per model-level record id, matching in count the id
        // array passed as parameters.
        String detailSql = "select fid,fseq,fmemberid,fpermval,fismember from t_eb_membpermrecorddetail where fid in ("
                + SqlBatchUtils.getBatchParamsSql(modelLevelRecords.size()) + ")";
        try (DataSet dataSet = DB.queryDataSet("getDataPermDetails", BgFormConstant.DBROUTE, detailSql, modelLevelRecords.keySet().toArray())) {
            for (Row row : dataSet) {
                details.computeIfAbsent(row.getLong("fid"), key -> new ArrayList<>(16)).add(row);
            }
        }

        List<DimMembPermRecord> newRecords = new ArrayList<>(16);
        modelLevelRecords.forEach((mainId, main) -> {
            Long modelId = main.getLong("fmodelid");
            // This is never null, because only models present in bizModelIds were kept as
            // model-level records.
            for (Long bizId : bizModelIds.get(modelId)) {
                // Set.add returns false for a key already present, so this skips existing
                // permissions and also records each new copy, preventing duplicates within the
                // run.
                if (!exists.add(modelId + "_" + main.getLong("fdimensionid") + "_" + main.getLong("fuserid") + "_" + bizId)) {
                    continue;
                }
                // The new record gets a new global id but keeps the source's modifier and modify
                // time.
                DimMembPermRecord record = new DimMembPermRecord(GlobalIdUtil.genGlobalLongId(), modelId, main.getLong("fdimensionid"),
                        main.getLong("fuserid"), bizId, PermGroupEnum.DATA, main.getLong("fmodifierid"), main.getTimestamp("fmodifytime"));
                record.setDimShortNumStr(main.getString("fdimshortnums"));
                // A main record without detail rows is still copied, just with no details.
                for (Row detail : details.getOrDefault(mainId, new ArrayList<>(0))) {
                    DimMembPermDetailRecord newDetail = new DimMembPermDetailRecord(record.getId(), GlobalIdUtil.genGlobalLongId(),
                            detail.getLong("fmemberid"), detail.getInteger("fpermval").byteValue());
                    newDetail.setSeq(detail.getInteger("fseq"));
                    // fismember is compared with "1", so any other value, including null, means
                    // not a member.
                    newDetail.setMember("1".equals(detail.getString("fismember")));
                    // Details are keyed by sequence, each as a one-element array; two source rows
                    // with the same fseq would leave only the last one.
                    record.getAllDetailRecords().put(newDetail.getSeq(), new DimMembPermDetailRecord[]{newDetail});
                }
                newRecords.add(record);
            }
        });
        // Saves all new records in one call; when every target already had permissions, the list
        // is empty.
        MembPermRecordUtil.savePermRecord(newRecords);
    }
}
