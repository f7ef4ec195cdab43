/*
 * Stand-in for the Cosmic platform (kd.bos): calls a micro-service of an app by name. The service is looked up in the
 * one registry (ServiceFactory); the method is the one of that name whose parameters the arguments convert to (an
 * interface marked @JSONType(mappingTo = ...) is read as that class, as fastjson's parser does).
 * A DynamicObject argument is sent as {"_entity": entity name, "id": pk}: the stored row of that entity; an array of
 * DynamicObject as a list of those. Other arguments that fastjson's cast can't make are read as JSON into the type.
 * When no method takes the arguments, the answer says why the last one tried did not.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        Object[] params = args == null ? new Object[0] : args;
        String reason = "";
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != params.length) {
                continue;
            }
            Object[] converted;
            try {
                converted = convert(method.getGenericParameterTypes(), params);
            } catch (RuntimeException e) {
                reason = ": " + e.getMessage();
                continue;
            }
            try {
                return (T) method.invoke(service, converted);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new KDBizException(cloudId + "." + appId + "." + serviceName + " has no method " + methodName
                + " taking " + params.length + " arguments of these types" + reason);
    }

    /** The arguments as the parameter types; throws when one does not convert. */
    private static Object[] convert(Type[] types, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(types[i], args[i]);
        }
        return converted;
    }

    private static Object convert(Type type, Object arg) {
        if (type == DynamicObject.class && arg instanceof Map) {
            return toDynamicObject((Map<?, ?>) arg);
        }
        if (type == DynamicObject[].class && arg instanceof List) {
            List<?> list = (List<?>) arg;
            DynamicObject[] rows = new DynamicObject[list.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = toDynamicObject((Map<?, ?>) list.get(i));
            }
            return rows;
        }
        try {
            return TypeUtils.cast(arg, mappedType(type), ParserConfig.getGlobalInstance());
        } catch (RuntimeException e) {
            return JSON.parseObject(JSON.toJSONString(arg), mappedType(type));
        }
    }

    private static Type mappedType(Type type) {
        if (type instanceof Class && ((Class<?>) type).isInterface()) {
            JSONType annotation = ((Class<?>) type).getAnnotation(JSONType.class);
            if (annotation != null && annotation.mappingTo() != Void.class) {
                return annotation.mappingTo();
            }
        }
        return type;
    }

    /** {"_entity": name, "id": pk}: the stored row of that entity. */
    private static DynamicObject toDynamicObject(Map<?, ?> arg) {
        Object entity = arg.get("_entity");
        if (entity == null) {
            throw new IllegalArgumentException("a DynamicObject argument needs _entity");
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(arg.get("id"), entity.toString());
        if (row == null) {
            throw new KDBizException(entity + " has no row " + arg.get("id"));
        }
        return row;
    }
}
