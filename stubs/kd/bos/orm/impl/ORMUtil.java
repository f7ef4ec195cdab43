/*
 * Stand-in for the Cosmic platform (kd.bos): the ORM. Turns entity queries, loads, saves and deletes into SQL on the one
 * H2 database (kd.bos.db.DB), so that the ORM and the module's own SQL see the same rows. A field path "a.b.c" joins
 * the referenced entity's table for a reference, the entry's table for an entry and the table_l rows of the current
 * language for a text per language; filters (QFilter) and order by use the same paths.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class ORMUtil {
    private static final DBRoute ROUTE = DBRoute.of("orm");

    private ORMUtil() {
    }

    /** The rows of the data set as plain objects, one property per field. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        String[] fields = dataSet.getRowMeta().getFieldNames();
        for (String field : fields) {
            type.addProperty(field, Kind.FIELD, field);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Row row : dataSet) {
            DynamicObject object = rows.addNew();
            for (int i = 0; i < fields.length; i++) {
                object.set(fields[i], row.get(i));
            }
        }
        return rows;
    }

    /** The selected fields ("path" or "path as key", comma separated) of the matching rows; top < 0: all rows. */
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        Plan plan = new Plan(EntityMetadataCache.getDataEntityType(entityName));
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            if (field.isBlank()) {
                continue;
            }
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String key = parts[parts.length - 1].trim().toLowerCase(Locale.ROOT);
            select.append(select.length() == 0 ? "" : ", ").append(plan.column(parts[0].trim())).append(" AS \"").append(key).append('"');
        }
        String tail = plan.where(filters) + plan.orderBy(orderBy) + (top >= 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
        return DB.queryDataSet("orm", ROUTE, "SELECT " + select + " FROM " + plan.from + tail, plan.params.toArray());
    }

    /** The ids of the matching rows, in order. */
    public static List<Object> queryIds(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = queryDataSet(entityName, "id", filters, orderBy, top)) {
            for (Row row : ds) {
                if (!ids.contains(row.get(0))) {
                    ids.add(row.get(0));
                }
            }
        }
        return ids;
    }

    /** The whole objects (fields, texts per language, entry rows) of these ids, keyed by id, in the ids' order. */
    public static Map<Object, DynamicObject> load(String entityName, Collection<?> ids) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<Object, List<DynamicObject>> rows = read(type, type.getPkColumn(), ids);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Object id : ids) {
            List<DynamicObject> found = rows.get(key(id));
            if (found != null) {
                objects.put(found.get(0).getPkValue(), found.get(0));
            }
        }
        return objects;
    }

    public static DynamicObject loadById(String entityName, Object id) {
        Map<Object, DynamicObject> objects = load(entityName, Arrays.asList(id));
        return objects.isEmpty() ? null : objects.values().iterator().next();
    }

    /** Rows of the type's table whose column holds one of the keys, grouped by that column's value. */
    private static Map<Object, List<DynamicObject>> read(DynamicObjectType type, String column, Collection<?> keys) {
        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return groups;
        }
        String pk = type.getPkColumn();
        Property seq = type.getProperty("seq");
        SqlBuilder sql = new SqlBuilder().append("SELECT * FROM " + type.getAlias() + " WHERE");
        sql.appendIn(column, keys.toArray()).append(" ORDER BY " + (seq != null ? seq.getAlias() + ", " : "") + pk);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("orm", ROUTE, sql)) {
            for (Row row : ds) {
                DynamicObject object = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    Property property = (Property) p;
                    Kind kind = property.getKind();
                    if ((kind == Kind.FIELD || kind == Kind.REF) && ds.getRowMeta().getFieldIndex(property.getAlias(), false) >= 0) {
                        object.set(property.getName(), row.get(property.getAlias()));
                    }
                }
                byId.put(key(row.get(pk)), object);
                groups.computeIfAbsent(key(row.get(column)), k -> new ArrayList<>()).add(object);
            }
        }
        readLocales(type, byId);
        for (IDataEntityProperty p : type.getProperties()) {
            Property property = (Property) p;
            if (property.getKind() == Kind.ENTRY) {
                DynamicObjectType entryType = property.getEntryType();
                Map<Object, List<DynamicObject>> entries = read(entryType, entryType.getParentColumn(), byId.keySet());
                byId.forEach((id, object) -> object.getDynamicObjectCollection(property.getName())
                        .addAll(entries.getOrDefault(id, new ArrayList<>())));
            }
        }
        return groups;
    }

    private static void readLocales(DynamicObjectType type, Map<Object, DynamicObject> byId) {
        List<Property> locales = properties(type, Kind.LOCALE);
        if (locales.isEmpty() || byId.isEmpty()) {
            return;
        }
        String pk = type.getPkColumn();
        SqlBuilder sql = new SqlBuilder().append("SELECT * FROM " + type.getAlias() + "_l WHERE").appendIn(pk, byId.keySet());
        try (DataSet ds = DB.queryDataSet("orm", ROUTE, sql)) {
            for (Row row : ds) {
                DynamicObject object = byId.get(key(row.get(pk)));
                for (Property property : locales) {
                    LocaleString text = object.getLocaleString(property.getName());
                    if (text == null) {
                        text = new LocaleString();
                        object.set(property.getName(), text);
                    }
                    text.setItem(row.getString("flocaleid"), row.getString(property.getAlias()));
                }
            }
        }
    }

    /** Saves the objects: inserts those not yet stored (with a new id when they have none), updates the others. */
    public static Object[] save(Object[] objects, boolean updateOnly) {
        try (TXHandle tx = TX.required("orm.save")) {
            try {
                for (Object object : objects) {
                    write((DynamicObject) object, null, updateOnly ? Mode.UPDATE : Mode.SAVE);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    private enum Mode { SAVE, UPDATE, INSERT }

    private static void write(DynamicObject object, Object parentId, Mode mode) {
        DynamicObjectType type = object.getDynamicObjectType();
        String table = type.getAlias();
        String pk = type.getPkColumn();
        Object id = object.getStored("id");
        boolean exists = false;
        if (id == null || "0".equals(id.toString())) {
            id = DB.genGlobalLongId();
            object.set("id", id);
        } else if (mode != Mode.INSERT) {
            exists = DB.query(ROUTE, "SELECT 1 FROM " + table + " WHERE " + pk + " = ?", new Object[]{id}, rs -> rs.next());
        }
        if (!exists && mode == Mode.UPDATE) {
            return;
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Property property : properties(type, Kind.FIELD, Kind.REF)) {
            if (!"id".equalsIgnoreCase(property.getName()) && object.isStored(property.getName())) {
                columns.add(property.getAlias());
                values.add(param(object.getStored(property.getName())));
            }
        }
        if (parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        if (exists && !columns.isEmpty()) {
            values.add(id);
            DB.update(ROUTE, "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + pk + " = ?", values.toArray());
        } else if (!exists) {
            columns.add(0, pk);
            values.add(0, id);
            DB.update(ROUTE, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        writeLocales(object, id);
        for (Property property : properties(type, Kind.ENTRY)) {
            if (object.isStored(property.getName())) {
                DynamicObjectType entryType = property.getEntryType();
                DB.update(ROUTE, "DELETE FROM " + entryType.getAlias() + " WHERE " + entryType.getParentColumn() + " = ?", new Object[]{id});
                int seq = 0;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    seq++;
                    if (entryType.getProperty("seq") != null && !row.isStored("seq")) {
                        row.set("seq", seq);
                    }
                    write(row, id, Mode.INSERT);
                }
            }
        }
    }

    /** One table_l row per language, holding the texts of the object's properties per language. */
    private static void writeLocales(DynamicObject object, Object id) {
        DynamicObjectType type = object.getDynamicObjectType();
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        for (Property property : properties(type, Kind.LOCALE)) {
            if (object.isStored(property.getName()) && object.getLocaleString(property.getName()) != null) {
                object.getLocaleString(property.getName()).forEach((locale, text) ->
                        byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(property.getAlias(), text));
            }
        }
        String table = type.getAlias() + "_l";
        String pk = type.getPkColumn();
        byLocale.forEach((locale, texts) -> {
            List<Object> values = new ArrayList<>(texts.values());
            values.add(id);
            values.add(locale);
            int updated = DB.update(ROUTE, "UPDATE " + table + " SET " + String.join(" = ?, ", texts.keySet()) + " = ? WHERE "
                    + pk + " = ? AND flocaleid = ?", values.toArray());
            if (updated == 0) {
                values.add(values.size() - 2, DB.genGlobalLongId());
                DB.update(ROUTE, "INSERT INTO " + table + " (" + String.join(", ", texts.keySet()) + ", fpkid, " + pk
                        + ", flocaleid) VALUES (" + "?, ".repeat(texts.size()) + "?, ?, ?)", values.toArray());
            }
        });
    }

    /** Deletes the rows of these ids with their entry rows and texts; answers how many rows were deleted. */
    public static int delete(DynamicObjectType type, Object[] ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        try (TXHandle tx = TX.required("orm.delete")) {
            for (Property property : properties(type, Kind.ENTRY)) {
                DynamicObjectType entryType = property.getEntryType();
                DB.execute(ROUTE, new SqlBuilder().append("DELETE FROM " + entryType.getAlias() + " WHERE").appendIn(entryType.getParentColumn(), ids));
            }
            if (!properties(type, Kind.LOCALE).isEmpty()) {
                DB.execute(ROUTE, new SqlBuilder().append("DELETE FROM " + type.getAlias() + "_l WHERE").appendIn(type.getPkColumn(), ids));
            }
            SqlBuilder sql = new SqlBuilder().append("DELETE FROM " + type.getAlias() + " WHERE").appendIn(type.getPkColumn(), ids);
            return DB.update(ROUTE, sql.getSQL(), sql.getParams());
        }
    }

    private static List<Property> properties(DynamicObjectType type, Kind... kinds) {
        List<Property> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (Arrays.asList(kinds).contains(((Property) p).getKind())) {
                list.add((Property) p);
            }
        }
        return list;
    }

    /** A value as the database stores it: booleans as '1'/'0', a referenced object as its id. */
    private static Object param(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    private static Object key(Object id) {
        return id == null ? null : id.toString();
    }

    /** The joins, conditions and parameters of one query on an entity; table t0 is the entity's. */
    private static final class Plan {
        private final DynamicObjectType root;
        private final StringBuilder from;
        private final Map<String, String> aliases = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();

        Plan(DynamicObjectType root) {
            this.root = root;
            this.from = new StringBuilder(root.getAlias()).append(" t0");
        }

        /** The column of a field path, joining the tables on the way. */
        String column(String path) {
            if (path.matches("\\d+")) {
                return path;
            }
            DynamicObjectType type = root;
            String alias = "t0";
            String[] segments = path.split("\\.");
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                boolean last = i == segments.length - 1;
                key.append('.').append(segments[i].toLowerCase(Locale.ROOT));
                Property property = type.getProperty(segments[i]);
                if (property == null) {
                    throw new KDBizException("entity " + type.getName() + " has no field " + segments[i] + " (" + path + ")");
                }
                Kind kind = property.getKind();
                if (kind == Kind.ENTRY) {
                    DynamicObjectType entry = property.getEntryType();
                    alias = join(key.toString(), entry.getAlias(), entry.getParentColumn(), alias + "." + type.getPkColumn(), "");
                    type = entry;
                    if (last) {
                        return alias + "." + type.getPkColumn();
                    }
                } else if (kind == Kind.LOCALE) {
                    return join(key.toString(), type.getAlias() + "_l", type.getPkColumn(), alias + "." + type.getPkColumn(),
                            " AND {a}.flocaleid = '" + Lang.get().name() + "'") + "." + property.getAlias();
                } else if (kind == Kind.REF && !last && !(i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1]))) {
                    DynamicObjectType ref = EntityMetadataCache.getDataEntityType(property.getRefEntity());
                    alias = join(key.toString(), ref.getAlias(), ref.getPkColumn(), alias + "." + property.getAlias(), "");
                    type = ref;
                } else {
                    return alias + "." + property.getAlias();
                }
            }
            return alias + "." + type.getPkColumn();
        }

        private String join(String key, String table, String column, String on, String extra) {
            return aliases.computeIfAbsent(key, k -> {
                String alias = "t" + (aliases.size() + 1);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                        .append(column).append(" = ").append(on).append(extra.replace("{a}", alias));
                return alias;
            });
        }

        String where(QFilter[] filters) {
            StringBuilder sql = new StringBuilder();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(condition(filter));
                    }
                }
            }
            return sql.toString();
        }

        private String condition(QFilter filter) {
            String sql = simple(filter);
            for (QFilter.QFilterNest nest : filter.getNests(false)) {
                sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String simple(QFilter filter) {
            String column = column(filter.getProperty().trim());
            String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
            Object value = filter.getValue();
            if (cp.startsWith("is ")) {
                return column + " " + cp.toUpperCase(Locale.ROOT);
            }
            Collection<?> list = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
            if ("in".equals(cp) || "not in".equals(cp)) {
                if (list == null) {
                    list = Arrays.asList(value);
                }
                if (list.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                list.forEach(v -> params.add(param(v)));
                return column + " " + cp.toUpperCase(Locale.ROOT) + " (" + String.join(", ", java.util.Collections.nCopies(list.size(), "?")) + ")";
            }
            params.add(param(list != null && list.size() == 1 ? list.iterator().next() : value));
            return column + " " + cp.toUpperCase(Locale.ROOT) + " ?";
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.isBlank()) {
                return "";
            }
            StringBuilder sql = new StringBuilder();
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                sql.append(sql.length() == 0 ? " ORDER BY " : ", ").append(column(parts[0]))
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
            return sql.toString();
        }
    }
}
