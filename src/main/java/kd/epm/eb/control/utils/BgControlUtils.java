package kd.epm.eb.control.utils;

import kd.epm.eb.common.utils.IDUtils;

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
        return "t_eb_cr" + (IDUtils.isNotEmptyLong(bizModelId) ? bizModelId : modelId);
    }

    /** 控制记录表 fbizid 索引名 */
    public static String getBgControlRecordIndexNew(Long bizModelId) {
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
}
