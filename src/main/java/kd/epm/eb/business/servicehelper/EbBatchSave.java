/*
 * Buffers cube cells in a CellSet and writes them through an OlapConnection. open sets the save
 * command, the dimension order and a fresh buffer, then connects; add fills cells, flush saves
 * them and starts a new buffer, and close releases the connection. Instances come from
 * EbOlapServiceHelper.getBatchSave. add before open or after close throws, while flush after close
 * does nothing.
 */
package kd.epm.eb.business.servicehelper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

/**
 * EB 模型立方体的批量保存：数据按保存命令的维度和度量收集，flush 时覆盖写入立方体，close 释放连接（未 flush 的数据丢弃）
 */
public class EbBatchSave {

    private OlapConnection connection;

    private SaveCommandInfo command;

    private String[] dimensions;

    private CellSet cells;

    EbBatchSave() {
    }

    /**
     * 打开立方体（不存在时按以其为编码的模型建立）
     * @param cubeNumber 立方体编码（EB 模型编码）
     * @param command 保存的维度（立方体的全部维度）及度量
     */
    public void open(String cubeNumber, SaveCommandInfo command) {
        // Any earlier connection is closed first, and cells added but not flushed are dropped
        // because a new buffer replaces the old one.
        close();
        this.command = command;
        this.dimensions = command.getDimensions().toArray(new String[0]);
        this.cells = new CellSet(dimensions, command.getMeasures());
        this.connection = EbShrekOlapServiceHelper.getConnection(cubeNumber);
    }

    /** 加入一个数值 */
    public void add(List<String> dims, BgData data, BigDecimal value) {
        addValue(dims, data, value);
    }

    /** 加入一个文本值 */
    public void add(List<String> dims, BgData data, String value) {
        addValue(dims, data, value);
    }

    /**
     * 取 data 中 dims 各维度的成员，按保存命令的维度顺序加入
     */
    private void addValue(List<String> dims, BgData data, Object value) {
        if (connection == null) {
            throw new KDBizException(ResManager.loadKDString("批量保存未打开", "EbBatchSave_0", "epm-eb-business"));
        }
        // Members follow the command's dimension order, and a command dimension missing from dims
        // stays null in its position. Example: command dimensions [Entity, Account, Period] and
        // dims [Account] give [null, account member, null].
        String[] members = new String[dimensions.length];
        for (int i = 0; i < dimensions.length; i++) {
            if (dims.contains(dimensions[i])) {
                members[i] = data.getMemberNumber(dimensions[i]);
            }
        }
        // Each cell carries the single given value as its measure value array.
        cells.add(members, new Object[]{value});
    }

    /** 把已加入的数据写入立方体 */
    public void flush() {
        if (connection == null || cells.size() == 0) {
            return;
        }
        // The buffer is replaced only after save returns, so if save throws the cells stay and a
        // later flush sends them again.
        connection.save(command, cells);
        cells = new CellSet(dimensions, command.getMeasures());
    }

    /** 释放连接 */
    public void close() {
        if (connection != null) {
            // Clearing the field makes later add calls throw and later close calls do nothing.
            connection.Close();
            connection = null;
        }
    }
}
