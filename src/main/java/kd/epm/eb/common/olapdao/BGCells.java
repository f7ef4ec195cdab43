/*
 * Converts between cells and flat rows: for n dimensions, entries 0 to n-1 hold member codes in
 * the order of the given list and entry n holds the value.
 */
package kd.epm.eb.common.olapdao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 单元格与行数组的转换：行 = 各维度成员编码（按给定维度顺序），最后一列为值
 */
public final class BGCells {

    private BGCells() {
    }

    /** 行数组（成员编码…，值）转为单元格 */
    public static BGCell of(Object[] data, List<String> dims) {
        // With three dimensions a row needs at least four entries; any extra trailing entries are
        // ignored.
        if (data == null || data.length < dims.size() + 1) {
            throw new KDBizException(String.format("data must hold %d members and a value: %s", dims.size(),
                    data == null ? null : java.util.Arrays.toString(data)));
        }
        Map<String, String> members = new LinkedHashMap<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            // Non-null entries are turned into strings, so a numeric member code 101 becomes
            // "101".
            members.put(dims.get(i), data[i] == null ? null : data[i].toString());
        }
        return new BGCell(members, data[dims.size()]);
    }

    /** 单元格转为行数组（按给定维度顺序的成员编码，值） */
    public static Object[] toArray(BGCell cell, List<String> dims) {
        Object[] data = new Object[dims.size() + 1];
        for (int i = 0; i < dims.size(); i++) {
            // A dimension absent from the cell gives null in its slot.
            data[i] = cell.getMember(dims.get(i));
        }
        data[dims.size()] = cell.getValue();
        return data;
    }
}
