/*
 * A singleton helper that joins the dimension numbers a column references into one comma-separated
 * string, ordered by a given dimension list.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;

/**
 * 分析报告工具
 */
public final class AnalyseReportUtil {

    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    private AnalyseReportUtil() {
    }

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 按维度顺序拼接引用的维度编码，逗号分隔
     */
    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, List<String> dimNums) {
        return new RefDimStrInfo(join(dimNums, refDimColInfo.getRefParamDims()));
    }

    /**
     * The output follows the order of dimNums, not refDims. Referenced numbers missing from
     * dimNums are dropped, and no match gives an empty string. Example: dimNums [Entity, Account,
     * Period] with refDims {Period, Entity} gives "Entity,Period".
     */
    private String join(List<String> dimNums, Set<String> refDims) {
        StringBuilder sb = new StringBuilder();
        for (String dimNum : dimNums) {
            if (refDims.contains(dimNum)) {
                sb.append(sb.length() == 0 ? "" : ",").append(dimNum);
            }
        }
        return sb.toString();
    }
}
