/*
 * A singleton that looks up existing report processes for a set of organization entities in a
 * model. The template filter is optional.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表流程的汇总查询
 */
public final class ReportProcessAggService {

    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    private ReportProcessAggService() {
    }

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /**
     * 组织已有的报表流程
     *
     * @param templateId 模板 id，0 为任意模板
     * @return 这些组织的报表流程（带组织编码），没有时为空列表
     */
    public List<ReportProcess> getEntityIsHasRptProcess(Long modelId, Long templateId, Collection<Long> entityIds) {
        List<ReportProcess> list = new ArrayList<>(16);
        // Returns an empty mutable list without querying when no entities are given.
        if (entityIds == null || entityIds.isEmpty()) {
            return list;
        }
        SqlBuilder sql = new SqlBuilder();
        // The left join keeps processes that have no matching entity row. Their entity number is
        // then null.
        sql.append("select p.fid, p.fmodelid, p.ftemplateid, p.fentityid, p.fstatus, e.fnumber from t_eb_reportprocess p"
                + " left join t_eb_structofent e on e.fid = p.fentityid where p.fmodelid = ?", modelId);
        // A null or 0 template id applies no template filter. For example, templateId 0 returns
        // the processes of every template.
        if (templateId != null && templateId != 0L) {
            sql.append(" and p.ftemplateid = ?", templateId);
        }
        // appendIn puts the entity ids into the clause as bound parameters.
        sql.append(" and ").appendIn("p.fentityid", entityIds);
        try (DataSet ds = DB.queryDataSet("getEntityIsHasRptProcess", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                ReportProcess process = new ReportProcess();
                process.setId(row.getLong("fid"));
                process.setModelId(row.getLong("fmodelid"));
                process.setTemplateId(row.getLong("ftemplateid"));
                process.setEntityId(row.getLong("fentityid"));
                process.setStatus(row.getString("fstatus"));
                process.setEntityNumber(row.getString("fnumber"));
                list.add(process);
            }
        }
        return list;
    }
}
