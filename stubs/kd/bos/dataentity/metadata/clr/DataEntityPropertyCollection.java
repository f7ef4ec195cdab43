/* Stand-in for the Cosmic platform (kd.bos): the properties of an entity type, in order, found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of this name (ignoring case), or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
