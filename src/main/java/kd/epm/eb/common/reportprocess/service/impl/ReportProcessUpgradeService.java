/*
 * A singleton that collects the ids of the models whose report type is budget management (BGM).
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 报表流程升级
 */
public final class ReportProcessUpgradeService {

    private static final ReportProcessUpgradeService INSTANCE = new ReportProcessUpgradeService();

    private ReportProcessUpgradeService() {
    }

    public static ReportProcessUpgradeService getInstance() {
        return INSTANCE;
    }

    /** 所有预算管理（bgm）体系的模型 id */
    public Set<Long> getAllBgmModelIdSet() {
        Set<Long> ids = new HashSet<>(16);
        // Filters by the enum's index value, not by its name.
        try (DataSet ds = DB.queryDataSet("ReportProcessUpgradeService.getAllBgmModelIdSet", BgBaseConstant.epm,
                "select fid from t_eb_model where freporttype = ?", new Object[]{ApplicationTypeEnum.BGM.getIndex()})) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }
}
