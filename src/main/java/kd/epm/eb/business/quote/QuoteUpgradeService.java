/*
 * Removes duplicate member-reference rows. It selects every row that has an older row (smaller
 * `fid`) with the same model number, dimension number, member number, quote number and resource,
 * deletes those rows by id in one batch, and adds the removed count to the given stats. The
 * `stats` argument must not be null.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;

/**
 * 成员引用（t_eb_member_quote）升级
 */
public final class QuoteUpgradeService {

    private static final QuoteUpgradeService INSTANCE = new QuoteUpgradeService();

    private QuoteUpgradeService() {
    }

    public static QuoteUpgradeService get() {
        return INSTANCE;
    }

    /**
     * 更新成员引用：同一模型、维度、成员、引用方、来源的重复引用只保留 id 最小的一条
     */
    public void updateMemberQuote(LogStats stats) {
        // Because of `b.fid < a.fid`, the smallest `fid` in each group is never selected; for
        // example, equal rows with fids 5, 8 and 9 select 8 and 9. A row with null in any compared
        // column never satisfies SQL equality, so it is never removed.
        String sql = "select a.fid from t_eb_member_quote a where exists (select 1 from t_eb_member_quote b"
                + " where b.fmodelnumber = a.fmodelnumber and b.fdimensionnumber = a.fdimensionnumber"
                + " and b.fmembernumber = a.fmembernumber and b.fquotenumber = a.fquotenumber"
                + " and b.fresource = a.fresource and b.fid < a.fid)";
        List<Object[]> params = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("QuoteUpgradeService.updateMemberQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                params.add(new Object[]{row.getLong("fid")});
            }
        }
        // All ids are read and the result set closed before any delete runs, so the deletes cannot
        // affect the scan.
        DB.executeBatch(BgBaseConstant.epm, "delete from t_eb_member_quote where fid = ?", params);
        stats.addInfo("member-quote-duplicates-removed:" + params.size());
    }
}
