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
}
