/*
 * Each request goes through handle on a pooled thread. Its query, or for POST its body, is decoded
 * into an ordered field map and recorded before any answer is chosen, so failing and unknown paths
 * still show up in received. The failing flag is checked first, then an exact endpoint, then a
 * wildcard whose prefix matches; when several wildcards match, none is guaranteed to win. File
 * serving resolves the canonical path and answers 404 for anything outside the root or not a plain
 * file. A Range offset past the end gives an empty 206.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's servers (CMS version and list files, content files, web log, service
 * API), run on a free loopback port. Every request is kept with its form or query fields so that
 * callers can read back what the program sent. A path with an endpoint answers from it (a path
 * ending in "*" covers every path it begins); otherwise GET serves the files under the root
 * folder, with "Range: bytes=N-" for resumed downloads, and POST gets an empty 200. A path set
 * to fail answers 500.
 */
public class LocalGameServer {

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> form;

        Request(String method, String path, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.form = form;
        }
    }

    /**
     * Answers a request with a body, or null for 404.
     */
    public interface Endpoint {
        String answer(Request request);
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File root;
    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Boolean> failing = new ConcurrentHashMap<>();

    public LocalGameServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public LocalGameServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public File getRoot() {
        return root;
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public void setEndpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public void setFailing(String path, boolean fail) {
        failing.put(path, fail);
    }

    public List<Request> received(String path) {
        List<Request> result = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> form = parseForm("POST".equals(method)
                    ? readAll(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
            Request request = new Request(method, path, form);
            received.add(request);
            Endpoint endpoint = findEndpoint(path);
            if (failing.getOrDefault(path, false)) {
                send(exchange, 500, new byte[0]);
            } else if (endpoint != null) {
                String answer = endpoint.answer(request);
                send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method)) {
                send(exchange, 200, new byte[0]);
            } else {
                serveFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private Endpoint findEndpoint(String path) {
        Endpoint endpoint = endpoints.get(path);
        for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
            String key = entry.getKey();
            if (endpoint == null && key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))) {
                endpoint = entry.getValue();
            }
        }
        return endpoint;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            offset = Long.parseLong(matcher.group(1));
        }
        byte[] body;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            body = new byte[(int) Math.max(0, in.length() - offset)];
            in.seek(offset);
            in.readFully(body);
        }
        if (offset > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
        }
        send(exchange, offset > 0 ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of 0 would mean a chunked reply; -1 sends an empty body with Content-Length 0.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null) {
            return form;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
