/*
 * Answers two dimension questions: which dimension numbers a dataset uses, read from the database,
 * and whether a cached dimension counts as user-defined.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 预算维度服务
 */
public final class BgDimensionServiceHelper {

    private BgDimensionServiceHelper() {
    }

    /** 数据集的维度编码（按维度顺序） */
    public static Set<String> getDataSetDims(Long datasetId) {
        // Insertion order keeps the fdseq order of the query; a repeated number is kept once, at
        // its first position.
        Set<String> numbers = new LinkedHashSet<>(16);
        String sql = "select a.fnumber from t_eb_dimension a inner join t_eb_datasetdim b on a.fid = b.fdatasetdim"
                + " where b.fid = ? order by a.fdseq";
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("BgDimensionServiceHelper.getDataSetDims", BgBaseConstant.epm, sql, new Object[]{datasetId})) {
            for (Row row : ds) {
                numbers.add(row.getString("fnumber"));
            }
        }
        return numbers;
    }

    /**
     * 是否自定义维度：成员在自定义维成员树（epm_userdefinedmembertree）中；
     * 未记成员树时按编码判断，非系统维度即为自定义维度
     */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        if (dimension == null) {
            return false;
        }
        String memberModel = dimension.getMemberModel();
        // A recorded member model decides alone: the result is true only when it equals the
        // Project member tree model, ignoring case.
        if (StringUtils.isNotEmpty(memberModel)) {
            return SysDimensionEnum.Project.getMemberTreemodel().equalsIgnoreCase(memberModel);
        }
        // With no member model, a number matching no system enum, or the Project number, counts as
        // user-defined; any other system dimension does not.
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
        return sysDimension == null || sysDimension == SysDimensionEnum.Project;
    }
}
