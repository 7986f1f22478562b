/*
 * Stores each local push as JSON in private preferences under its request code and arms an alarm
 * whose PendingIntent carries that code. showDue removes the stored item and hands it to
 * SSPushMsgHandler as a notification. unregisterLocalPush cancels the alarm and deletes the stored
 * item. All entry points are synchronized on the class, so storage and alarms change together.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.app.AlarmManagerCompat;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.sspatcher.SSLog;

/**
 * Local pushes: each is stored under its request code and armed with an AlarmManager alarm that
 * SSLocalPushReceiver gets at the target time.
 */
public final class SSLocalPush {
    static final String ACTION_LOCAL_PUSH = "kr.co.sysavan.sspush.intent.LOCAL_PUSH";
    static final String EXTRA_REQCODE = "sspush_local_reqcode";
    private static final String PREF_NAME = "sspush_local_push";

    private SSLocalPush() {
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The same reqcode always builds the same request code and intent, so the system matches the
     * earlier PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and unregister rebuilds it
     * to cancel it.
     */
    private static PendingIntent alarmIntent(Context context, int reqcode) {
        Intent intent = new Intent(context, SSLocalPushReceiver.class)
                .setAction(ACTION_LOCAL_PUSH)
                .putExtra(EXTRA_REQCODE, reqcode);
        return PendingIntent.getBroadcast(context, reqcode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static synchronized void registerLocalPush(Context context, SSLocalPushItem item) {
        try {
            // The item is stored before the alarm is set; when storing fails, no alarm is set. A
            // reused reqcode overwrites both the stored item and the alarm.
            pref(context).edit().putString(String.valueOf(item.reqcode), item.toJson()).commit();
        } catch (Exception e) {
            SSLog.e(SSPush.TAG, "registerLocalPush", e);
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setAndAllowWhileIdle lets the alarm fire even while the device is idle.
        AlarmManagerCompat.setAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP,
                item.target.getTimeInMillis(), alarmIntent(context, item.reqcode));
    }

    public static synchronized void unregisterLocalPush(Context context, int reqcode) {
        PendingIntent pi = alarmIntent(context, reqcode);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        pi.cancel();
        pref(context).edit().remove(String.valueOf(reqcode)).commit();
    }

    /** A copy: the caller may unregister while it iterates. */
    public static synchronized List<SSLocalPushItem> getRegisteredLocalPushes(Context context) {
        List<SSLocalPushItem> items = new ArrayList<>();
        for (Object value : pref(context).getAll().values()) {
            try {
                // An entry that fails to parse is logged and skipped, so the list holds only
                // readable items.
                items.add(SSLocalPushItem.fromJson((String) value));
            } catch (Exception e) {
                SSLog.e(SSPush.TAG, "getRegisteredLocalPushes", e);
            }
        }
        return items;
    }

    /** Takes the due item out of storage and shows it as a notification. */
    static synchronized void showDue(Context context, int reqcode) {
        String stored = pref(context).getString(String.valueOf(reqcode), null);
        if (stored == null) {
            return;
        }
        // The item is removed before it is shown, so a second delivery for the same code finds
        // nothing and returns.
        pref(context).edit().remove(String.valueOf(reqcode)).commit();
        SSLocalPushItem item;
        try {
            item = SSLocalPushItem.fromJson(stored);
        } catch (Exception e) {
            SSLog.e(SSPush.TAG, "showDue", e);
            return;
        }
        SSPushExtInfo info = SSPushExtInfo.create(context,
                "local_" + item.reqcode + "_" + item.target.getTimeInMillis(), null, item.msg, item.json);
        if (!TextUtils.isEmpty(item.picturePath)) {
            info.img_url = item.picturePath.startsWith("/") ? "file://" + item.picturePath
                    : SSPushExtInfo.ASSET_IMG_URI_PREFIX + item.picturePath;
        }
        SSPushMsgHandler.handleMessage(context, info, item.reqcode, null, "local");
    }
}
