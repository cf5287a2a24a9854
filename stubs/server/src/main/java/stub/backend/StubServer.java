// Part of the local stand-in backend for this app: the HTTP server (loopback only) and the list of route areas.
package stub.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every host the app talks to on one port; the app rewrites scheme/host/port of its requests
 * to {@link #url()} when the system property wms.backend is set and keeps path and query.
 */
public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    /** Every area's routes, registered in this order. A new area adds one line here. */
    private static void registerAll(Router r, Store s) {
        HostRoutes.register(r, s);
        CoreRoutes.register(r, s);
        StartRoutes.register(r, s);
        AttendanceRoutes.register(r, s);
        ChatRoutes.register(r, s);
        LeaveRoutes.register(r, s);
        FeaturesRoutes.register(r, s);
        OvertimeRoutes.register(r, s);
        ClaimRoutes.register(r, s);
        TaskRoutes.register(r, s);
    }

    private StubServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with a store fresh from seed.json. */
    public static StubServer start(int port) {
        return start(port, Store.seeded());
    }

    public static StubServer start(int port, Store store) {
        Router router = new Router(store);
        registerAll(router, store);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            http.createContext("/", router::dispatch);
            http.start();
            return new StubServer(http, pool, store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. "http://127.0.0.1:41234". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Port from args[0] (default 8080); prints the URL and runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println(s.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}
