/*
 * Stand-in for the push registration server, on StandInServer: answers
 * POST {base}/{app id}/subscribe/ with 200 and records each registration's path and form.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushServer implements HttpHandler {
    /** The base path; the push base URL is server.url() + BASE. */
    public static final String BASE = "/push";

    private final List<Map<String, String>> registrations = new ArrayList<>();

    public static PushServer on(StandInServer server) {
        PushServer push = new PushServer();
        server.handle(BASE + "/", push);
        return push;
    }

    /** Each recorded registration: its form fields, and "path". */
    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/subscribe/")) {
            StandInServer.send(ex, 404, "");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : ((String) ex.getAttribute("body")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        form.put("path", path.substring(BASE.length()));
        synchronized (this) {
            registrations.add(form);
        }
        StandInServer.send(ex, 200, "{\"result\":\"ok\"}");
    }
}
