/*
 * Stand-in for the remote-management servers the app talks to, which can't be had here: one plain HTTP server on
 * the JDK's own com.sun.net.httpserver, for localhost. It serves the management API (klr/...), the heartbeat URL,
 * the update and download store (store/...) and the licence API (Licence/...), as the string resources
 * azure_management_webapi, azure_webapi, DEFAULT_KR_HEARTBEAT_HTTP_URL and APK_STORAGE_URL name them. It registers no
 * device and activates no licence: a registered device counts as licensed.
 *
 * Run: java stubs/standin/StandInServer.java PORT CONFIG_FILE STORE_FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    /**
     * One request as it arrived: path with its query, the subscription-key header (or null) and the body.
     */
    public static final class Received {
        public final String method;
        public final String path;
        public final String subscriptionKey;
        public final String body;

        Received(String method, String path, String subscriptionKey, String body) {
            this.method = method;
            this.path = path;
            this.subscriptionKey = subscriptionKey;
            this.body = body;
        }
    }

    private static final String LICENCE_REFUSED = "{\"status\":\"refused\",\"message\":\"This server does not activate or deactivate licences.\"}";

    private final HttpServer server;
    private final File configFile;
    private final Path storeDir;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private StandInServer(int port, File configFile, File storeDir) throws IOException {
        this.configFile = configFile;
        this.storeDir = storeDir.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Serves GetConfiguration from configFile (read at each request) and store/... from storeDir.
     */
    public static StandInServer start(int port, File configFile, File storeDir) throws IOException {
        StandInServer standIn = new StandInServer(port, configFile, storeDir);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request taken so far, oldest first.
     */
    public List<Received> received() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String key = exchange.getRequestHeaders().getFirst("subscription-key");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(method, query == null ? path : path + "?" + query, key, body));
        System.out.println(method + " " + path);

        try {
            if (method.equals("POST") && path.equals("/klr/RegisterDevice")) {
                send(exchange, 403, "{\"message\":\"This server registers no device: it grants no licence.\"}");
            } else if (path.startsWith("/klr/") && (key == null || key.isEmpty())) {
                send(exchange, 401, "{\"message\":\"A subscription key is required.\"}");
            } else if (method.equals("POST") && path.equals("/klr/RegisterFCMToken")) {
                send(exchange, 200, "");
            } else if (method.equals("POST") && path.equals("/klr/DeregisterDevice")) {
                send(exchange, 200, "");
            } else if (method.equals("GET") && path.equals("/klr/GetConfiguration")) {
                if (configFile.isFile()) {
                    send(exchange, 200, Files.readAllBytes(configFile.toPath()));
                } else {
                    send(exchange, 404, "{\"message\":\"No configuration file.\"}");
                }
            } else if (method.equals("POST") && path.equals("/heartbeat")) {
                System.out.println("Heartbeat: " + body);
                send(exchange, 200, "");
            } else if (method.equals("GET") && path.startsWith("/store/")) {
                Path file = storeDir.resolve(path.substring("/store/".length())).normalize();
                if (file.startsWith(storeDir) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "");
                }
            } else if (method.equals("POST") && (path.equals("/Licence/ActivateType") || path.equals("/Licence/Deactivate"))) {
                send(exchange, 200, LICENCE_REFUSED);
            } else {
                send(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().startsWith("/store/")
                && !exchange.getRequestURI().getPath().endsWith(".json") ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: StandInServer PORT CONFIG_FILE STORE_FOLDER");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Stand-in server on http://localhost:" + args[0] + "/");
    }
}
