package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the map and query servers the app talks to, on 127.0.0.1. POSTed queries (any
 * path; BaseQuery's "svc" parameter names the service) are answered by QueryHandler from the data
 * files in the data directory; GET requests go to the handlers registered below.
 * Start: java -cp target/classes:target/test-classes stubserver.StubServer [port [data dir]]
 */
public class StubServer {

    private final HttpServer server;
    private final QueryHandler queries;

    public StubServer(int port, File dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        queries = new QueryHandler(dataDir);
        // The other stand-in services, one line each: register(path, handler) for GETs under path.
        register("/download", new DownloadHandler(new File(dataDir, "regions")));
        register("/", new TileHandler());
    }

    /** GET requests under path go to handler; a POST on any path is a query. */
    public void register(String path, final HttpHandler handler) {
        server.createContext(path, ex -> {
            if ("POST".equals(ex.getRequestMethod()) || handler == null) {
                queries.handle(ex);
            } else {
                handler.handle(ex);
            }
        });
    }

    public StubServer start() {
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer server = new StubServer(port, dataDir).start();
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + ", data " + dataDir);
    }
}
