/* Stand-in for the Cosmic platform (kd.bos): the fields of a data set; names are matched ignoring case. */
package kd.bos.algo;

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

    public String getFieldName(int index) {
        return fields[index].getName();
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

    /** The field of this name, ignoring case, else the one named as its last part after a dot ("model.id" -> "id"). */
    public int getFieldIndex(String name, boolean required) {
        int index = indexOf(name);
        if (index < 0 && name.lastIndexOf('.') >= 0) {
            index = indexOf(name.substring(name.lastIndexOf('.') + 1));
        }
        if (index < 0 && required) {
            throw new IllegalArgumentException("Field " + name + " not found");
        }
        return index;
    }

    private int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
