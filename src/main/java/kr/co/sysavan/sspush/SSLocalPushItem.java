/*
 * Holds one local push and converts it to and from the JSON text that SSLocalPush stores for each
 * request code. The target time is stored as epoch milliseconds under "at" and rebuilt into a
 * Calendar in the default time zone.
 */
package kr.co.sysavan.sspush;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A local push: shown at target with msg, and picturePath as its big picture.
 */
public class SSLocalPushItem {
    public final int reqcode;
    public final Calendar target;
    public final String msg;
    public final String json;
    public final String picturePath;
    public final boolean repeat;

    public SSLocalPushItem(int reqcode, Calendar target, String msg, String json, String picturePath, boolean repeat) {
        this.reqcode = reqcode;
        this.target = target;
        this.msg = msg;
        this.json = json;
        this.picturePath = picturePath;
        this.repeat = repeat;
    }

    String toJson() throws JSONException {
        // A null msg, json or picturePath leaves its key out, because JSONObject.put with null
        // removes the key.
        return new JSONObject().put("reqcode", reqcode).put("at", target.getTimeInMillis()).put("msg", msg)
                .put("json", json).put("picture", picturePath).put("repeat", repeat).toString();
    }

    static SSLocalPushItem fromJson(String text) throws JSONException {
        JSONObject o = new JSONObject(text);
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(o.getLong("at"));
        // reqcode and at are required and throw when absent. A missing msg or picture reads as an
        // empty string, a missing json as {} and a missing repeat as false.
        return new SSLocalPushItem(o.getInt("reqcode"), target, o.optString("msg"), o.optString("json", "{}"),
                o.optString("picture"), o.optBoolean("repeat"));
    }
}
