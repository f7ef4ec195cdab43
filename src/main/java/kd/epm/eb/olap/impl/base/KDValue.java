/*
 * Immutable wrapper around one property value, created only through valueOf. Equality and hash
 * follow the wrapped value: valueOf(1) equals valueOf(1), but not valueOf("1").
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.util.Objects;

/**
 * OLAP 请求属性值：包装一个任意值（字符串、数字、布尔）
 */
public class KDValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(Object value) {
        return new KDValue(value);
    }

    public Object getValue() {
        return value;
    }

    /** 布尔值：Boolean.TRUE、"true"（忽略大小写）或 "1" 为真 */
    public boolean booleanValue() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        // Non-Boolean values go through toString. " TRUE " trims to true, and the Integer 1
        // becomes "1" and counts as true. 2, "yes" and "0" are false.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KDValue && Objects.equals(value, ((KDValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
