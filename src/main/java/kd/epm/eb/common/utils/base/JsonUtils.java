/*
 * Serialises an object to JSON text with fastjson, writing null-valued fields and map entries and
 * turning off the $ref markers for repeated references; a null object gives null.
 */
package kd.epm.eb.common.utils.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 工具
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** 对象转为 JSON 文本（保留空值字段）；对象为 null 时返回 null */
    public static String getJsonString(Object object) {
        if (object == null) {
            return null;
        }
        return JSON.toJSONString(object, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
