/* Stand-in for the Cosmic platform (kd.bos): rows of one type (query results, or the rows of an entry). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    /** A collection of rows of any type. */
    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds a new, empty row of the collection's type and answers it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
