/*
 * Stands in for the sensors' update server (the ralrevio.update.server setting, read by
 * FirmwareChecker2 and KICKRSpindownFormSubmitter), which can't be had here. It runs on the JDK's
 * HTTP server at 127.0.0.1 and a free port. It holds firmware releases per product and answers
 * /firmware.php (the product named by its device_info or device_name query) with the releases'
 * list, serves each release's image under /files/, and records the forms posted to
 * /spindown.php.
 */
package com.ralrevio.connector.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServerStandIn {

    private final HttpServer http;
    private final Map<String, JSONArray> releases = new LinkedHashMap<>();
    private final List<byte[]> files = new ArrayList<>();
    private final List<Map<String, String>> forms = new ArrayList<>();

    /** Starts the server and points the ralrevio.update.server setting at it. */
    public UpdateServerStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("ralrevio.update.server", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Holds a release of a product (its device_info hex or its firmware name), its image served as
     * the given type ("wffirmware" or "bin").
     */
    public synchronized void addRelease(String product, String version, boolean current, boolean beta, String type, byte[] image)
            throws JSONException {
        files.add(image);
        String url = System.getProperty("ralrevio.update.server") + "/files/" + (files.size() - 1);
        JSONObject release = new JSONObject().put("version", version).put("current", current).put("beta", beta).put(type, url);
        if (!releases.containsKey(product)) {
            releases.put(product, new JSONArray());
        }
        releases.get(product).put(release);
    }

    /** The spindown forms posted so far, fields by name. */
    public synchronized List<Map<String, String>> getForms() {
        return new ArrayList<>(forms);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        synchronized (this) {
            if (path.equals("/firmware.php")) {
                Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
                String product = query.containsKey("device_info") ? query.get("device_info") : query.get("device_name");
                JSONArray list = releases.get(product);
                body = (list != null ? list : new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && Integer.parseInt(path.substring(7)) < files.size()) {
                body = files.get(Integer.parseInt(path.substring(7)));
            } else if (path.equals("/spindown.php") && exchange.getRequestMethod().equals("POST")) {
                forms.add(decode(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()));
                body = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decode(String text) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
