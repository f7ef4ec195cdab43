/*
 * Stand-in for the Cosmic platform (kd.bos): the OpenAPI host. POST /openapi/{app}/{mapping}{method} calls the method
 * marked @ApiPostMapping of the module's @ApiController class (found under kd/epm/eb on the class path). A method whose
 * only parameter is a Map or a DTO takes the whole JSON body; other parameters are read from the body's field of the
 * parameter's name. The parameters' validation annotations (@NotNull, @NotBlank, @Valid, ...) are checked before the
 * call; a failed check answers a failed CustomApiResult naming the field.
 */
package kd.bos.launcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

final class OpenApiRoute {
    private static final String ROOT = "kd/epm/eb";
    private static Map<String, Method> methods;
    private static Validator validator;

    private OpenApiRoute() {
    }

    static Object handle(String path, String body) throws Exception {
        Method method = methods().get(path);
        if (method == null) {
            throw new KDBizException("no OpenAPI method at " + path);
        }
        JSONObject json = Launcher.jsonObject(body);
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            boolean whole = parameters.length == 1 && !isValue(type);
            args[i] = whole ? json.toJavaObject(parameters[i].getParameterizedType())
                    : JSON.parseObject(JSON.toJSONString(json.get(parameters[i].getName())), parameters[i].getParameterizedType());
        }
        Object controller = method.getDeclaringClass().getDeclaredConstructor().newInstance();
        Set<ConstraintViolation<Object>> violations = validator().forExecutables().validateParameters(controller, method, args);
        if (!violations.isEmpty()) {
            String message = violations.stream().map(v -> field(v.getPropertyPath().toString()) + " " + v.getMessage())
                    .sorted().collect(Collectors.joining("; "));
            return CustomApiResult.fail("400", message);
        }
        return method.invoke(controller, args);
    }

    /** A parameter read from one field of the body: text, numbers, booleans, dates, lists. */
    private static boolean isValue(Class<?> type) {
        return type.isPrimitive() || type.isArray() || Collection.class.isAssignableFrom(type)
                || type.getName().startsWith("java.lang.") || type.getName().startsWith("java.util.Date")
                || type.getName().startsWith("java.math.");
    }

    /** "save.arg0.billNumber" or "save.billNumber": the field, without the method and parameter. */
    private static String field(String path) {
        String[] parts = path.split("\\.", 3);
        return parts.length == 3 ? parts[2] : parts[parts.length - 1];
    }

    private static synchronized Validator validator() {
        if (validator == null) {
            validator = Validation.byDefaultProvider().configure().messageInterpolator(new ParameterMessageInterpolator())
                    .buildValidatorFactory().getValidator();
        }
        return validator;
    }

    /** "{app}/{mapping}{method}" of each @ApiPostMapping method of the module's controllers. */
    private static synchronized Map<String, Method> methods() throws IOException, URISyntaxException {
        if (methods != null) {
            return methods;
        }
        Map<String, Method> found = new HashMap<>();
        ClassLoader loader = OpenApiRoute.class.getClassLoader();
        Enumeration<URL> roots = loader.getResources(ROOT);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            Path root = Paths.get(url.toURI());
            Path base = root.getParent().getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).collect(Collectors.toList());
            }
            for (Path file : classes) {
                String name = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type;
                try {
                    type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
                ApiController controller = type.getAnnotation(ApiController.class);
                ApiMapping mapping = type.getAnnotation(ApiMapping.class);
                if (controller == null || mapping == null) {
                    continue;
                }
                for (Method method : type.getMethods()) {
                    ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                    if (post != null) {
                        found.put(controller.value() + "/" + mapping.value() + post.value(), method);
                    }
                }
            }
        }
        methods = found;
        return methods;
    }
}
