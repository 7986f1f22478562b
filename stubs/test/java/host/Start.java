/*
 * The start (README's run command): serves a first-run patch on the stand-in server (version
 * config, list, files with their MD5s), points the version and web-log URLs at it, builds the
 * game's activity under Robolectric, makes the native side's first call,
 * SSGamePatcher.initPatcher(cmsId, appId) with the values it is given (-DcmsId=, -DappId=),
 * prints each recorded native callback and the server's requests, and ends.
 */
package host;

import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.wordpower_android.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Starts AppActivity as the system would, through onCreate to onResume. */
    public static AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    public static String md5(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(data);
        return String.format("%032x", new BigInteger(1, d));
    }

    private static String listText = "";

    /** Serves the version config at /version: the list served last with its MD5, app_info and events as given. */
    public static void serveVersion(StandInServer s, double version, int forceUpdate, JSONArray events) throws Exception {
        JSONObject listdata = new JSONObject().put("url", s.url() + "/list.json").put("localpath", "list.json")
                .put("checksum", md5(listText.getBytes(StandardCharsets.UTF_8)));
        JSONObject appInfo = new JSONObject().put("notice", "A new version is out.").put("version", version)
                .put("force_update", forceUpdate);
        s.put("/version", new JSONObject().put("listdata", listdata).put("app_info", appInfo).put("event", events).toString());
    }

    /**
     * Serves files (path to text) with their list ({"data":[{"url","checksum"}]}, checksum = MD5
     * of the text) and a version config at /version, answers the web log at /weblog, and points
     * the patcher's version and web-log URLs at the server.
     */
    public static StandInServer servePatch(double version, Map<String, String> files) throws Exception {
        StandInServer s = new StandInServer();
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> f : files.entrySet()) {
            s.put(f.getKey(), f.getValue());
            list.put(new JSONObject().put("url", s.url() + f.getKey()).put("checksum", md5(f.getValue().getBytes(StandardCharsets.UTF_8))));
        }
        listText = new JSONObject().put("data", list).toString();
        s.put("/list.json", listText);
        serveVersion(s, version, 0, new JSONArray());
        s.handle("/weblog", ex -> StandInServer.send(ex, 200, "ok"));
        SSGamePatcher.INSTANCE.setVersionUrl(s.url() + "/version");
        SSGamePatcher.INSTANCE.setWebLogUrl(s.url() + "/weblog");
        return s;
    }

    @Test
    public void run() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("/patch/words.txt", "apple\nbanana\ncherry\n");
        files.put("/patch/stage/1.json", "{\"stage\":1,\"words\":3}");
        StandInServer server = servePatch(14, files); // the app's own version: no update needed
        launch();
        SSGamePatcher.initPatcher(System.getProperty("cmsId", "1"), System.getProperty("appId", "1"));
        NativeRecorder.await("onPatchComplete", 30_000);
        System.out.println("== native callbacks ==");
        for (NativeRecorder.Call c : NativeRecorder.calls()) System.out.println(c);
        System.out.println("== requests to the stand-in server ==");
        for (StandInServer.Request r : server.requests()) System.out.println(r.method + " " + r.path);
        server.stop();
    }
}
