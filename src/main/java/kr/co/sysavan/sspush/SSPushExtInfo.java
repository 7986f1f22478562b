/*
 * Holds the fields of one push message and fills them from a Bundle. create packs a separate id,
 * title, message and JSON string into a Bundle and hands it to parse. parse reads the plain extras
 * first, then lets values in the "sspush_json" object override badge count, title and message,
 * then fills a missing title from the app label and turns a "#colortxt#" message into HTML font
 * tags. convertToBundle writes the fields back out under its own set of keys.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPushExtInfo {

    public static final String ASSET_IMG_URI_PREFIX = "file:///android_asset/";
    /**
     * A message that starts with this marker is treated as HTML: the marker is stripped and its
     * colour blocks become font tags.
     */
    static final String COLOR_TEXT_HEADER = "#colortxt#";

    public String msg_id = "";
    public int badge_cnt = 0;
    public boolean is_html = false;
    public int largeIconResId = 0;
    public int smallIconResId = 0;
    /**
     * -1 is the default when nothing is set; the handler passes the value straight to setColor for
     * the small icon.
     */
    public int smallIconCircleColor = -1;
    public String img_url = null;
    public String title = null;
    public String msg = "";
    public String campaign_id = "";
    public int max_show_cnt = 0;
    public String linkedPopupEventIdPrefix = "";

    /**
     * is_html is not written, and the keys differ from what parse reads ("badge_cnt" rather than
     * "badge", and no "sspush_json"), so parsing this Bundle again would not restore the badge,
     * image or campaign fields.
     */
    public Bundle convertToBundle() {
        Bundle b = new Bundle();
        b.putString("msg_id", msg_id);
        b.putInt("badge_cnt", badge_cnt);
        b.putInt("large_icon_resid", largeIconResId);
        b.putInt("small_icon_resid", smallIconResId);
        b.putInt("small_icon_color_value", smallIconCircleColor);
        b.putString("img_url", img_url);
        b.putString("title", title);
        b.putString("msg", msg);
        b.putString("campaign_id", campaign_id);
        b.putInt("max_show_cnt", max_show_cnt);
        b.putString("linked_popup_event_id_prefix", linkedPopupEventIdPrefix);
        return b;
    }

    public static SSPushExtInfo create(Context context, String append_msg_id, String append_title, String append_msg, String append_json) {
        SSPushExtInfo result = new SSPushExtInfo();

        Bundle b = new Bundle();
        b.putString("msg_id", append_msg_id);
        b.putString("title", append_title);
        b.putString("msg", append_msg);
        b.putString("sspush_json", append_json);

        result.parse(context, b);
        return result;
    }

    /**
     * extras must be non-null. Returns true only when "sspush_json" is present and parses without
     * a JSONException; fields taken from plain extras are still set when it returns false.
     */
    public boolean parse(Context context, Bundle extras) {
        boolean json_parsed = false;
        PackageManager packageManager = context.getPackageManager();
        msg_id = extras.getString("msg_id");
        if (msg_id == null) {
            msg_id = "";
        }
        msg = extras.getString("msg");
        if (msg == null) {
            msg = "";
        }

        title = extras.getString("title");

        // A result of -1 or 0 means no icon is configured, so the application's own icon is used
        // instead.
        int largeIconResId = SSPush.getIconResVal(context);
        if (largeIconResId == -1 || largeIconResId == 0) {
            ApplicationInfo ai = context.getApplicationInfo();
            this.largeIconResId = ai.icon;
        } else {
            this.largeIconResId = largeIconResId;
        }

        this.smallIconResId = SSPush.getSmallIconResVal(context);
        this.smallIconCircleColor = SSPush.getIconCircleColorVal(context);

        // A badge value that is not a number is ignored, leaving badge_cnt at its previous value.
        try {
            String badge = extras.getString("badge");
            if (badge != null && badge.length() > 0) {
                badge_cnt = Integer.parseInt(badge);
            }
        } catch (Exception e) {
        }

        String json = extras.getString("sspush_json");
        JSONObject jsonObject = null;
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);

                badge_cnt = jsonObject.optInt("badge_cnt", badge_cnt);
                // When the JSON is present but has no "img_url", this resets img_url to null;
                // title and msg instead keep the values already read from the extras.
                img_url = jsonObject.optString("img_url", null);
                title = jsonObject.optString("title", title);
                msg = jsonObject.optString("msg", msg);

                campaign_id = jsonObject.optString("campaign_id", "").trim();
                max_show_cnt = jsonObject.optInt("max_show_cnt", 0);

                linkedPopupEventIdPrefix = jsonObject.optString("linked_popup_event_id_prefix", "");
                json_parsed = true;
            } catch (JSONException e) {
                Log.e(SSPush.TAG, "", e);
            }
        }

        // Applied after the JSON so that a JSON title still wins; the trim below relies on title
        // being non-null at this point.
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(packageManager).toString();
        }
        title = title.trim();

        // msg cannot be null here because both the extras read and the JSON fallback keep it
        // non-null.
        is_html = msg.startsWith(COLOR_TEXT_HEADER);
        if (is_html) {
            msg = convertColorCodeTag(msg);
        }

        return json_parsed;
    }

    /**
     * Works backwards from the last "[-]" tag. For each one it takes the nearest ']' before it and
     * the '[' before that, and converts only when they are 7 apart, so any 6 characters count as a
     * colour. Example: "Hi [ff0000]red[-]!" gives end=14, color_end=10, color_begin=3, producing
     * "Hi <font color=#ff0000>red</font>!" on N and later, or "Hi red!" below N. The next search
     * starts before color_begin, which is unchanged in the rebuilt text, and it yields -1 here,
     * ending the loop.
     */
    private String convertColorCodeTag(String text) {
        text = text.substring(COLOR_TEXT_HEADER.length());
        int end = text.lastIndexOf("[-]");
        while (end > -1) {
            int color_end = text.lastIndexOf(']', end);
            int color_begin = text.lastIndexOf('[', color_end);

            if (color_begin > -1 && color_end > -1
                    && (color_end - color_begin) == (1 + 6)) {

                StringBuilder stringBuilder = new StringBuilder();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stringBuilder.append(text, 0, color_begin);
                    stringBuilder.append("<font color=#");
                    stringBuilder.append(text, color_begin + 1, color_end);
                    stringBuilder.append(">");
                    stringBuilder.append(text, color_end + 1, end);
                    stringBuilder.append("</font>");
                    if (text.length() > end + 3) {
                        stringBuilder.append(text, end + 3, text.length());
                    }
                } else {
                    stringBuilder.append(text, 0, color_begin);
                    stringBuilder.append(text, color_end + 1, end);
                    if (text.length() > end + 3) {
                        stringBuilder.append(text, end + 3, text.length());
                    }
                }
                text = stringBuilder.toString();
            }
            end = text.lastIndexOf("[-]", color_begin);
        }
        return text;
    }

}
