/*
 * Stand-in for the game's service-API server and its web-log collector, registered on a
 * StandInServer: player register (by realm and device id, or by Facebook/Kakao user id), meta
 * get/set/clear, connect meta, Kakao payment report, counters, events (list/apply/check), the vid
 * service's signed URLs and geo-IP, and web-log posts. Players, meta, counters and applied events
 * are kept in memory, so every answer is computed from the requests. Events are what the test adds.
 * Nothing is signed; the keys are the only auth, as in the client.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ServiceApiStandIn {
    static final class Player {
        final String publicKey = UUID.randomUUID().toString();
        final String privateKey = UUID.randomUUID().toString();
        final String name;
        final String realm;
        final Map<String, String> meta = new HashMap<>();
        final Map<Integer, Integer> applied = new HashMap<>();
        String email = "";
        String password = "";

        Player(String name, String realm) {
            this.name = name;
            this.realm = realm;
        }
    }

    private final Map<String, Player> byLogin = new HashMap<>();
    private final Map<String, Player> byKey = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<Integer, Boolean> events = new LinkedHashMap<>();
    /** Kakao payment reports and web-log posts (the decoded `data` JSON), as they came. */
    public final List<Map<String, String>> payments = new ArrayList<>();
    public final List<JSONObject> webLogs = new ArrayList<>();

    /** Registers the service-API paths (SSApi's, and SSSApiPlayer's under /player) and the web log at /q.php. */
    public static ServiceApiStandIn on(StandInServer s) {
        ServiceApiStandIn api = new ServiceApiStandIn();
        s.handle("/player/", api::player);
        s.handle("/counter/", api::counter);
        s.handle("/event/", api::event);
        s.handle("/episode/url", api::vid);
        s.handle("/ip", api::vid);
        s.handle("/q.php", api::webLog);
        return api;
    }

    /** An event that players can apply for, once or (allowMultiple) any number of times. */
    public synchronized void addEvent(int id, boolean allowMultiple) {
        events.put(id, allowMultiple);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form((String) ex.getAttribute("body")));
        return p;
    }

    /** A stored meta value as JSON: the value itself when it is JSON text, else a string. */
    private static Object json(String v) {
        if (v == null) return JSONObject.NULL;
        try {
            return new JSONTokener(v).nextValue();
        } catch (JSONException e) {
            return v;
        }
    }

    private static void ok(HttpExchange ex, JSONObject o) throws IOException {
        StandInServer.send(ex, 200, o.toString());
    }

    private synchronized void player(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/player".length());
        Map<String, String> p = params(ex);
        try {
            if (path.endsWith("/register/")) {
                // /register/ by realm and device id, /connect/<kind>/register/ by the kind's user id
                String login = path.equals("/register/") ? p.get("realm") + "/" + p.get("device_id")
                        : path + (p.containsKey("user_uid") ? p.get("user_uid") : p.get("user_id"));
                Player pl = byLogin.get(login);
                boolean isNew = pl == null;
                if (isNew) {
                    pl = new Player("player" + (byKey.size() / 2 + 1), p.get("realm"));
                    byLogin.put(login, pl);
                    byKey.put(pl.publicKey, pl);
                    byKey.put(pl.privateKey, pl);
                }
                ok(ex, new JSONObject().put("public_key", pl.publicKey).put("private_key", pl.privateKey)
                        .put("name", pl.name).put("realm", pl.realm).put("new", isNew));
                return;
            }
            if (path.startsWith("/connect/") && path.endsWith("/meta/")) {
                Player pl = byLogin.get(path.replace("/meta/", "/register/") + p.get("user_id"));
                if (pl == null) {
                    StandInServer.send(ex, 404, "");
                    return;
                }
                String key = p.get("key");
                ok(ex, new JSONObject().put(key, json(pl.meta.get(key))).putOpt("_tag", p.get("_tag")));
                return;
            }
            if (path.equals("/connect/kakao/payment/")) {
                payments.add(p);
                ok(ex, new JSONObject().put("success", byLogin.containsKey("/connect/kakao/register/" + p.get("user_id"))));
                return;
            }
            if (path.equals("/login/")) {
                Player pl = null;
                for (Player c : byKey.values()) {
                    if (c.realm.equals(p.get("realm")) && !c.email.isEmpty() && c.email.equals(p.get("email")) && c.password.equals(p.get("password"))) pl = c;
                }
                JSONObject o = new JSONObject().put("success", pl != null);
                if (pl == null) o.put("message", "wrong email or password");
                else o.put("public_key", pl.publicKey).put("private_key", pl.privateKey).put("realm", pl.realm).put("name", pl.name);
                ok(ex, o);
                return;
            }
            // the rest act on one player, found by the key the request carries
            Player pl = byKey.get(p.containsKey("private_key") ? p.get("private_key") : p.get("public_key"));
            if (pl == null) {
                StandInServer.send(ex, 403, "");
                return;
            }
            String key = p.get("key");
            switch (path) {
                case "/get_meta":
                    ok(ex, new JSONObject().put(key, json(pl.meta.get(key))));
                    break;
                case "/set_meta/": {
                    pl.meta.put(key, p.get("value"));
                    JSONObject o = new JSONObject().put("success", true).putOpt("_tag", p.get("_tag"));
                    String getKey = p.get("getkey");
                    if (getKey != null) o.put(getKey, new JSONObject().put(getKey, json(pl.meta.get(getKey))));
                    ok(ex, o);
                    break;
                }
                case "/clear_meta/":
                    ok(ex, new JSONObject().put("success", pl.meta.remove(key) != null).putOpt("_tag", p.get("_tag")));
                    break;
                case "/get_info":
                    ok(ex, new JSONObject().put("name", pl.name).put("email", pl.email));
                    break;
                case "/set_info/":
                    if (p.containsKey("email")) pl.email = p.get("email");
                    if (p.containsKey("password")) pl.password = p.get("password");
                    ok(ex, new JSONObject().put("success", true));
                    break;
                case "/unregister/":
                    byKey.remove(pl.publicKey);
                    byKey.remove(pl.privateKey);
                    byLogin.values().remove(pl);
                    ok(ex, new JSONObject().put("success", true));
                    break;
                default:
                    StandInServer.send(ex, 404, "");
            }
        } catch (JSONException e) {
            StandInServer.send(ex, 500, "");
        }
    }

    private synchronized void counter(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/counter/".length());
        Map<String, String> p = params(ex);
        int value = counters.getOrDefault(key, 0);
        if ("POST".equals(ex.getRequestMethod())) counters.put(key, value += Integer.parseInt(p.get("value")));
        try {
            ok(ex, new JSONObject().put("key", key).put("value", value));
        } catch (JSONException e) {
            StandInServer.send(ex, 500, "");
        }
    }

    private synchronized void event(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        Player pl = byKey.get(p.containsKey("private_key") ? p.get("private_key") : p.get("public_key"));
        // a form-decoded "+32400" reads " 32400"; a bad offset is refused as a server would
        if (pl == null || (p.containsKey("tz_offset") && !p.get("tz_offset").trim().matches("[+-]?\\d+"))) {
            StandInServer.send(ex, 403, "");
            return;
        }
        try {
            if (path.equals("/event/")) {
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, Boolean> e : events.entrySet()) {
                    list.put(new JSONObject().put("id", e.getKey()).put("allow_multiple", e.getValue())
                            .put("applied_count", pl.applied.getOrDefault(e.getKey(), 0)));
                }
                StandInServer.send(ex, 200, list.toString());
                return;
            }
            int id = Integer.parseInt(path.startsWith("/event/check/") ? path.replaceAll("\\D", "") : p.get("event_id"));
            Player target = p.containsKey("for_public_key") ? byKey.get(p.get("for_public_key")) : pl;
            int count = target == null ? 0 : target.applied.getOrDefault(id, 0);
            boolean success = events.containsKey(id) && target != null;
            if (success && path.startsWith("/event/apply/")) {
                success = events.get(id) || count == 0;
                if (success) target.applied.put(id, ++count);
            }
            ok(ex, new JSONObject().put("success", success).put("count", count));
        } catch (JSONException | NumberFormatException e) {
            StandInServer.send(ex, 400, "");
        }
    }

    private void vid(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        try {
            if (ex.getRequestURI().getPath().equals("/ip")) {
                String ip = p.containsKey("ip") ? p.get("ip") : ex.getRemoteAddress().getAddress().getHostAddress();
                // no country is known for loopback and private addresses
                ok(ex, new JSONObject().put("ip", ip).put("country", "NOT FOUND"));
                return;
            }
            String uid = p.containsKey("uid") ? p.get("uid")
                    : p.get("category") + "/" + p.get("group_id") + "/" + p.get("season_no") + "/" + p.get("episode_no") + "." + p.get("lang");
            String url = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/video/" + uid + ".mp4";
            ok(ex, new JSONObject().put("episode_files", new JSONArray().put(new JSONObject()
                    .put("url", url).put("key", Integer.toHexString(uid.hashCode())).put("default", true).put("mb_per_min", 1.5))));
        } catch (JSONException e) {
            StandInServer.send(ex, 500, "");
        }
    }

    private synchronized void webLog(HttpExchange ex) throws IOException {
        try {
            webLogs.add(new JSONObject(form((String) ex.getAttribute("body")).get("data")));
            StandInServer.send(ex, 200, "");
        } catch (JSONException | NullPointerException e) {
            StandInServer.send(ex, 400, "");
        }
    }
}
