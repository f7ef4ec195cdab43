/*
 * Stand-in for the Cosmic platform (kd.bos): whole entity objects (all fields, texts per language, entry rows),
 * loaded from and created for the database. The "cache" variants read the database too.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The matching objects; the selected properties are all loaded (with the others). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORMUtil.loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The matching objects keyed by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return ORMUtil.load(entityName, ORMUtil.queryIds(entityName, filters, null, -1));
    }
}
