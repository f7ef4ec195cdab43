/* Stand-in for the Cosmic platform (kd.bos): SQL text with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            for (Object arg : args) {
                params.add(arg);
            }
        }
        return this;
    }

    public SqlBuilder append(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    /** Appends " IN (?,?,...)" for the values, or a condition that is never true when there are none. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? new Object[0] : values.toArray());
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
