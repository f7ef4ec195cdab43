/* Stand-in for the Cosmic platform (kd.bos): deletes the matching entity objects; answers how many. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return ORMUtil.delete(EntityMetadataCache.getDataEntityType(entityName),
                ORMUtil.queryIds(entityName, filters, null, -1).toArray());
    }
}
