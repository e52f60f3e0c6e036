// Stand-in for the remote servers the app's lists name (a podcast feed with its episode files, and a
// live stream's status page): it serves the files under stubs/server/www on http://localhost:8089/.
// Start it with: java stubs/server/java/stubserver/StubServer.java
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Answers every request method alike (a HEAD gets the headers alone), with the whole file read
 * from stubs/server/www, ignoring any query string, and a type picked by extension alone; paths
 * outside that folder or missing files get a bodiless 404.
 */
public class StubServer {

    public static final int PORT = 8089;

    private static HttpServer server;

    /**
     * Starts the server once; later calls leave the running one in place, also when a copy of this
     * class in another class loader of the same test run started it.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            Path root = Paths.get("stubs", "server", "www").toAbsolutePath();
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                return;
            }
            server.createContext("/", exchange -> serve(root, exchange));
            server.start();
        }
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving stubs/server/www on http://localhost:" + PORT + "/");
    }
}
