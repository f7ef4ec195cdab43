/*
 * Stand-in for the Cosmic platform (kd.bos): the platform's JSON helper; objects to JSON text and back through fastjson.
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JSONUtils {

    private JSONUtils() {
    }

    /** JSON text of the object (maps, lists, beans, numbers...) */
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The object of the JSON text, as the given type */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }
}
