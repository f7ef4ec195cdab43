/* Stand-in for the Cosmic platform (kd.bos): the fields of a data set; names are matched ignoring case. */
package kd.bos.algo;

import java.util.Locale;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int index = getFieldIndex(name, true);
        return fields[index];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean required) {
        String key = name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(key)) {
                return i;
            }
        }
        int dot = key.lastIndexOf('.');
        if (dot >= 0) {
            key = key.substring(dot + 1);
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(key)) {
                return i;
            }
        }
        if (required) {
            throw new IllegalArgumentException("Field " + name + " not found");
        }
        return -1;
    }
}
