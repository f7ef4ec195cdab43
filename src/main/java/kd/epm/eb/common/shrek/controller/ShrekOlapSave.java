/*
 * Buffers cells in a CellSet keyed by the given dimensions with a single money measure. On close
 * it writes the cells to the cube, either overwriting or adding to existing values. Whatever
 * happens, close releases the connection.
 */
package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.domain.ShrekIdCodes;

/**
 * 立方体数据保存：数据先收集在内存，关闭时一次写入（覆盖或增量），度量为金额
 */
class ShrekOlapSave implements IShrekSave {

    private final OlapConnection connection;

    private final String[] dimensions;

    private final ShrekIdCodes idCodes;

    private final boolean increment;

    private final CellSet cells;

    /**
     * @param connection 已打开的立方体连接，关闭时释放
     * @param dimensions 数据的维度，须为立方体的全部维度
     * @param increment true 时与已有数值相加，否则覆盖
     */
    ShrekOlapSave(OlapConnection connection, String[] dimensions, ShrekIdCodes idCodes, boolean increment) {
        this.connection = connection;
        // Copied so that later changes to the caller's array do not shift the column order.
        this.dimensions = dimensions.clone();
        this.idCodes = idCodes;
        this.increment = increment;
        this.cells = new CellSet(this.dimensions, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
    }

    @Override
    public void add(String[] members, Object value) {
        // Members are copied because callers may reuse one array across rows.
        cells.add(members.clone(), new Object[]{toValue(value)});
    }

    @Override
    public void addValues(Object[] row) {
        // A row needs at least one value past the member codes. With 3 dimensions, a row of 4 or
        // more elements is accepted and only element 3 is used as the value.
        if (row == null || row.length <= dimensions.length) {
            throw new KDBizException(ResManager.loadResFormat("数据行应为%1个成员编码及度量值", "ShrekOlapSave_0",
                    "epm-eb-common", dimensions.length));
        }
        String[] members = new String[dimensions.length];
        for (int i = 0; i < members.length; i++) {
            // Null codes stay null, and other values use toString.
            members[i] = row[i] == null ? null : row[i].toString();
        }
        add(members, row[dimensions.length]);
    }

    @Override
    public void close() {
        try {
            // An empty buffer skips the save but still logs and closes.
            if (cells.size() > 0) {
                SaveCommandInfo command = new SaveCommandInfo();
                command.addDimensions(dimensions);
                command.setMeasures(cells.getMeasures());
                if (increment) {
                    connection.saveIncrement(command, cells);
                } else {
                    connection.save(command, cells);
                }
            }
            if (idCodes != null && idCodes.getStats() != null) {
                idCodes.getStats().addInfo("shrek-save " + connection.getCubeNumber() + " rows=" + cells.size()
                        + (increment ? " increment." : "."));
            }
        } finally {
            // Runs even when the save throws, so the connection is never left open.
            connection.Close();
        }
    }

    /** 数值统一为 BigDecimal，文本保持原样 */
    private static Object toValue(Object value) {
        // Going through toString keeps the printed form. For example, Integer 5 becomes 5, and
        // Double 0.1 becomes 0.1 rather than its binary expansion. Strings and BigDecimal values
        // pass through unchanged.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
