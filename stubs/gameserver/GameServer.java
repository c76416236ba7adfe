// Stand-in for the game server: a small HTTPS server on 127.0.0.1 answering, with JSON computed from
// each request, the paths the app calls (relative to https://localhost:<port>/): api/authorize,
// api/session, api/logout, index.html, login.html, purchase/create_transaction and
// purchase/close_transaction. Anything else is 404. It keeps the tokens, sessions and transactions
// it issued in memory. Its TLS key is the JVM's default key store (javax.net.ssl.keyStore, which
// the build writes as target/gameserver.p12). Run alone with:
// java -Djavax.net.ssl.keyStore=target/gameserver.p12 -Djavax.net.ssl.keyStorePassword=gameserver
//     gameserver.GameServer [port] (default 18080).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class GameServer {
    private static final String JSON = "application/json";
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
            + "<body><h1>%s</h1></body></html>";

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> unusedTokens = new HashSet<String>();
    private final Set<String> sessions = new HashSet<String>();
    private final Map<String, String> openTransactions = new HashMap<String, String>();
    private HttpsServer server;

    public GameServer(int port) {
        this.port = port;
    }

    public void start() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(exchange);
                } catch (IllegalArgumentException e) {
                    send(exchange, 400, "text/plain", "bad request");
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private synchronized void respond(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());

        if ("POST".equals(method) && "/api/authorize".equals(path)) {
            String token = newId();
            unusedTokens.add(token);
            send(exchange, 200, JSON, "{\"oauth_token\":" + quote(token) + "}");
        } else if ("POST".equals(method) && "/api/session".equals(path)) {
            Map<String, String> form = parse(readBody(exchange));
            String verifier = form.get("verifier");
            if (verifier != null && verifier.length() > 0 && unusedTokens.remove(form.get("oauth_token"))) {
                String session = newId();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                send(exchange, 200, JSON, "{\"success\":true}");
            } else {
                send(exchange, 200, JSON, "{\"success\":false}");
            }
        } else if ("POST".equals(method) && "/api/logout".equals(path)) {
            boolean success = sessions.remove(sessionCookie(exchange));
            send(exchange, 200, JSON, "{\"success\":" + success + "}");
        } else if ("GET".equals(method) && ("/index.html".equals(path) || "/login.html".equals(path))) {
            String title = "/index.html".equals(path) ? "Start page" : "Login page";
            send(exchange, 200, "text/html", String.format(PAGE, title, title));
        } else if ("GET".equals(method) && "/purchase/create_transaction".equals(path)) {
            String itemData = query.get("itemData");
            if (itemData == null || itemData.length() == 0) {
                send(exchange, 200, JSON, "{\"success\":false}");
            } else {
                String id = newId();
                openTransactions.put(id, itemData);
                send(exchange, 200, JSON, "{\"success\":true,\"transactionId\":" + quote(id) + "}");
            }
        } else if ("GET".equals(method) && "/purchase/close_transaction".equals(path)) {
            String id = query.get("transactionId");
            String itemData = id == null ? null : openTransactions.remove(id);
            if (itemData == null) {
                send(exchange, 200, JSON, "{\"success\":false}");
            } else {
                send(exchange, 200, JSON, "{\"success\":true,\"transactionId\":" + quote(id)
                        + ",\"itemData\":" + quote(itemData) + "}");
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String newId() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("session")) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    // Parses "k=v&k=v" (a query string or a form body), URL-decoding keys and values.
    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && encoded.length() > 0) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    // A JSON string literal, escaping quotes, backslashes and control characters.
    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new GameServer(port).start();
        System.out.println("Game server listening on https://localhost:" + port + "/");
    }
}
