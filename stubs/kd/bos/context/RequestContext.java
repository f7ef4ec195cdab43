/* Stand-in for the Cosmic platform (kd.bos): the current request's context (user, trace), bound to the thread. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile String defaultUserId = "1";

    private String userId = defaultUserId;
    private String traceId = Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    /** Binds a fresh context for this user to the thread (the launcher does it for each request). */
    public static RequestContext bind(String userId) {
        RequestContext context = new RequestContext();
        if (userId != null && !userId.isEmpty()) {
            context.userId = userId;
        }
        CURRENT.set(context);
        return context;
    }

    public static void setDefaultUserId(String userId) {
        defaultUserId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
