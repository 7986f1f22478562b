/*
 * Receives messages and token refreshes from Firebase Cloud Messaging. onMessageReceived builds an
 * SSPushExtInfo from the notification block or from an "sspush_json" data entry, copies every data
 * entry into a Bundle and passes both to SSPushMsgHandler.handleMessage. onNewToken hands
 * re-registration to the configured push client on the main thread.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import kr.co.sysavan.sspatcher.SSLog;

public class SSPushService_FCM extends FirebaseMessagingService {
    static final String TAG = SSPush.TAG + "_Service_Google";

    @Override
    public void onCreate() {
        super.onCreate();
        // Process-wide push setup has to exist before any callback below uses SSPush state.
        SSPush.ensureProcessInit(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String,String> data = message.getData();

        SSPushExtInfo extInfo = null;

        // Messages that have neither a notification block nor valid sspush_json leave extInfo null
        // and are not handled.
        RemoteMessage.Notification noti = message.getNotification();
        if(noti != null) {
            extInfo = SSPushExtInfo.create(getApplicationContext(), message.getMessageId(), noti.getTitle(), noti.getBody(), null);
        }

        // A parseable sspush_json payload replaces any notification block. If parsing fails,
        // extInfo becomes null and the message is dropped, even when a notification was present.
        String sspushJson = data.get("sspush_json");
        if (!TextUtils.isEmpty(sspushJson)) {
            SSPushExtInfo sspushExtInfo = new SSPushExtInfo();
            Bundle push_data = new Bundle();
            push_data.putString("msg_id", message.getMessageId());
            push_data.putString("sspush_json", sspushJson);

            boolean parseResult = sspushExtInfo.parse(getApplicationContext(), push_data);

            if (parseResult) {
                extInfo = sspushExtInfo;
            } else {
                extInfo = null;
            }
        }

        // Every data key, including sspush_json, goes to the handler as a string extra.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        if (extInfo != null) {
            // A random int is passed for each message, so consecutive messages get independent
            // values.
            SSPushMsgHandler.handleMessage(getApplicationContext(),
                    extInfo,
                    new Random().nextInt(),
                    bundle,
                    SSPUSH_METHOD_NAME);
        }
    }

    private static final String SSPUSH_METHOD_NAME = "fcm";

    @Override
    public void onNewToken(String deviceToken) {
        SSLog.d(TAG, "onNewToken()");

        // The client is created and registered on the main thread. Registration happens only if
        // the stored client class is SSPush_FCM, so another configured push client ignores FCM
        // token events.
        SSPush.gMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ISSPushClient sspushClient = SSPush.createSSPushClient(SSPush.getPushClientClassName(SSPushService_FCM.this));

                if (sspushClient != null && sspushClient.getClass().equals(SSPush_FCM.class)) {
                    sspushClient.registerPushService(SSPushService_FCM.this);
                }
            }
        });
    };
}
