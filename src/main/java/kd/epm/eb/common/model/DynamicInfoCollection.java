/*
 * Ordered list of property maps, one map per row, which can be iterated, read by index or
 * projected to the values of one property.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态信息集合：一行一组 属性 -> 值（如调整单的自定义维度信息：id、number、name、controlkey）
 */
public class DynamicInfoCollection implements Iterable<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> rows = new ArrayList<>(16);

    public DynamicInfoCollection() {
    }

    /** 添加一行（复制） */
    public void add(Map<String, Object> info) {
        // Each row is copied into a LinkedHashMap, so key order is kept and later changes to the
        // caller's map do not reach the collection; a null map throws.
        rows.add(new LinkedHashMap<>(info));
    }

    public Map<String, Object> get(int index) {
        return rows.get(index);
    }

    /** 全部行（按加入顺序） */
    public List<Map<String, Object>> getRows() {
        // Returns the live list, so adding or removing through it alters the collection.
        return rows;
    }

    public int size() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** 每一行某个属性的值，按行的顺序 */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> values = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // A row without the property contributes null, so the result stays aligned with row
            // positions.
            values.add(row.get(prop));
        }
        return values;
    }

    @Override
    public Iterator<Map<String, Object>> iterator() {
        return rows.iterator();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
