/* Stand-in for the Cosmic platform (kd.bos): writes entity objects of a type, or deletes them by id. */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMUtil;

public final class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return ORMUtil.save(dataEntities, false);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        ORMUtil.delete(type, pks);
    }
}
