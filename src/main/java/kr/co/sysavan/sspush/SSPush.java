/*
 * Holds the push settings in SSPushPref and builds the push client from a stored class name.
 * initialize runs once per Application. It records the game's SSPushConfig together with locale
 * and device details, registers the notification-tap lifecycle checker and runs ensureProcessInit,
 * then posts client start-up to the main thread. A receiver woken by a push or an alarm calls only
 * ensureProcessInit. That sets up the lifecycle observer and, on Android O and later, the default
 * notification channel. setRemotePushNotiEnabled marks the state dirty only on a real change, but
 * posts a register or unregister request on every call.
 */
package kr.co.sysavan.sspush;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSThreadExecutor;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspatcher.SSWebLog;

/**
 * Push settings and helpers. State lives in SSPushPref, since a push or an alarm can start the
 * process before the game runs.
 */
public final class SSPush {
    static final String TAG = "SSPush";

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Bound to the main looper, so anything posted here runs on the main thread whichever thread
     * posted it; createSSPushClient relies on that.
     */
    static final Handler gMainHandler = new Handler(Looper.getMainLooper());

    // One thread: registration requests are sent in order.
    static final Executor sPushThreadExecutor = new SSThreadExecutor(1, 1, 0L);

    /**
     * Volatile so that a value written by initialize is seen by threads that read it without
     * taking the class lock.
     */
    static volatile boolean mShowPushOnForeground = false;

    /**
     * Each guard keeps the Application it last ran for and compares by identity. A repeat call
     * with the same application returns early, while a different Application instance runs the
     * setup again.
     */
    private static Application sInitializedApp = null;
    private static Application sProcessInitApp = null;

    private SSPush() {
    }

    /** Points the push registration server at another base URL. */
    public static void setUrl(String pushApiBaseUrl) {
        // Only SSPushRegisterTask's static field changes; nothing is written to SSPushPref, so the
        // base URL must be set again in each process.
        SSPushRegisterTask.PUSHAPI_BASE_URL = pushApiBaseUrl;
    }

    public static boolean isRemotePushNotiEnabled(Context context) {
        // Defaults to true: a device that never toggled the setting counts as enabled.
        return SSPushPref.getPrefBool(context, "remote_push_enabled", true);
    }

    public static void setRemotePushNotiEnabled(Context context, final boolean enabled) {
        final Context appContext = context.getApplicationContext();
        // Writes happen only on a real change, so "dirty" is raised only then. For example,
        // enabling while already enabled stores nothing, yet the register call below is still
        // posted.
        if (isRemotePushNotiEnabled(appContext) != enabled) {
            SSPushPref.setPrefBool(appContext, "remote_push_enabled", enabled);
            SSPushPref.setPrefBool(appContext, "dirty", true);
        }
        // Posted because createSSPushClient must run on the main thread. A fresh client is made
        // for each call, and a null client makes this a no-op.
        gMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ISSPushClient client = createSSPushClient(getPushClientClassName(appContext));
                if (client == null) {
                    return;
                }
                if (enabled) {
                    client.registerPushService(appContext);
                } else {
                    client.unregisterPushService(appContext);
                }
            }
        });
    }

    public static boolean isPushNotiPaused(Context context) {
        // Defaults to false, so notifications show until something pauses them.
        return SSPushPref.getPrefBool(context, "push_noti_paused", false);
    }

    public static void setPushNotiPaused(Context context, boolean paused) {
        SSPushPref.setPrefBool(context, "push_noti_paused", paused);
    }

    /** Keeps the count and tells the launcher through the badge broadcast. */
    public static void setBadgeCount(Context context, int badgeCount) {
        // Stored before the launcher check, so the count is kept even when no broadcast can be
        // sent.
        SSPushPref.setPrefInt(context, "badge_cnt", badgeCount);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher component there is no class name to put in the broadcast, so the
        // method stops after storing the count.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    static int getIconResVal(Context context) {
        return SSPushPref.getPrefInt(context, "large_icon_resid", 0);
    }

    static int getSmallIconResVal(Context context) {
        return SSPushPref.getPrefInt(context, "small_icon_resid", 0);
    }

    static int getIconCircleColorVal(Context context) {
        // Defaults to -1, the same value SSPushConfig.iconCircleColor starts with, so an unset
        // colour reads the same as an unset config.
        return SSPushPref.getPrefInt(context, "icon_circle_color", -1);
    }

    static boolean getUseLargeAndSmallIconBoth(Context context) {
        return SSPushPref.getPrefBool(context, "use_large_and_small_icon_both", false);
    }

    /** "" means the launcher activity. */
    static String getIntentClass(Context context) {
        return SSPushPref.getPref(context, "intent_class");
    }

    static void setPushClientClassName(Context context, String className) {
        SSPushPref.setPref(context, "push_client_class", className);
    }

    static String getPushClientClassName(Context context) {
        String className = SSPushPref.getPref(context, "push_client_class");
        // An empty stored name, including a key never set, falls back to SSPush_FCM. On a fresh
        // install this returns SSPush_FCM's class name.
        return TextUtils.isEmpty(className) ? SSPush_FCM.class.getName() : className;
    }

    /** Call on the main thread (a client may be an Activity). Null when it can't be made. */
    static ISSPushClient createSSPushClient(String className) {
        try {
            // Needs an accessible no-argument constructor. A missing class, a failing constructor
            // or a class that is not an ISSPushClient all land in the catch and give null.
            return (ISSPushClient) Class.forName(className).newInstance();
        } catch (Throwable e) {
            SSLog.e(TAG, "createSSPushClient " + className, e);
            return null;
        }
    }

    /** The app id the registration is sent under: the game's CMS id once the patcher has it. */
    static String getAppId(Context context) {
        // A non-empty patcher id overwrites the stored one. Otherwise the last stored id is
        // returned: the config's appId from initialize, or an empty string when neither was ever
        // set.
        String cmsId = SSPatcher.inst().getCMSID();
        if (!TextUtils.isEmpty(cmsId)) {
            SSPushPref.setPref(context, "appid_old_cmsid", cmsId);
        }
        return SSPushPref.getPref(context, "appid_old_cmsid");
    }

    /** Once per application: stores the config and device info, then starts the client. */
    public static synchronized void initialize(Context context, final SSPushConfig config) {
        // A context whose application context is not an Application throws ClassCastException
        // here.
        final Application app = (Application) context.getApplicationContext();
        // Checked under the class lock. A repeat call with the same application ignores the new
        // config entirely, showPushOnForeground included.
        if (sInitializedApp == app) {
            return;
        }
        sInitializedApp = app;

        // An empty appId leaves the stored id alone, for example one saved earlier by getAppId.
        if (!TextUtils.isEmpty(config.appId)) {
            SSPushPref.setPref(app, "appid_old_cmsid", config.appId);
        }
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        // Locale can report the old ISO 639 codes iw and in; they are mapped to the current he and
        // id.
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }
        SSPushPref.setPref(app, "language", language);
        SSPushPref.setPref(app, "country", Locale.getDefault().getCountry().toLowerCase(Locale.US));
        // Raw offset in seconds, without daylight saving. For example, UTC+9 gives 32400000 ms /
        // 1000 = "32400".
        SSPushPref.setPref(app, "timezone", String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        SSPushPref.setPref(app, "device_uid", SSUDID.INSTANCE.getSSUDID(app));
        SSPushPref.setPref(app, "app_version", SSWebLog.Companion.getVersionName(app));
        SSPushPref.setPref(app, "device_name", Build.DEVICE);
        SSPushPref.setPref(app, "device_model", Build.MODEL);
        SSPushPref.setPref(app, "device_version", Build.VERSION.RELEASE);

        // Stored even when they hold their defaults, so each stored value matches this config.
        SSPushPref.setPrefInt(app, "large_icon_resid", config.largeIconResId);
        SSPushPref.setPrefInt(app, "small_icon_resid", config.smallIconResId);
        SSPushPref.setPrefInt(app, "icon_circle_color", config.iconCircleColor);
        SSPushPref.setPrefBool(app, "use_large_and_small_icon_both", config.useLargeAndSmallIconBoth);
        SSPushPref.setPref(app, "intent_class", config.intentClassName);
        SSPushPref.setPref(app, "channel_name", config.channelName);
        mShowPushOnForeground = config.showPushOnForeground;

        // Added only past the once-per-application guard, so the checker is never registered twice
        // for one application.
        app.registerActivityLifecycleCallbacks(new SSPushMsgHandler.LaunchCheckerFromNoti());
        // Runs before the posted client start below, and after channel_name was stored above, so a
        // first run names the channel from this config.
        ensureProcessInit(app);

        // Posted, so initialize returns before any client exists; a class that can't be made is
        // only logged by createSSPushClient.
        gMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ISSPushClient client = createSSPushClient(getPushClientClassName(app));
                if (client != null) {
                    client.initialize_sspush(app, config);
                }
            }
        });
    }

    /** What a push or an alarm needs in a process that the game has not started. */
    static synchronized void ensureProcessInit(Context context) {
        // This guard is separate from initialize's, so a receiver and the game can both call it
        // and the setup still runs once per application.
        Application app = (Application) context.getApplicationContext();
        if (sProcessInitApp == app) {
            return;
        }
        sProcessInitApp = app;
        SSActivityLifeCycleObserver.INSTANCE.initialize(app);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In a process started cold, this reads the name stored by an earlier initialize; when
            // none was stored, the app label is used.
            String channelName = SSPushPref.getPref(app, "channel_name");
            if (TextUtils.isEmpty(channelName)) {
                channelName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
            }
            // Creating a channel whose id already exists does not add a second one; Android
            // updates its name instead.
            NotificationChannel channel = new NotificationChannel(
                    app.getString(R.string.sspush_default_notification_channel_id), channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }
}
