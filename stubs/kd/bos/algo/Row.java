/* Stand-in for the Cosmic platform (kd.bos): one row of a data set, with the platform's conversions. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    default Integer getInteger(int index) {
        Long v = getLong(index);
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    default Date getDate(String field) {
        Object v = get(field);
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return (Date) v;
    }

    default Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null ? null : d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }
}
