package kd.epm.eb.service.template;

import java.util.Map;

/**
 * 报表导出：在页面的导出容器中打开导出界面
 */
public interface TemplateExport {

    /**
     * @param map    导出的报表参数
     * @param pageId 发起导出的页面 id
     */
    void exportReport(Map<String, Map<String, Long>> map, String pageId);

    /**
     * @param map           导出的报表参数
     * @param pageId        发起导出的页面 id
     * @param isReportQuery 是否报表查询
     */
    void exportReport(Map<String, Map<String, Long>> map, String pageId, String isReportQuery);
}
