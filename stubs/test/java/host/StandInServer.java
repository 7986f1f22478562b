/*
 * Stand-in for the game's servers (patch files, service API, web log, push registration, content):
 * one JDK HttpServer on 127.0.0.1 at a free port. Files put under a path are served with GET
 * (and Range); other paths go to the handlers that a part registers; every request is recorded.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String path, byte[] data) {
        files.put(path, data);
    }

    public void put(String path, String text) {
        put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void remove(String path) {
        files.remove(path);
    }

    /** Requests whose path starts with prefix go to h (the longest prefix registered first wins). */
    public synchronized void handle(String prefix, HttpHandler h) {
        handlers.put(prefix, h);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (r.path.startsWith(pathPrefix)) out.add(r);
        return out;
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the request body as text (form bodies stay URL-encoded). */
    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex);
        synchronized (this) {
            requests.add(new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body));
        }
        HttpHandler h = null;
        synchronized (this) {
            String best = null;
            for (String prefix : handlers.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
            if (best != null) h = handlers.get(best);
        }
        if (h != null) {
            ex.setAttribute("body", body);
            h.handle(ex);
            return;
        }
        byte[] data = files.get(path);
        if (data == null) {
            send(ex, 404, "");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0]);
            int end = se.length > 1 && !se[1].isEmpty() ? Integer.parseInt(se[1]) : data.length - 1;
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "");
                return;
            }
            end = Math.min(end, data.length - 1);
            byte[] part = java.util.Arrays.copyOfRange(data, start, end + 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(ex, 206, part);
            return;
        }
        send(ex, 200, data);
    }
}
