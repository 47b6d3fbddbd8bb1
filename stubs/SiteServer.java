/*
 * Stand-in for the app's site (http://www.primary-site.example) and its two update hosts
 * (update.primary-site.example, update.backup-site.example), which can't be reached from here.
 * A small HTTP server on 127.0.0.1:PORT that answers a GET with the file under site/ (beside this
 * file) named by the request's path, whatever host the request names, and 404 when there is none.
 * It also takes requests sent to it as an HTTP proxy (absolute URIs), so the app's own URLs reach it
 * when the JVM's http.proxyHost/http.proxyPort point at it.
 *
 * Run from the project's root: java stubs/SiteServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SiteServer {
    public static void main(String[] args) throws Exception {
        Path site = Path.of("stubs", "site").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = site.resolve("." + exchange.getRequestURI().getPath()).normalize();
            boolean found = file.startsWith(site) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            System.out.println("stand-in: " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("stand-in: serving " + site + " on 127.0.0.1:" + args[0]);
    }
}
