package com.ixrato.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend: one process that answers every host name the app uses (the
 * names in stubs/hosts all stand for this one backend) over HTTP on port 80 and HTTPS on 443, runs
 * the MQTT broker on 1883, and starts the bus GPS device stand-ins.
 *
 * Requests are POSTs with form parameters (GETs with a query string are read the same way); the
 * path picks the endpoint and, for the Service* paths, the "action" parameter picks the operation.
 * Every request is logged as one line on stdout. The store behind it is in Store.
 */
public class Backend {

    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
    private static final String KEYSTORE_PASSWORD = "changeit";

    private final File mBaseDir;
    private final Store mStore;

    private Backend(File baseDir, Store store) {
        mBaseDir = baseDir;
        mStore = store;
    }

    public static void main(String[] args) throws Exception {
        File baseDir = findBaseDir();
        Broker broker = new Broker();
        // one thread serves both servers, so the store sees one request at a time
        ExecutorService executor = Executors.newSingleThreadExecutor();
        List<BusDevice> devices = new ArrayList<>();
        HttpServer http = null;
        HttpsServer https = null;
        try {
            broker.start();
            Store store = new Store(new File(baseDir, "data.json"), broker);
            Backend backend = new Backend(baseDir, store);

            http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            http.createContext("/", backend::handle);
            http.setExecutor(executor);

            https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(baseDir, "target/stubs.p12"))));
            https.createContext("/", backend::handle);
            https.setExecutor(executor);

            http.start();
            https.start();
            System.out.println("backend: http on " + HTTP_PORT + ", https on " + HTTPS_PORT
                    + ", mqtt on " + Broker.PORT + ", data from " + new File(baseDir, "data.json"));

            for (JsonObject bus : store.runningBuses()) {
                BusDevice device = new BusDevice(bus);
                device.start();
                devices.add(device);
            }

            HttpServer[] servers = {http, https};
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(devices, servers, executor, broker)));
        } catch (Exception e) {
            // a port in use or a bad data file: leave nothing running, so the process ends
            stop(devices, new HttpServer[]{http, https}, executor, broker);
            throw e;
        }
    }

    private static void stop(List<BusDevice> devices, HttpServer[] servers, ExecutorService executor, Broker broker) {
        devices.forEach(BusDevice::stop);
        for (HttpServer server : servers) {
            if (server != null) {
                server.stop(0);
            }
        }
        executor.shutdownNow();
        broker.stop();
    }

    /**
     * stubs/backend, found from where the classes were loaded (target/classes), so the process can
     * be started from any directory.
     */
    private static File findBaseDir() throws Exception {
        File classes = new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return classes.getParentFile().getParentFile();
    }

    private static SSLContext sslContext(File keystoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String scheme = exchange instanceof HttpsExchange ? "https" : "http";
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + scheme + "://" + host + path;
        try {
            if (path.startsWith("/images/")) {
                serveImage(exchange, path.substring("/images/".length()));
                System.out.println(line + " -> " + exchange.getResponseCode());
                return;
            }
            if ("/".equals(path) && "GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "text/plain; charset=utf-8", mStore.summary());
                System.out.println(line + " -> 200");
                return;
            }
            Map<String, String> params = readParams(exchange);
            String action = params.get("action");
            JsonObject result = mStore.call(path.substring(1), params);
            int code = result == null ? 404 : 200;
            if (result == null) {
                result = Store.error("no such endpoint: " + path);
            }
            send(exchange, code, "application/json; charset=utf-8", result.toString());
            System.out.println(line + (action != null ? " action=" + action : "") + " -> "
                    + result.get("status").getAsString()
                    + (result.has("errormsg") ? " (" + result.get("errormsg").getAsString() + ")" : ""));
        } catch (Exception e) {
            System.out.println(line + " -> failed: " + e);
            send(exchange, 500, "application/json; charset=utf-8", Store.error("server error").toString());
        }
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mBaseDir, "images"), name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "no such image");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query string and, for a POST, the form body (Volley sends UTF-8 url-encoded). */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
