/*
 * Finds the model ids that the current user may manage. It runs one SQL query over the model
 * permission entries and collects the distinct model ids into a set. An empty set means no entry
 * grants the user a model.
 */
package kd.epm.eb.model.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限相关：用户可管理的体系
 */
public final class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * 当前用户作为体系管理员可管理的体系 id：体系可见性（epm_modelperm）中直接列出该用户或其所在用户组的体系
     */
    public static Set<Long> getLimitedModelListByUser() {
        Long userId = UserUtils.getUserId();
        // Matches entries that name the user directly, or that name a user group containing the
        // user. fusers is compared as text, so the first parameter is the user id as a string,
        // while the second matches fuserid with the numeric id.
        String sql = "select distinct m.fmodelid from t_eb_modelperm m inner join t_eb_modelpermentry e on e.fid = m.fid"
                + " where (e.fetype = 'bos_user' and cast(e.fusers as varchar(100)) = ?)"
                + " or (e.fetype = 'bos_usergroup' and exists (select 1 from t_sec_usergroupstaff s"
                + " where cast(s.fusergroupid as varchar(100)) = cast(e.fusers as varchar(100)) and s.fuserid = ?))";
        Set<Long> modelIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("MemberPermHelper.getLimitedModelListByUser", BgBaseConstant.epm, sql,
                new Object[]{String.valueOf(userId), userId})) {
            for (Row row : ds) {
                modelIds.add(row.getLong("fmodelid"));
            }
        }
        return modelIds;
    }
}
