package kd.epm.eb.service.formula;

import java.io.IOException;

/**
 * 合并报表取预算数的公式服务
 */
public interface BgFormula4BcmService {

    /**
     * 公式定义：formula_def_list 为公式列表的 JSON，formula_catalog_list 为公式目录的 JSON
     */
    String getFormulaDef() throws IOException;

    /**
     * 批量执行取数公式
     *
     * @param formulaName 公式名称
     * @param paramJson   {"param": {键: [公式参数...]}, "commParam": {"fy": 年度, "org": 组织编码, "period": 期间}}
     * @return 键 -> 公式结果的 JSON，失败时返回提示信息
     */
    String executeFormula(String formulaName, String paramJson);
}
