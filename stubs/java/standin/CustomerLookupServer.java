/*
 * Stand-in for the customer lookup server (https, host workshop.example). It answers
 * GET /api/v1/caller_id/index.php?action=lookup&phone=... from a customers data file (a JSON array
 * of records with branch, phone and the fields it answers), for the Bearer token it was started with.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CustomerLookupServer implements AutoCloseable {
    /** How many lookups reached the server. */
    public final AtomicInteger lookups = new AtomicInteger();
    /** Answer the found flag and fields at the top level instead of inside "data". */
    public volatile boolean flat;

    private final JSONArray customers;
    private final String token;
    private final HttpsServer server;

    public CustomerLookupServer(Path customersFile, String token, Path keyStoreFile, char[] password)
            throws Exception {
        this.customers = new JSONArray(new String(Files.readAllBytes(customersFile), StandardCharsets.UTF_8));
        this.token = token;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/caller_id/index.php", this::lookup);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void lookup(HttpExchange exchange) throws IOException {
        lookups.incrementAndGet();
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String action = null;
            String phone = "";
            for (String pair : (query == null ? "" : query).split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
                if (keyValue[0].equals("action")) {
                    action = value;
                } else if (keyValue[0].equals("phone")) {
                    phone = value;
                }
            }
            String branch = exchange.getRequestHeaders().getFirst("X-Branch-Id");
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body.put("error", "unauthorized");
            } else if (!"lookup".equals(action)) {
                status = 400;
                body.put("error", "unknown action");
            } else {
                JSONObject data = new JSONObject().put("found", false);
                String wanted = digits(phone);
                for (int i = 0; i < customers.length(); i++) {
                    JSONObject customer = customers.getJSONObject(i);
                    boolean inBranch = branch == null || branch.equals(String.valueOf(customer.optInt("branch")));
                    if (inBranch && !wanted.isEmpty() && wanted.equals(digits(customer.optString("phone")))) {
                        data.put("found", true);
                        for (Iterator<String> keys = customer.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if (!key.equals("branch")) {
                                data.put(key, customer.get(key));
                            }
                        }
                        break;
                    }
                }
                body = flat ? data : new JSONObject().put("data", data);
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
