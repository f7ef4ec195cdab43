/*
 * Names and creates control record tables and their indexes, reads the configured control
 * dimensions, and formats control messages. getRecordTable returns the fixed EB table, or a table
 * per business model (per model when there is none) that it creates on first use with two indexes.
 * queryControlDimension reads dimension ids through a header-detail join, and getControlMessage
 * joins the messages of each cause.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.face.IResultCause;

/**
 * 预算控制工具：控制记录表及其索引的命名
 */
public final class BgControlUtils {

    private BgControlUtils() {
    }

    /**
     * 控制记录表：按业务模型分表 t_eb_cr{业务模型id}，无业务模型时按模型 t_eb_cr{模型id}
     */
    public static String getBgControlRecordTable(Long modelId, Long bizModelId) {
        // For example, bizModelId 5 gives "t_eb_cr5". When IDUtils.isNotEmptyLong rejects
        // bizModelId, the model id is used instead.
        return "t_eb_cr" + (IDUtils.isNotEmptyLong(bizModelId) ? bizModelId : modelId);
    }

    /** 控制记录表 fbizid 索引名 */
    public static String getBgControlRecordIndexNew(Long bizModelId) {
        // The id goes into the name as is; getRecordTable passes the same id it used for the table
        // name.
        return "idx_eb_cr" + bizModelId + "_bizid";
    }

    /** 控制记录表 fentitynumber,fbiznumber 索引名 */
    public static String getBgControlRecordEntityIndexNew(Long bizModelId) {
        return "idx_eb_cr" + bizModelId + "_entity";
    }

    /** 控制记录表 fcreatetime,forgunitid,faccountid,fbgperiodid 索引名 */
    public static String getBgControlRecordOrgAccIndexNew(Long bizModelId) {
        return "idx_eb_cr" + bizModelId + "_orgacc";
    }

    /** EB 模型的控制记录表 */
    public static final String EB_RECORD_TABLE = "t_eb_bgcontrolrecord";

    /** 控制记录的列（t_eb_bgcontrolrecord 与 t_eb_cr{业务模型id} 相同） */
    public static final String RECORD_COLUMNS = "fid, fmodelid, fbizmodelid, fentitynumber, fbizid, fbiznumber, foperation,"
            + " freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid,"
            + " fmetricid, famount, fcreatetime, fcreatorid, fruleid, frefbizid, fentryid, fmembers, fsource, fresult";

    /** 控制记录表：EB 模型为 t_eb_bgcontrolrecord，其他模型按业务模型分表（不存在时建立） */
    public static String getRecordTable(boolean isEB, Long modelId, Long bizModelId) {
        if (isEB) {
            return EB_RECORD_TABLE;
        }
        String table = getBgControlRecordTable(modelId, bizModelId);
        // The table is created only when missing, with columns in the same order as
        // RECORD_COLUMNS.
        if (!DB.exitsTable(BgBaseConstant.epm, table)) {
            DB.execute(BgBaseConstant.epm, "create table " + table + " (fid bigint not null primary key, fmodelid bigint default 0,"
                    + " fbizmodelid bigint default 0, fentitynumber nvarchar(80) default ' ', fbizid nvarchar(80) default ' ',"
                    + " fbiznumber nvarchar(80) default ' ', foperation nvarchar(80) default ' ', freqorgunitid bigint default 0,"
                    + " forgunitid bigint default 0, freqaccountid bigint default 0, faccountid bigint default 0,"
                    + " fbgperiodid bigint default 0, fcurrencyid bigint default 0, fversionid bigint default 0, fatid bigint default 0,"
                    + " fctid bigint default 0, fdtid bigint default 0, fmetricid bigint default 0, famount decimal(19,6) default 0,"
                    + " fcreatetime datetime, fcreatorid bigint default 0, fruleid bigint default 0, frefbizid nvarchar(80) default ' ',"
                    + " fentryid bigint default 0, fmembers nvarchar(2000), fsource nvarchar(20), fresult nvarchar(20))");
            // Uses the same fallback as the table name, so table t_eb_cr5 gets idx_eb_cr5_bizid
            // and idx_eb_cr5_entity.
            Long id = IDUtils.isNotEmptyLong(bizModelId) ? bizModelId : modelId;
            DB.execute(BgBaseConstant.epm, "create index " + getBgControlRecordIndexNew(id) + " on " + table + " (fbizid)");
            DB.execute(BgBaseConstant.epm, "create index " + getBgControlRecordEntityIndexNew(id) + " on " + table + " (fentitynumber, fbiznumber)");
        }
        return table;
    }

    /** 模型（与业务模型）的预算控制维度行：t_eb_bgmcontroldimension 及其明细 t_eb_controldimdetail 的维度id */
    public static List<Long> queryControlDimension(Long modelId, Long bizModelId) {
        List<Long> dims = new ArrayList<>();
        // The fbasedatafield filter and its second parameter are added together, so the
        // placeholders always match the parameter array.
        String sql = "select d.fdimensionid from t_eb_bgmcontroldimension c inner join t_eb_controldimdetail d on d.fid = c.fid"
                + " where c.fmodel = ?" + (IDUtils.isNotEmptyLong(bizModelId) ? " and c.fbasedatafield = ?" : "");
        Object[] params = IDUtils.isNotEmptyLong(bizModelId) ? new Object[]{modelId, bizModelId} : new Object[]{modelId};
        try (DataSet ds = DB.queryDataSet("BgControlUtils.queryControlDimension", BgBaseConstant.epm, sql, params)) {
            // Duplicate ids are kept; getControlDimension removes them while keeping first-seen
            // order.
            for (Row row : ds) {
                dims.add(row.getLong("fdimensionid"));
            }
        }
        return dims;
    }

    /** 预算控制维度id集合 */
    public static Set<Long> getControlDimension(List<Long> controlDimensions) {
        return new LinkedHashSet<>(controlDimensions);
    }

    /**
     * 控制提示信息：单据、每个超预算单元格的成员、请求金额与余额；不显示超预算信息时只给出单据
     */
    public static String getControlMessage(List<IResultCause> causes, String entityNumber, Boolean showBeyondMessage, String typeNumber) {
        StringBuilder message = new StringBuilder();
        message.append(entityNumber).append(": ");
        // Only an explicit FALSE hides the details; null counts as show. When hidden, the result
        // is "entity: " followed by the first cause's alias, or nothing after the colon when there
        // are no causes.
        if (showBeyondMessage != null && !showBeyondMessage) {
            return message.append(causes.isEmpty() ? "" : causes.get(0).getCause().getAlias()).toString();
        }
        // For example, two causes give "bill: message1; message2".
        for (int i = 0; i < causes.size(); i++) {
            if (i > 0) {
                message.append("; ");
            }
            message.append(causes.get(i).getMessage());
        }
        return message.toString();
    }
}
