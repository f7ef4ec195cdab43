/* Stand-in for the Cosmic platform (kd.bos): saves entity objects (insert or update, with entry rows and texts). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMUtil;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return ORMUtil.save(dataEntities, false);
    }

    /** Updates stored objects with the properties they hold. */
    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        ORMUtil.save(dataEntities, true);
    }
}
