/*
 * Insertion-ordered map of named KDValue entries attached to an OLAP request. isTrue delegates to
 * KDValue.booleanValue, so a missing name reads as false. Setting the same name again replaces its
 * value.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OLAP 请求的属性（如 IGNORE_SAVE、IGNORE_DATA_LOCK）：名称 -> 值
 */
public class KDProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, KDValue> values = new LinkedHashMap<>(8);

    public void setPropertyValue(String name, KDValue value) {
        values.put(name, value);
    }

    /** 属性存在且为真 */
    public boolean isTrue(String name) {
        KDValue value = values.get(name);
        return value != null && value.booleanValue();
    }

    public Map<String, KDValue> getValues() {
        return values;
    }
}
