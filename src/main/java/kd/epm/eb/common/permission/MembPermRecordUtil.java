/*
 * Writes dimension-member permission main records and their detail rows to t_eb_membpermrecord and
 * t_eb_membpermrecorddetail. It also deletes detail rows for removed members. Each call batches
 * its statements on BgFormConstant.DBROUTE. The details are linked to their main record through
 * the detail fid column.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * 维度成员权限记录的读写
 */
public final class MembPermRecordUtil {

    private MembPermRecordUtil() {
    }

    /**
     * 保存权限主记录及其明细（主记录的 allDetailRecords）
     */
    public static void savePermRecord(List<DimMembPermRecord> records) {
        // records must be non-null. An empty list still runs both batch inserts, with no parameter
        // rows.
        List<Object[]> mainVals = new ArrayList<>(records.size());
        List<Object[]> detailVals = new ArrayList<>(16);
        for (DimMembPermRecord record : records) {
            mainVals.add(new Object[]{record.getId(), record.getModelId(), record.getDimensionId(), record.getUserId(),
                    record.getBizCtrlRangeId(), record.getPermGrop().getValue(), record.getDimShortNumStr(),
                    record.getModifierId(), record.getModifyTime()});
            // Only allDetailRecords is written. Entries kept only in the detailRecords map are not
            // saved.
            for (DimMembPermDetailRecord[] details : record.getAllDetailRecords().values()) {
                for (DimMembPermDetailRecord detail : details) {
                    // The detail's mainId fills the fid column, which is the link to the main row.
                    // The member flag is stored as "1" or "0".
                    detailVals.add(new Object[]{detail.getMainId(), detail.getEntryId(), detail.getSeq(), detail.getMemberId(),
                            detail.getPermVal(), detail.isMember() ? "1" : "0"});
                }
            }
        }
        DB.executeBatch(BgFormConstant.DBROUTE, "insert into t_eb_membpermrecord(fid,fmodelid,fdimensionid,fuserid,"
                + "fbizctrlrangeid,fpermgroup,fdimshortnums,fmodifierid,fmodifytime) values (?,?,?,?,?,?,?,?,?)", mainVals);
        DB.executeBatch(BgFormConstant.DBROUTE, "insert into t_eb_membpermrecorddetail(fid,fentryid,fseq,fmemberid,"
                + "fpermval,fismember) values (?,?,?,?,?,?)", detailVals);
    }

    /**
     * 删除成员的权限明细（成员删除时）
     */
    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // The subquery limits the deletion to the main records of this model and dimension. The
        // same member id under other main records is left alone.
        sql.append("delete from t_eb_membpermrecorddetail where fid in (select fid from t_eb_membpermrecord"
                + " where fmodelid = ? and fdimensionid = ?) and ", modelId, dimensionId);
        sql.appendIn("fmemberid", memberIds);
        DB.update(BgFormConstant.DBROUTE, sql.getSQL(), sql.getParams());
    }
}
