/*
 * Decides on each call whether detailed logging is switched on for a class or method, rereading
 * the switch every time.
 */
package kd.epm.eb.common.utils;

/**
 * 日志开关：是否为某个类（的某个方法）记录详细日志。
 * 开关取系统属性 eb.log.sign，没有时取环境变量 EB_LOG_SIGN：逗号分隔的“类名”或“类名.方法名”，* 为全部
 */
public final class LogSignHelper {

    private static final String PROPERTY = "eb.log.sign";

    private static final String VARIABLE = "EB_LOG_SIGN";

    private LogSignHelper() {
    }

    /** 类（简单类名）的方法是否须记录详细日志 */
    public static boolean needLog(String className, String methodName) {
        String signs = System.getProperty(PROPERTY);
        // The environment variable is read only when the property is absent; a property set to
        // blank text turns logging off without looking at the variable.
        if (signs == null) {
            signs = System.getenv(VARIABLE);
        }
        if (signs == null || signs.trim().isEmpty()) {
            return false;
        }
        for (String sign : signs.split(",")) {
            String item = sign.trim();
            // For class Foo and method bar, the entries "*", "Foo" and "Foo.bar" all match, but
            // "Foo.baz" does not.
            if ("*".equals(item) || item.equals(className) || item.equals(className + "." + methodName)) {
                return true;
            }
        }
        return false;
    }
}
