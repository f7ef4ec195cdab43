/*
 * Stand-in for the Cosmic platform (kd.bos): the session of the current user (RequestContext) with the views of the
 * pages it opened, by page id, held in memory for the life of the process.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    /** The session of the current user. */
    public static SessionManager getCurrent() {
        return SESSIONS.computeIfAbsent(RequestContext.get().getUserId(), user -> new SessionManager());
    }

    /** The view of the page opened in this session, or null. */
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Keeps the view of a page opened in this session. */
    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }
}
