/* Stand-in for the Cosmic platform (kd.bos): multi-language resources; answers the default (Chinese) text. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    /** The text with %1, %2, ... replaced by the arguments. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
