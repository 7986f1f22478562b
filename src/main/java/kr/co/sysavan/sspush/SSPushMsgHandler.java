/*
 * Turns a parsed SSPushExtInfo into a system notification. handleMessage first filters the message
 * (notifications paused, a repeated msg_id, a campaign display limit) and then sets icons,
 * defaults, the launch intent and the text. It picks a big-picture style for an http image (cached
 * or downloaded) or an asset or content URI, and a big-text style otherwise. Every posting path
 * goes through notifyPush, which can skip posting while the app is in the foreground and otherwise
 * sets the badge and briefly holds a wake lock. LaunchCheckerFromNoti reads the same push extras
 * back when an activity is created.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONArray;

public class SSPushMsgHandler {
    static final String TAG = SSPush.TAG;

    /**
     * Longest file extension carried over from an image URL into its cache file name; see
     * getExtension.
     */
    private static final int MAX_EXTENSION_LENGTH = 4;

    /**
     * Uses a random notification id and no extra launch extras, so separate calls normally post
     * separate notifications instead of replacing one another.
     */
    public static void handleMessage(final Context context, SSPushExtInfo extInfo, String contentText) {
        handleMessage(context, extInfo, new Random().nextInt(), null, contentText);
    }

    public static void handleMessage(final Context context, final SSPushExtInfo pushExtInfo
            , int notiId, Bundle addExtrasAtPush, String contentText) {
        if (SSPush.isPushNotiPaused(context)) {
            return;
        }
        if (pushExtInfo == null) {
            return;
        }

        // Only the last msg_id is stored, so only a message repeating the immediately previous id
        // is dropped. A stored empty id never matches because of the isEmpty check.
        String lastMsgId = SSPushPref.getPref(context, "msg_id");
        if (!TextUtils.isEmpty(lastMsgId) && lastMsgId.equalsIgnoreCase(pushExtInfo.msg_id)) {
            // 중복 메시지는 조용히 무시함.
            return;
        }
        // Stored before the campaign check, so a message blocked by its campaign limit still
        // counts as the last message seen.
        SSPushPref.setPref(context, "msg_id", pushExtInfo.msg_id);

        if (!TextUtils.isEmpty(pushExtInfo.campaign_id)
                && pushExtInfo.max_show_cnt > 0) {
            // 동일 캠페인요청의 노티가 팝업되는 횟수제한 확인
            if (!_checkUnderMaxShowCountCondition(context, pushExtInfo))
                return;
        }

        String channelId = context.getString(R.string.sspush_default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // On Lollipop and later, a configured small icon (not 0 or -1) is shown tinted with
        // smallIconCircleColor, with the large icon added only when the both-icons option is set.
        // Otherwise largeIconResId serves as the small icon too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pushExtInfo.smallIconResId != -1 && pushExtInfo.smallIconResId != 0) {
                if (SSPush.getUseLargeAndSmallIconBoth(context)) {
                    Bitmap bit = BitmapFactory.decodeResource(context.getResources(), pushExtInfo.largeIconResId);
                    if (bit != null) {
                        builder.setLargeIcon(bit);
                    }
                }
                builder.setSmallIcon(pushExtInfo.smallIconResId);
                builder.setColor(pushExtInfo.smallIconCircleColor);
            } else {
                Bitmap bit = BitmapFactory.decodeResource(context.getResources(), pushExtInfo.largeIconResId);
                if (bit != null) {
                    builder.setLargeIcon(bit);
                }
                builder.setSmallIcon(pushExtInfo.largeIconResId);
            }
        } else {
            builder.setSmallIcon(pushExtInfo.largeIconResId);
        }
        // DEFAULT_ALL includes vibration; that needs the VIBRATE
        // permission, so without it only lights and sound are asked for.
        boolean bVibPermission = (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.VIBRATE"));
        if (!bVibPermission) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        // The configured class wins when it can be loaded. If Class.forName fails, the package's
        // default launcher activity is tried. If both fail, the package launch intent built here
        // is kept.
        String launchClassName = SSPush.getIntentClass(context);
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setAction(Intent.ACTION_MAIN);
        String appDefaultClassName = launchIntent.getComponent().getClassName();
        if (TextUtils.isEmpty(launchClassName)) {
            launchClassName = appDefaultClassName;
        }

        try {
            // The new Intent replaces the launch intent above, so the launcher category and MAIN
            // action set on it are not carried over.
            Class<?> scls = Class.forName(launchClassName);
            launchIntent = new Intent(context, scls);
        } catch (ClassNotFoundException e) {
            try {
                launchClassName = appDefaultClassName;
                Class<?> scls = Class.forName(launchClassName);
                launchIntent = new Intent(context, scls);
            } catch (ClassNotFoundException e2) {
                Log.e(TAG, "", e2);
            }
        }
        // for Single Top launch mode
        launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // These extras reach the opened activity, where LaunchCheckerFromNoti parses the intent
        // extras.
        if (addExtrasAtPush != null) {
            launchIntent.putExtras(addExtrasAtPush);
        }
        // The expiry is now plus 86,400,000 ms, that is 24 hours.
        if (!TextUtils.isEmpty(pushExtInfo.linkedPopupEventIdPrefix)) {
            SSAppProperty.setAppProperty(context
                    , "sspatcher_linked_popup_event_id_prefix"
                    , pushExtInfo.linkedPopupEventIdPrefix);
            // 전달하려는 이벤테이션 내용이 유효하다고 판단되는
            // 유효기간(24시간)을 설정
            SSAppProperty.setAppProperty(context
                    , "sspatcher_linked_popup_expired_time"
                    , String.valueOf(System.currentTimeMillis() + (1000 * 60 * 60 * 24)));
        }

        builder.setAutoCancel(true);    // Tray 창에서 Notification 클릭시 Tray 창에서 아이콘을 제거함.

        if (!TextUtils.isEmpty(pushExtInfo.title)) {
            builder.setContentTitle(pushExtInfo.title);
        }
        // HTML messages are rendered so the font tags produced by convertColorCodeTag show as
        // colours in the collapsed text.
        builder.setContentText(pushExtInfo.is_html
                ? Html.fromHtml(pushExtInfo.msg, Html.FROM_HTML_MODE_COMPACT) : pushExtInfo.msg);

        // The notification id as request code keeps each notification's own extras.
        builder.setContentIntent(
                PendingIntent.getActivity(context, notiId, launchIntent
                        , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A URL starting with "http" is fetched over the network; any other value is read as an
        // asset path or a content URI.
        if (!TextUtils.isEmpty(pushExtInfo.img_url)) {
            if (pushExtInfo.img_url.startsWith("http")) {
                // The file name comes from a hash of the URL, so a later push with the same image
                // URL reuses the picture already downloaded.
                File cachedFile = getCachePathFromUrl(context, pushExtInfo.img_url);
                if (cachedFile.exists()) {
                    try {
                        Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                        NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle(builder);
                        if (!TextUtils.isEmpty(pushExtInfo.title)) {
                            notiStyle.setBigContentTitle(pushExtInfo.title);
                        }
                        setNotificationText(notiStyle, pushExtInfo);
                        notiStyle.bigPicture(bm);

                        notifyPush(notiStyle.build(), notiId, context, launchClassName, pushExtInfo);
                        SSLog.d(TAG, "notify from cached image");
                        return;
                    } catch (Throwable e) {
                        SSLog.e(TAG, "", e);
                        cachedFile.delete();
                    }
                }

                // A final copy is needed so the listener and the runnable below can read the class
                // name.
                final String finalLaunchClassName = launchClassName;
                LiteFileDownloadManager dm = new LiteFileDownloadManager(pushExtInfo.img_url);
                dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                    @Override
                    public void onComplete(int statusCode, boolean downloaded, boolean isSameFile) {
                        new SSAsyncTask.SSAsyncTaskSimple() {

                            Bitmap bitmap = null;

                            @Override
                            protected void doInBackground() {
                                // Only a completed HTTP 200 download is decoded. The bytes are
                                // cached only when they decode to a bitmap, so bad data never
                                // reaches the cache.
                                if (downloaded && statusCode == HttpURLConnection.HTTP_OK) {
                                    final byte[] httpByte = dm.getHttpByte();

                                    try {
                                        bitmap = BitmapFactory.decodeByteArray(httpByte, 0, httpByte.length);
                                        if (bitmap != null) {
                                            SSFileHelper.writeBytesToFile(cachedFile, httpByte);
                                        }
                                    } catch (Throwable e) {
                                        SSLog.e(TAG, "", e);
                                    }
                                }

                                final Bitmap finalBitmap = bitmap;
                                // The notification is posted from the main handler. If no bitmap
                                // was obtained, the plain builder is posted without a picture
                                // style or expanded text.
                                SSPush.gMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalBitmap != null) {
                                            SSLog.i(TAG, "BigPicturePush Bitmap success");

                                            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle(builder);
                                            if (!TextUtils.isEmpty(pushExtInfo.title)) {
                                                notiStyle.setBigContentTitle(pushExtInfo.title);
                                            }
                                            setNotificationText(notiStyle, pushExtInfo);
                                            notiStyle.bigPicture(finalBitmap);

                                            notifyPush(notiStyle.build(), notiId, context, finalLaunchClassName, pushExtInfo);
                                        } else {
                                            SSLog.i(TAG, "BigPicturePush Bitmap failed");
                                            notifyPush(builder.build(), notiId, context, finalLaunchClassName, pushExtInfo);
                                        }
                                    }
                                });
                            }
                        }.execute(SSPush.sPushThreadExecutor);
                    }
                });
                // Returns before the notification exists; posting happens later in the listener
                // above.
                dm.startDownload();
            } else {
                // Decoded synchronously; when that fails, the notification is still posted without
                // a picture.
                Bitmap bm = createBitmapFromUri(context, pushExtInfo.img_url);
                if (bm != null) {
                    NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle(builder);
                    if (!TextUtils.isEmpty(pushExtInfo.title)) {
                        notiStyle.setBigContentTitle(pushExtInfo.title);
                    }
                    setNotificationText(notiStyle, pushExtInfo);
                    notiStyle.bigPicture(bm);

                    notifyPush(notiStyle.build(), notiId, context, launchClassName, pushExtInfo);
                } else {
                    notifyPush(builder.build(), notiId, context, launchClassName, pushExtInfo);
                }
            }
        } else {
            // With no image, the big-text style lets a long message expand in full.
            NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle(builder);
            if (!TextUtils.isEmpty(pushExtInfo.title)) {
                notiStyle.setBigContentTitle(pushExtInfo.title);
            }
            setNotificationText(notiStyle, pushExtInfo);

            notifyPush(notiStyle.build(), notiId, context, launchClassName, pushExtInfo);
        }
    }

    /**
     * Two reads of the "sspush_history_log" key. The list from getSharedValue is this store's own
     * history: a campaign already in it is refused at once and is not recorded again. Otherwise
     * every record from queryByKey is scanned and occurrences of the campaign are counted until
     * the count reaches the limit. Example: with max_show_cnt 2 and one earlier occurrence, the
     * count is 1 and the result is true. The campaign is then appended to the own list even when
     * the limit blocks it.
     */
    private static boolean _checkUnderMaxShowCountCondition(Context context
            , SSPushExtInfo pushExtInfo) {
        // Values of zero or less mean no limit, although handleMessage only calls this with a
        // positive count.
        int maxShowCount = pushExtInfo.max_show_cnt <= 0 ?
                Integer.MAX_VALUE : pushExtInfo.max_show_cnt;
        // Both this id and every stored entry are lowercased, so the comparison ignores case.
        String campaignId = pushExtInfo.campaign_id.toLowerCase(Locale.US).trim();

        final String HISTORY_KEY = "sspush_history_log";

        ArrayList<String> myHistoryList = new ArrayList<>();
        try {
            String historyJson = SSInterProcessDataProvider.INSTANCE
                    .getSharedValue(context, HISTORY_KEY, "[]");

            JSONArray historyArray = new JSONArray(historyJson);
            for (int i = 0; i < historyArray.length(); ++i) {
                String eventId = historyArray.getString(i).toLowerCase(Locale.US);
                if (campaignId.equals(eventId)) {
                    // 이미 동일한 캠페인 ID 로 노티를 받았음.
                    return false;
                }
                myHistoryList.add(eventId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }

        boolean isUnderCondition = true;
        int showCount = 0;

        List<SSInterProcessDataProvider.QueryResultItem> records
                = SSInterProcessDataProvider.INSTANCE.queryByKey(context, HISTORY_KEY);
        for (SSInterProcessDataProvider.QueryResultItem item : records) {
            if (!isUnderCondition) {
                break;
            }

            try {
                JSONArray array = new JSONArray(item.getValue());
                for (int i2 = 0; i2 < array.length(); ++i2) {
                    String eventId = array.getString(i2).toLowerCase(Locale.US);
                    if (campaignId.equals(eventId)) {
                        ++showCount;
                        if (showCount >= maxShowCount) {
                            isUnderCondition = false;
                            break;
                        }
                    }
                }
            } catch (Exception exx) {
                Log.e(TAG, "", exx);
            }
        }

        myHistoryList.add(campaignId);
        // Keeps the 20 most recent campaign ids; the oldest entry sits at index 0.
        while (myHistoryList.size() > 20) {
            myHistoryList.remove(0);
        }

        try {
            String historyJson = new JSONArray(myHistoryList).toString();
            SSInterProcessDataProvider.INSTANCE
                    .setSharedValue(context, HISTORY_KEY, historyJson);
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }

        return isUnderCondition;
    }

    /**
     * Keeps the text after the last dot only when that dot comes after the last slash and at most
     * 4 characters follow it. Example: ".../pic.jpeg" gives "jpeg", while ".../pic.png?x=1" (7
     * characters after the dot) and ".../dir" give "".
     */
    private static String getExtension(String url) {
        String ext = "";
        int iDot = url.lastIndexOf('.');
        int iSlash = url.lastIndexOf('/');
        if (iDot != -1 && iDot > iSlash
                && iDot + 2 + MAX_EXTENSION_LENGTH > url.length()) {
            ext = url.substring(iDot + 1, url.length());
        }

        return ext;
    }

    private static File getCachePathFromUrl(Context context, String mUrl) {
        String extension = getExtension(mUrl);

        String fileName;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Produces 32 lowercase hex characters from the URL bytes in the platform default
            // charset.
            byte[] hash = digest.digest(mUrl.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }

            fileName = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        // Example result: "sspush_" + 32 hex characters + ".jpg", placed in the app cache
        // directory.
        fileName = "sspush_" + (!TextUtils.isEmpty(extension) ? fileName + '.' + extension : fileName);
        return new File(context.getCacheDir(), fileName).getAbsoluteFile();
    }

    /**
     * Lifecycle callback that, for each created activity, treats the intent extras as a push
     * Bundle. When parse succeeds and the message carries a linked popup prefix, it stores that
     * prefix with a 24-hour expiry, just as handleMessage does.
     */
    static class LaunchCheckerFromNoti implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            final Intent intent = activity.getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                boolean alreadyHandled = intent.getBooleanExtra("SSPushHandled", false);
                if (extras != null && !alreadyHandled) {
                    final SSPushExtInfo linkedNoty = new SSPushExtInfo();
                    try {
                        boolean r = linkedNoty.parse(activity, extras);
                        if (r && !TextUtils.isEmpty(linkedNoty.linkedPopupEventIdPrefix)) {
                            Log.d(TAG, "Set LinkedPopupEventIdPrefix = " + linkedNoty.linkedPopupEventIdPrefix);
                            SSAppProperty.setAppProperty(activity
                                    , "sspatcher_linked_popup_event_id_prefix"
                                    , linkedNoty.linkedPopupEventIdPrefix);
                            SSAppProperty.setAppProperty(activity
                                    , "sspatcher_linked_popup_expired_time"
                                    , String.valueOf(System.currentTimeMillis() + (1000 * 60 * 60 * 24)));
                        }
                        // Marks the intent so the "SSPushHandled" check above skips it if the same
                        // Intent object is seen again.
                        intent.putExtra("SSPushHandled", true);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    static void checkLaunchedDataExtra() {
    }

    /**
     * When showing on foreground is off and an activity is in the foreground, this returns early,
     * so no notification is posted, no badge is set and no wake lock is taken.
     */
    protected static void notifyPush(Notification n, int notiId, Context context, String launchClassName, SSPushExtInfo pushExtInfo) {
        if (!SSPush.mShowPushOnForeground && SSActivityLifeCycleObserver.INSTANCE.isActivityRunningOnForeground()) {
            return;
        }
        NotificationManager mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotiManager != null) {
            // Posting with the same notiId replaces an existing notification with that id.
            mNotiManager.notify(notiId, n);

            setBadge(context, pushExtInfo, launchClassName);
            wakeOnDevice(context, pushExtInfo);
        }
    }

    /**
     * Only positive counts are applied, and any failure while setting the badge is ignored.
     */
    protected static void setBadge(Context context, SSPushExtInfo pushExtInfo, String launchClassName) {
        try {
            if (pushExtInfo.badge_cnt > 0)
                SSPush.setBadgeCount(context, pushExtInfo.badge_cnt);
        } catch (Exception e) {
        }
    }

    /**
     * Takes a partial wake lock tagged "<package>:sspush" and releases it 5000 ms later on the
     * main handler. If acquiring fails, heldLock stays null and the delayed task has nothing to
     * release.
     */
    protected static void wakeOnDevice(Context context, SSPushExtInfo pushExtInfo) {
        PowerManager.WakeLock heldLock = null;
        PowerManager powerMngr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerMngr != null) {
            PowerManager.WakeLock lock = powerMngr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (context.getPackageName() + ":sspush"));
            if (lock != null) {
                try {
                    lock.acquire();
                    heldLock = lock;
                } catch (SecurityException ex) {
                    SSLog.e(TAG, "WAKE_LOCK permission missed", ex);
                } catch (Throwable ex) {
                    SSLog.e(TAG, "WAKE_LOCK exception", ex);
                    if (lock != null) {
                        try {
                            lock.release();
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
        }

        final PowerManager.WakeLock finalHeldLock = heldLock;
        SSPush.gMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (finalHeldLock != null) {
                        finalHeldLock.release();
                    }
                } catch (Throwable ignore) {
                }
            }
        }, 5000);
    }

    private static Bitmap createBitmapFromUri(Context context, String uri_or_asset_path) {
        InputStream input = null;
        Bitmap result = null;
        try {
            if (uri_or_asset_path.startsWith(SSPushExtInfo.ASSET_IMG_URI_PREFIX)) {
                String assetPath = uri_or_asset_path
                        .substring(SSPushExtInfo.ASSET_IMG_URI_PREFIX.length());
                input = context.getAssets().open(assetPath);
            } else {
                input = context.getContentResolver().openInputStream(Uri.parse(uri_or_asset_path));
            }
            result = BitmapFactory.decodeStream(input);
        } catch (Throwable e) {
            SSLog.e(TAG, "", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Sets the expanded text for a big-text style and the summary line for a big-picture style;
     * any other style is left unchanged. On N and later, HTML paragraph breaks become single line
     * breaks.
     */
    private static void setNotificationText(NotificationCompat.Style pushStyle, SSPushExtInfo pushExtInfo) {
        if (pushStyle instanceof NotificationCompat.BigTextStyle) {
            NotificationCompat.BigTextStyle notiStyle = (NotificationCompat.BigTextStyle) pushStyle;
            if (pushExtInfo.is_html) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notiStyle.bigText(Html.fromHtml(pushExtInfo.msg, Html.FROM_HTML_MODE_COMPACT
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
                } else {
                    // noinspection deprecation
                    notiStyle.bigText(Html.fromHtml(pushExtInfo.msg));
                }
            } else {
                notiStyle.bigText(pushExtInfo.msg);
            }
        } else if (pushStyle instanceof NotificationCompat.BigPictureStyle) {
            NotificationCompat.BigPictureStyle notiStyle = (NotificationCompat.BigPictureStyle) pushStyle;
            if (pushExtInfo.is_html) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notiStyle.setSummaryText(Html.fromHtml(pushExtInfo.msg, Html.FROM_HTML_MODE_COMPACT
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
                } else {
                    // noinspection deprecation
                    notiStyle.setSummaryText(Html.fromHtml(pushExtInfo.msg));
                }
            } else {
                notiStyle.setSummaryText(pushExtInfo.msg);
            }
        }
    }
}
