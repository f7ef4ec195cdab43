/*
 * Stand-in for the Cosmic platform (kd.bos): one data row of an entity (or of a query), by property name.
 * "a.b" reads through references and rows; a reference holds the id and gives the referenced object, loaded on use;
 * "a_id" sets or reads the id a reference a holds.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMUtil;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DynamicObject> references = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        String refName = refIdName(name);
        if (refName != null) {
            Object stored = values.get(refName);
            return stored instanceof DynamicObject ? ((DynamicObject) stored).getPkValue() : stored;
        }
        Property property = type.getProperty(name);
        if (property != null || values.containsKey(name) || name.indexOf('.') < 0) {
            return own(name, property);
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    private Object own(String name, Property property) {
        if (property != null && property.getKind() == Kind.ENTRY) {
            return getDynamicObjectCollection(name);
        }
        Object value = values.get(name);
        if (property == null || property.getKind() != Kind.REF || value instanceof DynamicObject) {
            return value;
        }
        long id = toLong(value);
        String entity = property.getRefEntity();
        if (entity.startsWith("@")) {
            entity = getString(entity.substring(1));
        }
        if (id == 0 || entity == null || entity.isEmpty()) {
            return null;
        }
        String ref = entity;
        return references.computeIfAbsent(name, k -> ORMUtil.loadById(ref, id));
    }

    public void set(String name, Object value) {
        String refName = refIdName(name);
        String key = refName != null ? refName : name;
        values.put(key, value);
        references.remove(key);
    }

    /** The stored value: for a reference, the id it holds (or the object set to it). */
    public Object getStored(String name) {
        return values.get(name);
    }

    public boolean isStored(String name) {
        return values.containsKey(name);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value
                : new LocaleString(Lang.get().name(), value.toString());
    }

    /** The rows of an entry; an empty collection when it has none yet. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        Property property = type.getProperty(name);
        if (value == null && property != null && property.getKind() == Kind.ENTRY) {
            value = new DynamicObjectCollection(property.getEntryType());
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** "x_id" names the id held by the reference x (when the type has no property "x_id"): the reference's name, else null. */
    private String refIdName(String name) {
        if (!name.endsWith("_id") || type.getProperty(name) != null) {
            return null;
        }
        Property ref = type.getProperty(name.substring(0, name.length() - 3));
        return ref != null && ref.getKind() == Kind.REF ? ref.getName() : null;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
