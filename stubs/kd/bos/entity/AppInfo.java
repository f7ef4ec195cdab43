/* Stand-in for the Cosmic platform (kd.bos): the metadata of one business application. */
package kd.bos.entity;

public class AppInfo {
    private final String id;

    AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The app's id, as its permission records name it (t_perm_*.fbizappid). */
    public String getAppId() {
        return id;
    }
}
