/*
 * Replaces the stored member references of each source object. For each distinct pair of resource
 * type and resource id in the input it deletes the existing rows, then inserts one row per
 * non-null member id, each with a new global id, the current time and the current user. The delete
 * batch runs before the insert batch so that the new rows are not removed with the old ones.
 */
package kd.epm.eb.business.quote;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 保存成员引用（t_eb_member_quote）：每个来源对象的引用整体替换
 */
public final class QuoteSave {

    private static final QuoteSave INSTANCE = new QuoteSave();

    private QuoteSave() {
    }

    public static QuoteSave get() {
        return INSTANCE;
    }

    public void save(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        // 先删除来源对象原有的引用
        Map<String, Object[]> resources = new LinkedHashMap<>(16);
        List<Object[]> rows = new ArrayList<>(16);
        // All rows written in one call share this timestamp and user id.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Long userId = UserUtils.getUserId();
        for (MemberQuoteDao quote : quotes) {
            String resource = quote.getResource().getNumber();
            resources.put(resource + "|" + quote.getResourceId(), new Object[]{resource, quote.getResourceId()});
            for (Long memberId : quote.getMemberIds()) {
                if (memberId != null) {
                    // The value order must match the insert column list after `fid`: resource,
                    // create date, creator, model, business model, dimension, member, member type,
                    // resource id.
                    rows.add(new Object[]{resource, now, userId, quote.getModelId(), quote.getBizModelId(),
                            quote.getDimensionId(), memberId, quote.getMemberType().getNumber(), quote.getResourceId()});
                }
            }
        }
        // A source object whose DAOs carry only null member ids still has its old rows deleted and
        // ends up with no references.
        DB.executeBatch(BgBaseConstant.epm, "delete from t_eb_member_quote where fresource = ? and fresourceid = ?",
                new ArrayList<>(resources.values()));
        // One id is generated per row, and index i pairs `ids[i]` with row i.
        long[] ids = DB.genGlobalLongIds(rows.size());
        List<Object[]> params = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            // `fid` is prepended, so each 9-value row becomes the 10 parameters the insert
            // expects.
            Object[] param = new Object[row.length + 1];
            param[0] = ids[i];
            System.arraycopy(row, 0, param, 1, row.length);
            params.add(param);
        }
        DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_member_quote(fid, fresource, fcreatedate, fcreatorid, fmodelid,"
                + " fbizmodelid, fdimensionid, fmemberid, fmembertype, fresourceid) values (?,?,?,?,?,?,?,?,?,?)", params);
    }
}
