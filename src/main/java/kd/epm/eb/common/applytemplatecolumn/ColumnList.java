/*
 * Holds the entry column config: an insertion-ordered map from entry key to its data table name,
 * returned live so callers can fill it.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 申报模板分录列配置（t_eb_applytemplate.fentrycfgjson_tag 的 JSON）
 */
public class ColumnList {

    /** 分录标识 -> 分录数据表名 */
    private final Map<String, String> entityinfomap = new LinkedHashMap<>(16);

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }
}
