/*
 * Stand-in for the CMS server, which can't be had here (see README): a small working server on
 * this machine. For a client id it knows (a <client id>.json settings file in its data folder,
 * with the client's API key and secret in <client id>.properties beside it) it answers
 *   GET  /api/app/{client id}/settings/...                       with the settings JSON;
 *   POST /api/app/{client id}/notification/{identifier}/?apikey= a push registration, checked
 *        against the key (App-Authorization) and the signature (App-Signature): the Base64
 *        HMAC-SHA1, keyed with the secret, of path and query + "&bodyhash=" + SHA-1 hex of the
 *        body. A good one is stored by identifier and logged, and answered 200; else 403.
 * Anything else gets 404. Run from the project folder: java stubs/cms/CmsServer.java [port]
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CmsServer {
    private final Path dataDir;
    private final HttpServer server;
    /** Registration bodies by client id and identifier, "client/identifier" */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        new CmsServer(Paths.get("stubs", "cms"), port).start();
        System.out.println("CMS stand-in listening on localhost:" + port);
    }

    public CmsServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/app/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> registrations() {
        return registrations;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.split("/");   // "", api, app, client, settings | notification, identifier
            Path settings = parts.length > 4 ? dataDir.resolve(parts[3] + ".json") : null;
            if (settings == null || !Files.isRegularFile(settings)) {
                send(exchange, 404, "Unknown client");
            } else if (parts.length == 5 && parts[4].equals("settings") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8));
            } else if (parts.length == 6 && parts[4].equals("notification") && exchange.getRequestMethod().equals("POST")) {
                register(exchange, parts[3], parts[5]);
            } else {
                send(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private void register(HttpExchange exchange, String client, String identifier) throws Exception {
        Properties keys = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve(client + ".properties"))) {
            keys.load(in);
        }
        String key = keys.getProperty("hmac_key");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String signed = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery()
                + "&bodyhash=" + hex(MessageDigest.getInstance("SHA-1").digest(body));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keys.getProperty("hmac_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = Base64.getEncoder().encode(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        String signature = exchange.getRequestHeaders().getFirst("App-Signature");
        if (!key.equals(exchange.getRequestHeaders().getFirst("App-Authorization"))
                || !("apikey=" + key).equals(exchange.getRequestURI().getRawQuery())
                || signature == null
                || !MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            System.out.println("Refused push registration for " + client + "/" + identifier);
            send(exchange, 403, "Bad key or signature");
            return;
        }
        String registration = new String(body, StandardCharsets.UTF_8);
        registrations.put(client + "/" + identifier, registration);
        System.out.println("Push registration " + client + "/" + identifier + ": " + registration);
        send(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
