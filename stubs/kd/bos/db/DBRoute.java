/* Stand-in for the Cosmic platform (kd.bos): a database route. Every route reaches the one H2 database. */
package kd.bos.db;

public final class DBRoute {
    public static final DBRoute workflow = new DBRoute("wf");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
