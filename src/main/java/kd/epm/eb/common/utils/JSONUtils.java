/*
 * Holds one Jackson ObjectMapper for the whole program and uses it to write objects as JSON and to
 * read JSON back, either by class or by full generic type.
 */
package kd.epm.eb.common.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具（Jackson）：共享的 ObjectMapper 与按类型解析
 */
public final class JSONUtils {

    /**
     * Unknown JSON properties are ignored instead of failing, so input with extra fields still
     * binds.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    /**
     * Returns the shared mapper itself, so any configuration change made through it affects every
     * other caller.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /** 对象的 JSON 文本（Jackson，按 getter 输出） */
    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            // The checked write error is rethrown unchecked, keeping the original as its cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** 按类型解析 JSON 文本，如 List<Map> */
    public static <T> T parse(String json, JavaType type) throws IOException {
        // A JavaType is used for generic targets such as List<Map>, which a plain class cannot
        // express.
        return MAPPER.readValue(json, type);
    }

    /** 按类解析 JSON 文本，如 Map */
    public static <T> T parse(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }
}
