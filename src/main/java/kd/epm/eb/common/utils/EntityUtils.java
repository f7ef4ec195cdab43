/*
 * Returns the entity name of a data object, or null when the object or its type is missing.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实体工具
 */
public final class EntityUtils {

    private EntityUtils() {
    }

    /** 数据对象的实体编码 */
    public static String getEntityNumber(DynamicObject bizObj) {
        return bizObj == null || bizObj.getDataEntityType() == null ? null : bizObj.getDataEntityType().getName();
    }
}
