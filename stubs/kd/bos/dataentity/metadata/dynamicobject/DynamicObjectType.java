/*
 * Stand-in for the Cosmic platform (kd.bos): the type of a DynamicObject. For an entity (kd.bos.entity.EntityMetadataCache)
 * it also holds the storage: table, the column of each property, referenced entities, entries and their parent column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    /** Kinds of property: a column, a reference (column holding an id), a text per language, an entry collection. */
    public enum Kind { FIELD, REF, LOCALE, ENTRY }

    private final String name;
    private final String table;
    private final String parentColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** A type without storage, for plain rows (query results). */
    public DynamicObjectType(String name) {
        this(name, null, null);
    }

    public DynamicObjectType(String name, String table, String parentColumn) {
        this.name = name;
        this.table = table;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    /** The table, null for a type without storage. */
    public String getAlias() {
        return table;
    }

    /** For an entry: the column of its table that holds the id of the parent row. */
    public String getParentColumn() {
        return parentColumn;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Property getProperty(String name) {
        return (Property) properties.get(name);
    }

    /** The column of the id (property "id"). */
    public String getPkColumn() {
        Property id = getProperty("id");
        return id == null ? "fid" : id.getAlias();
    }

    public Property addProperty(String name, Kind kind, String column) {
        Property property = new Property(name, kind, column);
        properties.add(property);
        return property;
    }

    public static class Property implements IDataEntityProperty {
        private final String name;
        private final Kind kind;
        private final String column;
        /** REF: the referenced entity, or "@field" when the field holds the entity's name. */
        private String refEntity;
        /** ENTRY: the type of the entry rows. */
        private DynamicObjectType entryType;

        Property(String name, Kind kind, String column) {
            this.name = name;
            this.kind = kind;
            this.column = column;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAlias() {
            return column;
        }

        public Kind getKind() {
            return kind;
        }

        public String getRefEntity() {
            return refEntity;
        }

        public void setRefEntity(String refEntity) {
            this.refEntity = refEntity;
        }

        public DynamicObjectType getEntryType() {
            return entryType;
        }

        public void setEntryType(DynamicObjectType entryType) {
            this.entryType = entryType;
        }
    }
}
