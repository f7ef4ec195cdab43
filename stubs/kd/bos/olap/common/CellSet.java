/*
 * Stand-in for the Cosmic platform (kd.bos): a set of cube cells, each row the members of the cell (one per dimension,
 * in the order of getDimensions()) and its values (one per measure, in the order of getMeasures()). Used both for the
 * cells to save and for the answer of a select. As JSON: {"dimensions", "measures", "rows"}, each row as toRows() gives it.
 */
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

public class CellSet {
    private final String[] dimensions;
    private final String[] measures;
    private final List<String[]> members = new ArrayList<>();
    private final List<Object[]> values = new ArrayList<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions == null ? new String[0] : dimensions;
        this.measures = measures == null ? new String[0] : measures;
    }

    @JSONCreator
    public CellSet(@JSONField(name = "dimensions") String[] dimensions, @JSONField(name = "measures") String[] measures,
                   @JSONField(name = "rows") List<Object[]> rows) {
        this(dimensions, measures);
        for (Object[] row : rows == null ? List.<Object[]>of() : rows) {
            String[] rowMembers = new String[this.dimensions.length];
            for (int d = 0; d < rowMembers.length; d++) {
                rowMembers[d] = String.valueOf(row[d]);
            }
            add(rowMembers, Arrays.copyOfRange(row, rowMembers.length, row.length));
        }
    }

    /** Adds a cell: its members in dimension order and its values in measure order. */
    public void add(String[] members, Object[] values) {
        this.members.add(members);
        this.values.add(values);
    }

    public int size() {
        return members.size();
    }

    public String[] getMembers(int row) {
        return members.get(row);
    }

    public Object getValue(int row, int measureIndex) {
        Object[] rowValues = values.get(row);
        return rowValues == null || measureIndex >= rowValues.length ? null : rowValues[measureIndex];
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    /** Each cell as one array: its members, then its values. */
    public List<Object[]> toRows() {
        List<Object[]> rows = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            Object[] row = new Object[dimensions.length + measures.length];
            String[] rowMembers = members.get(i);
            System.arraycopy(rowMembers, 0, row, 0, Math.min(rowMembers.length, dimensions.length));
            for (int m = 0; m < measures.length; m++) {
                row[dimensions.length + m] = getValue(i, m);
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public String toString() {
        return "CellSet{dimensions=" + String.join(",", dimensions) + ", measures=" + String.join(",", measures)
                + ", size=" + size() + "}";
    }
}
