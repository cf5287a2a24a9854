// Part of the local stand-in backend for this app: exact path + method -> handler, with the Bearer check.
package stub.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes are registered with the full path the server sees (base path of the client + the Retrofit
 * path), e.g. {@code r.post(Router.API + "login", ...)}. {@link #post}/{@link #get} need the Bearer
 * token issued by login or generate-token; the *Open variants need none. Registering the same
 * method and path twice fails at start-up, so two areas cannot silently answer one path.
 */
public final class Router {
    /** ApiService / ApiServiceLogin base path. */
    public static final String API = "/wms-api-ktm/api/";
    /** ApiServiceAuth base path. */
    public static final String AUTH = "/wms-api-ktm/";
    /** ApiServiceGolang base path. */
    public static final String GO = "/api-golang/";
    /** ApiServiceEmail base path. */
    public static final String MAIL = "/mail-api/api/v1/";
    /** Document and blog file host path (AppInfo URLs). */
    public static final String DOCS = "/wms-api-ktm/public/documents/";

    /** Answers one request. */
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final boolean auth;
        final Handler handler;

        Route(boolean auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final Store store;
    private final Map<String, Route> exact = new HashMap<>();
    private final List<String[]> prefixKeys = new ArrayList<>();
    private final Map<String, Route> prefixes = new HashMap<>();
    private final boolean log = Boolean.getBoolean("stub.log");

    Router(Store store) {
        this.store = store;
    }

    public void post(String path, Handler h) {
        route("POST", path, true, h);
    }

    public void postOpen(String path, Handler h) {
        route("POST", path, false, h);
    }

    public void get(String path, Handler h) {
        route("GET", path, true, h);
    }

    public void getOpen(String path, Handler h) {
        route("GET", path, false, h);
    }

    public void route(String method, String path, boolean auth, Handler h) {
        String key = method + " " + path;
        if (exact.containsKey(key)) throw new IllegalStateException("route registered twice: " + key);
        exact.put(key, new Route(auth, h));
    }

    /** A route for every path under the prefix (e.g. file hosts); exact routes win. */
    public void prefix(String method, String prefix, boolean auth, Handler h) {
        String key = method + " " + prefix;
        if (prefixes.containsKey(key)) throw new IllegalStateException("prefix registered twice: " + key);
        prefixes.put(key, new Route(auth, h));
        prefixKeys.add(new String[]{method, prefix});
        prefixKeys.sort((a, b) -> b[1].length() - a[1].length());
    }

    void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        try {
            Route route = find(method, path);
            if (route == null) {
                boolean otherMethod = find("GET", path) != null || find("POST", path) != null
                    || find("PUT", path) != null || find("DELETE", path) != null;
                reply = otherMethod
                    ? Reply.json(405, Json.o("response_code", 405, "message", "Method not allowed", "message_detail", method + " " + path))
                    : Reply.json(404, Json.o("response_code", 404, "message", "Not found", "message_detail", "No route for " + method + " " + path));
            } else {
                Req req = new Req(ex);
                synchronized (store) {
                    reply = run(route, req);
                }
            }
        } catch (Reply.Stop s) {
            reply = s.reply;
        } catch (com.google.gson.JsonParseException e) {
            reply = Reply.json(400, Json.o("response_code", 400, "message", "Bad request", "message_detail", "The body is not valid JSON"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.o("response_code", 500, "message", "Server error", "message_detail", String.valueOf(e)));
        }
        if (log) System.err.println("[stub] " + method + " " + path + " -> " + reply.status);
        byte[] body = reply.encoded();
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = method.equals("HEAD");
        ex.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private Reply run(Route route, Req req) throws Exception {
        if (route.auth) {
            JsonObject user = bearerUser(req);
            if (user == null) return Reply.unauthorized("The Bearer token is missing or not valid");
            if (!Json.bool(user, "active", true)) {
                return Reply.fail(999, "Your account is not active!", "Your account is not active!");
            }
            req.user = user;
        }
        return route.handler.handle(req);
    }

    /** The user of the first Authorization: Bearer header this store issued, or null. */
    JsonObject bearerUser(Req req) {
        for (String h : req.headerAll("Authorization")) {
            for (String part : h.split(",")) {
                String v = part.trim();
                if (v.regionMatches(true, 0, "Bearer ", 0, 7)) {
                    Long id = store.accountOf("bearer", v.substring(7).trim());
                    if (id != null) return store.user(id);
                }
            }
        }
        return null;
    }

    private Route find(String method, String path) {
        Route r = exact.get(method + " " + path);
        if (r == null && method.equals("HEAD")) r = exact.get("GET " + path);
        if (r != null) return r;
        for (String[] k : prefixKeys) {
            if ((k[0].equals(method) || (method.equals("HEAD") && k[0].equals("GET"))) && path.startsWith(k[1])) {
                return prefixes.get(k[0] + " " + k[1]);
            }
        }
        return null;
    }
}
