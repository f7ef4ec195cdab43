/*
 * Entry points for cube data. getBatchSave hands out an unopened EbBatchSave. queryData runs a
 * select command on the cube named by the number and returns its dimensions, measures and rows as
 * an ordered map.
 */
package kd.epm.eb.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * EB 模型立方体的数据服务
 */
public final class EbOlapServiceHelper {

    private EbOlapServiceHelper() {
    }

    /** 批量保存：open 打开立方体，add 逐条加入，flush 写入，close 释放 */
    public static EbBatchSave getBatchSave() {
        return new EbBatchSave();
    }

    /**
     * 查询 EB 模型立方体（立方体编码 = 模型编码）：dimensions 为查询的维度，data 为每行的成员与度量值
     *
     * @return {"dimensions": [...], "measures": [...], "data": [[成员..., 值...], ...]}
     */
    public static Map<String, Object> queryData(SelectCommandInfo command, String cubeNumber) {
        // The connection is closed in finally, so it is released both on success and when the
        // select fails.
        OlapConnection connection = OlapServiceHelper.getOlapConnection(cubeNumber);
        try {
            CellSet cells = connection.select(command);
            // LinkedHashMap keeps the keys in the order dimensions, measures, data.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("dimensions", cells.getDimensions());
            result.put("measures", cells.getMeasures());
            result.put("data", cells.toRows());
            return result;
        } finally {
            connection.Close();
        }
    }
}
