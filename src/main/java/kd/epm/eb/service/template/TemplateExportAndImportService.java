/*
 * Declares saving OLAP data from a list of dimension maps for one model.
 */
package kd.epm.eb.service.template;

import java.util.List;
import java.util.Map;

/**
 * 微服务：模型模板导入的数据保存
 */
public interface TemplateExportAndImportService {

    void saveOlapData(List<Map<String, String>> dimlist, long modelId, String modelNumber);
}
