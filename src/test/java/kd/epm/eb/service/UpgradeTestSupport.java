package kd.epm.eb.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CommonServiceHelper;

/** Starts the program once on an in-memory database, posts jobs to its HTTP routes and reads the tables. */
public final class UpgradeTestSupport {
    private static final DBRoute ROUTE = DBRoute.of("epm");
    private static HttpServer server;
    /**
     * Only ever increases, so every call gets a new database name.
     */
    private static int databases;

    private UpgradeTestSupport() {
    }

    /** A fresh, empty database with the module's schema; the program is started on first use. */
    public static synchronized void freshDatabase() throws Exception {
        // A new name per call keeps each test's rows apart. DB_CLOSE_DELAY=-1 keeps an H2
        // in-memory database alive after its last connection closes.
        String url = "jdbc:h2:mem:eb" + (++databases) + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        if (server == null) {
            // Port 0 lets the server pick a free port. Later calls only repoint the database and
            // apply the schema again.
            server = Launcher.start(url, 0);
        } else {
            DB.init(url);
            Launcher.applySchema();
        }
        // Drops cached model data from the previous database so it cannot answer for the new one.
        ModelCacheContext.remove();
    }

    /** POSTs body to the route path and answers the JSON reply. */
    public static JSONObject post(String path, String body) throws Exception {
        return JSON.parseObject(send(path, body));
    }

    /** POSTs body to the route path and answers the JSON reply, whatever its kind (object, array, text, number). */
    public static Object postValue(String path, String body) throws Exception {
        return JSON.parse(send(path, body));
    }

    /** POSTs body to the route path and answers the reply's text. */
    public static String send(String path, String body) throws Exception {
        // freshDatabase must run first, because server is null until then.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            // Non-200 replies become AssertionError, which tests expect through assertThrows.
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    /** Runs the upgrade as the deploy tool does and answers {"before": result, "after": result}. */
    public static JSONObject upgrade(Class<?> job) throws Exception {
        // The version, iteration, database key and script name are fixed values for every job.
        return post("/upgrade/" + job.getName(), "{\"ver\":\"1.0\",\"iteration\":\"1\",\"dbKey\":\"epm\",\"sqlFileName\":\"test.sql\"}");
    }

    /** Runs the upgrade, asserts that its before-step succeeded and answers that result. */
    public static JSONObject before(Class<?> job) throws Exception {
        JSONObject result = upgrade(job).getJSONObject("before");
        // A missing success flag reads as false and also fails.
        if (!result.getBooleanValue("success")) {
            throw new AssertionError(result.toString());
        }
        return result;
    }

    public static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(ROUTE, statement);
        }
    }

    public static List<Map<String, Object>> rows(String sql) {
        // try-with-resources closes the DataSet after its rows are copied out.
        try (DataSet ds = DB.queryDataSet("test", ROUTE, sql)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql) {
        List<Map<String, Object>> rows = rows(sql);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }
}
