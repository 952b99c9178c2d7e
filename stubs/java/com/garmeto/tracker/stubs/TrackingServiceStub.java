package com.garmeto.tracker.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tracking service, an ad service that is not rebuilt here: an HTTPS server on
 * 127.0.0.1:443 for every host that the library names (stubs/hosts points them at this machine;
 * its certificate is made at build time). It records and prints each request. /dclicks answers a
 * new click id. /j/&lt;code&gt; answers {"exu": ..., "clickid": ...} for a code that it was given
 * with {@link #addShortLink}, and an empty body otherwise. Anything else gets 200 and no body.
 */
public class TrackingServiceStub {

    /** One request as the service received it. */
    public static class Request {
        public final String host;
        public final String path;
        public final String query;
        public final String deviceType;
        /** The body that the service answered. */
        public final String response;

        Request(String host, String path, String query, String deviceType, String response) {
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            this.deviceType = deviceType;
            this.response = response;
        }

        /** The decoded value of a query parameter, or null when the query has none. */
        public String param(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** The xevent of an events request, else the path's last part (conversions, dclicks, ...). */
        public String kind() {
            String event = param("xevent");
            return event != null ? event : path.substring(path.lastIndexOf('/') + 1);
        }

        /** Host, path and query, each parameter cut at 120 characters, then the device type. */
        @Override
        public String toString() {
            StringBuilder shown = new StringBuilder(host + path);
            String separator = "?";
            for (String pair : query.isEmpty() ? new String[0] : query.split("&")) {
                shown.append(separator).append(pair.length() > 120 ? pair.substring(0, 120) + "..." : pair);
                separator = "&";
            }
            return shown + "  [DeviceType: " + deviceType + "]";
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();

    private TrackingServiceStub() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the service on 127.0.0.1:443. */
    public static TrackingServiceStub start() throws Exception {
        TrackingServiceStub stub = new TrackingServiceStub();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes /j/{code} resolve to exu. */
    public void addShortLink(String code, String exu) {
        shortLinks.put(code, exu);
    }

    public List<Request> requests() {
        return requests;
    }

    /** Waits, at most timeoutMillis, for a request that matches; null when none came. */
    public Request await(Predicate<Request> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Request request : requests) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body = "";
        if (path.equals("/dclicks")) {
            body = UUID.randomUUID().toString();
        } else if (path.startsWith("/j/")) {
            String exu = shortLinks.get(path.substring(3));
            if (exu != null) {
                body = "{\"exu\": \"" + exu + "\", \"clickid\": \"" + UUID.randomUUID() + "\"}";
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        Request request = new Request(host == null ? "" : host.replaceFirst(":443$", ""), path,
                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("DeviceType"), body);
        requests.add(request);
        System.out.println("[tracking service] " + request + (body.isEmpty() ? "" : "  -> " + body));

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
