/*
 * Opens, queries and saves the OLAP cube that belongs to an EB model, using the EB cube
 * configuration. Connections opened here pass to a ShrekOlapReader or an IShrekSave, and those
 * close them. If a select fails, the connection is closed at once.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.domain.ShrekIdCodes;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * EB 模型立方体（以模型编码命名，含模型全部维度）的查询与保存；立方体不存在时按模型的表建立
 */
public final class EbShrekOlapServiceHelper {

    private EbShrekOlapServiceHelper() {
    }

    /** 打开 EB 模型的立方体，不存在时先建立；用完须 Close */
    public static OlapConnection getConnection(Model model) {
        // The cube is addressed by a Dataset built from the model's id and number.
        return ShrekCubeServiceHelper.getConnection(model, new Dataset(model.getId(), model.getNumber()),
                ShrekConfigServiceHelper.getEBConfig());
    }

    /**
     * 按立方体编码打开 EB 模型的立方体：立方体不存在而有以此为编码的模型时，先按该模型建立
     */
    public static OlapConnection getConnection(String cubeNumber) {
        // The cube number is looked up as a model number. If several models match, the first row
        // returned is used.
        Long modelId = null;
        try (DataSet ds = DB.queryDataSet("EbShrekOlapServiceHelper.getConnection", BgBaseConstant.epm,
                "select fid from t_eb_model where fnumber = ?", new Object[]{cubeNumber})) {
            if (ds.hasNext()) {
                modelId = ds.next().getLong("fid");
            }
        }
        // With no such model, the existing cube is opened as-is and nothing is created.
        if (modelId == null) {
            return ShrekCubeServiceHelper.openConnection(cubeNumber);
        }
        return getConnection(ModelCacheContext.getOrCreate(modelId).getModelobj());
    }

    /**
     * 查询模型立方体，逐行读取结果
     * @param command 查询的维度、过滤成员和度量
     * @param stats 日志
     */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo command, LogStats stats) {
        // If select throws, the connection is closed before rethrowing. Otherwise ownership passes
        // to the reader.
        OlapConnection connection = getConnection(model);
        CellSet cells;
        try {
            cells = connection.select(command);
        } catch (RuntimeException e) {
            connection.Close();
            throw e;
        }
        if (stats != null) {
            // With null stats, no log line is written.
            stats.addInfo("shrek-query " + connection.getCubeNumber() + " rows=" + cells.size() + ".");
        }
        return new ShrekOlapReader(connection, cells);
    }

    /** 覆盖保存数据到模型立方体，dims 为数据的维度（立方体的全部维度） */
    public static IShrekSave saveData(Model model, String[] dims, ShrekIdCodes idCodes) {
        // The returned saver owns the connection, and only its close writes the data and releases
        // it.
        return new ShrekOlapSave(getConnection(model), dims, idCodes, false);
    }

    /** 增量保存数据到模型立方体：数值与已有数值相加 */
    public static IShrekSave saveDataByIncrement(Model model, String[] dims, ShrekIdCodes idCodes) {
        return new ShrekOlapSave(getConnection(model), dims, idCodes, true);
    }
}
