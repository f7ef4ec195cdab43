/*
 * A single budget cell: an ordered map from dimension code to member code, plus a value that can
 * be replaced.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 预算数据单元格：维度编码 -> 成员编码（保持维度顺序）及值
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> members;

    private Object value;

    public BGCell(Map<String, String> members, Object value) {
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the cell
        // from later changes to the passed map; a null map throws.
        this.members = new LinkedHashMap<>(members);
        this.value = value;
    }

    /** 维度编码 -> 成员编码，按维度顺序 */
    public Map<String, String> getMembers() {
        // Returns the cell's own map, so edits made through it change the cell.
        return members;
    }

    public String getMember(String dimNumber) {
        return members.get(dimNumber);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return members + "=" + value;
    }
}
