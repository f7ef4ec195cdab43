/*
 * Turns an object into Base64 text of its Java serialization form.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * 对象的 Java 序列化
 */
public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** 序列化为字节后按 Base64 编码 */
    public static String toByteSerialized(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value and everything it references must be Serializable, or
            // NotSerializableException is thrown.
            out.writeObject(value);
        }
        // The bytes are read only after the stream is closed, so all buffered output has been
        // flushed.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
