/* Stand-in for the Cosmic platform (kd.bos): a data set held in memory, read from a JDBC result set. */
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Field names as the SQL writes them (the database answers them in upper case), else in lower case. */
    public static MemDataSet of(ResultSet rs, String sql) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        Field[] fields = new Field[count];
        for (int i = 0; i < count; i++) {
            String label = md.getColumnLabel(i + 1);
            Matcher written = Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(label) + "(?!\\w)").matcher(sql);
            String name = written.find() ? written.group() : label.toLowerCase(Locale.ROOT);
            fields[i] = new Field(name, DataType.ofSql(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                Object v = rs.getObject(i + 1);
                values[i] = v instanceof Clob ? rs.getString(i + 1) : v;
            }
            rows.add(values);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return position >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(position++);
        return new Row() {
            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public Object get(String field) {
                return values[meta.getFieldIndex(field)];
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows.subList(position, rows.size())));
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] values : rows.subList(position, rows.size())) {
            Object[] key = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                key[i] = values[indexes[i]];
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(values);
        }
        position = rows.size();
        return groups.values().stream().map(g -> new MemDataSet(meta, g)).toArray(DataSet[]::new);
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
