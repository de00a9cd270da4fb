// Stand-in for the game's push server, which is not rebuilt here. It listens on the loopback
// address only and answers each GET (url?device_id=..&user_id=..&lang=..) with the JSON array of
// {"id","title","message"} read from the file that its user gives, printing what was asked.
// Start: java stubs/pushserver/PushServer.java PORT FILE
package pushserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PushServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/pushserver/PushServer.java PORT FILE");
            System.exit(2);
        }
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Read at each request, so that an edited file is served at once.
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("push server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + file);
    }
}
