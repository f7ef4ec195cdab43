/*
 * Stand-in for the Cosmic platform (kd.bos): the host's start for this module. It opens the database, applies the
 * module's schema, runs the module's app starters and serves over HTTP on 127.0.0.1 the deploy tool's route for
 * upgrades, the OpenAPI controllers, the web-API plug-ins and the micro-services (see the README).
 * Settings (system property, else environment variable): eb.db.url / EB_DB_URL, eb.http.port / EB_HTTP_PORT,
 * eb.user.id / EB_USER_ID (the user of a request without an X-User-Id header).
 */
package kd.bos.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class Launcher {
    private static final Log log = LogFactory.getLog(Launcher.class);

    /** A route of the HTTP server: answers the body of a request to the rest of its path. */
    public interface Route {
        Object handle(String rest, String body) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("/upgrade/", Launcher::upgrade);
        ROUTES.put("/openapi/", OpenApiRoute::handle);
        ROUTES.put("/webapi/", Launcher::webApi);
        ROUTES.put("/service/", Launcher::service);
    }

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String url = setting("eb.db.url", "EB_DB_URL", DB.defaultUrl());
        int port = Integer.parseInt(setting("eb.http.port", "EB_HTTP_PORT", "8080"));
        RequestContext.setDefaultUserId(setting("eb.user.id", "EB_USER_ID", "1"));
        HttpServer server = start(url, port);
        log.info("serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isEmpty()) {
            value = System.getenv(env);
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Opens the database, applies the schema, runs the app starters and serves; port 0 takes a free port. */
    public static HttpServer start(String url, int port) throws Exception {
        DB.init(url);
        applySchema();
        for (AppStarter starter : ServiceLoader.load(AppStarter.class)) {
            starter.start();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Launcher::serve);
        server.start();
        return server;
    }

    /** Runs every statement of the module's schema files (resources schema/*.sql), in name order. */
    public static void applySchema() throws Exception {
        URL dir = Launcher.class.getClassLoader().getResource("schema");
        if (dir == null) {
            return;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(Paths.get(dir.toURI()))) {
            files = list.filter(p -> p.toString().endsWith(".sql")).sorted().collect(Collectors.toList());
        }
        try (Connection connection = DB.getDataSource().getConnection(); Statement st = connection.createStatement()) {
            for (Path file : files) {
                for (String sql : Files.readString(file, StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    private static Object upgrade(String className, String body) throws Exception {
        JSONObject args = jsonObject(body);
        IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        String ver = args.getString("ver");
        String iteration = args.getString("iteration");
        String dbKey = args.getString("dbKey");
        String sqlFileName = args.getString("sqlFileName");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("before", view(service.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName)));
        answer.put("after", view(service.afterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName)));
        return answer;
    }

    /** POST /webapi/{class}: the plug-in's doCustomService with the JSON body as its parameters. */
    private static Object webApi(String className, String body) throws Exception {
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        return plugin.doCustomService(jsonObject(body));
    }

    /** The JSON object of a request body, empty for an empty body. */
    static JSONObject jsonObject(String body) {
        return body.isBlank() ? new JSONObject() : JSON.parseObject(body);
    }

    /** POST /service/{name}/{method}: the micro-service's method with the JSON array body as its arguments. */
    private static Object service(String path, String body) {
        String[] parts = path.split("/", 2);
        Object[] args = body.isBlank() ? new Object[0] : JSON.parseArray(body).toArray();
        return DispatchServiceHelper.invokeBizService("epm", "eb", parts[0], parts.length > 1 ? parts[1] : "", args);
    }

    private static Map<String, Object> view(UpgradeResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (result != null) {
            map.put("success", result.isSuccess());
            map.put("log", result.getLog());
            map.put("errorInfo", result.getErrorInfo());
        }
        return map;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        Object answer = "no route for " + path;
        for (Map.Entry<String, Route> route : ROUTES.entrySet()) {
            if ("POST".equals(exchange.getRequestMethod()) && path.startsWith(route.getKey())) {
                try {
                    RequestContext.bind(exchange.getRequestHeaders().getFirst("X-User-Id"));
                    answer = route.getValue().handle(path.substring(route.getKey().length()), read(exchange.getRequestBody()));
                    status = 200;
                } catch (Throwable e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    log.error("request " + path + " failed", cause);
                    status = 500;
                    answer = String.valueOf(cause);
                }
                break;
            }
        }
        String text = status == 200 ? JSON.toJSONString(answer, SerializerFeature.WriteNonStringKeyAsString) : String.valueOf(answer);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
