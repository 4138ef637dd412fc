// Stand-in for the licence server that WelviVan's --key check posts to (unnamed.LicenseVerifier):
// a tiny HTTP server on 127.0.0.1 that refuses every key, i.e. always answers 0. Point the
// check at it with -Dlicense.host=127.0.0.1:<port>.
package license;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RefusingLicenseServer {

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) and stops it after the given
     * number of seconds.
     */
    public static HttpServer start(int port, int seconds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "0".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException ignored) {
            }
            server.stop(0);
        });
        stopper.setDaemon(true);
        stopper.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600;
        HttpServer server = start(port, seconds);
        System.out.println("Refusing licence server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
