// Replacement of the wallet server that the app's APIManager calls (12 POST endpoints under
// .../api/mobile/), written for this project (test code, not part of the app): the HTTP side, a
// JDK HttpServer on the loopback address. Wallet holds the data and does the work.
// start() runs one server per JVM and points the app at it through the system property
// "mypayzambia.api.base"; the data file is the property "walletserver.data" or stubs/wallet-data.json.
package walletserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Executors;

public class WalletServer {

    public static final String BASE_PROPERTY = "mypayzambia.api.base";
    private static final String PATH = "/api/mobile/";

    private static Wallet wallet;

    public static synchronized String start() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        String base = System.getProperty(BASE_PROPERTY);
        if (base != null && base.startsWith("http://" + host + ":") && answers(base)) return base;

        try {
            String file = System.getProperty("walletserver.data", "stubs/wallet-data.json");
            wallet = new Wallet(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));

            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", WalletServer::handle);
            // Each exchange on its own daemon thread, so the app's calls and a waiting test never block each other.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "wallet-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();

            base = "http://" + host + ":" + server.getAddress().getPort() + PATH;
            System.setProperty(BASE_PROPERTY, base);
            return base;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException | InterruptedException e) {
            throw new IllegalStateException("Wallet server could not start: " + e.getMessage(), e);
        }
    }

    /** Starts the server, prints its base address and serves until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    private static boolean answers(String base) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            c.getResponseCode();
            c.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Wallet.Reply reply;
        try {
            // The app sends '<json>' as ISO-8859-1 bytes: one quote is stripped from each end.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
            if (body.startsWith("'")) body = body.substring(1);
            if (body.endsWith("'")) body = body.substring(0, body.length() - 1);
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);

            if (!path.startsWith(PATH)) {
                reply = Wallet.error(404, "Unknown path " + path);
            } else if (!exchange.getRequestMethod().equals("POST")) {
                reply = Wallet.error(405, "Only POST is served");
            } else {
                JSONObject request;
                try {
                    request = new JSONObject(body.trim().isEmpty() ? "{}" : body);
                } catch (JSONException e) {
                    request = null;
                }
                reply = request == null ? Wallet.error(400, "The body is not a JSON object")
                        : wallet.handle(path.substring(PATH.length()), exchange.getRequestHeaders().getFirst("Authorization"), request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Wallet.Reply(500, "{\"error\":\"Error\",\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }

        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
