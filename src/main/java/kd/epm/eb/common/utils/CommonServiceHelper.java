/*
 * Small helpers that turn a throwable into its printed stack trace, turn a platform DataSet into a
 * list of field-keyed maps, and write a title and value as one info log line.
 */
package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;

/**
 * 公共服务工具
 */
public final class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    public static String getStackTraceStr(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** 数据集转为行列表，字段名为键 */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        // A null data set yields this empty list rather than null, so callers can iterate without
        // a check.
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ds == null) {
            return rows;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        // Iterating reads the data set through to its end, and each row becomes a map whose keys
        // keep the data set's field order.
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                map.put(fields[i], row.get(i));
            }
            rows.add(map);
        }
        return rows;
    }

    public static void handleLog(Log log, String title, Object content) {
        // String concatenation turns a null content into the text "null".
        log.info(title + ":" + content);
    }
}
