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
        SSPush.ensureProcessInit(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String,String> mapTemp = message.getData();

        SSPushExtInfo seiTemp = null;

        RemoteMessage.Notification noti = message.getNotification();
        if(noti != null) {
            seiTemp = SSPushExtInfo.create(getApplicationContext(), message.getMessageId(), noti.getTitle(), noti.getBody(), null);
        }

        // A parseable sspush_json payload replaces any notification block. If parsing fails,
        // seiTemp becomes null and the message is dropped, even when a notification was present.
        String sSpushJson = mapTemp.get("sspush_json");
        if (!TextUtils.isEmpty(sSpushJson)) {
            SSPushExtInfo sspushExtInfo = new SSPushExtInfo();
            Bundle push_data = new Bundle();
            push_data.putString("msg_id", message.getMessageId());
            push_data.putString("sspush_json", sSpushJson);

            boolean parseResult = sspushExtInfo.parse(getApplicationContext(), push_data);

            if (parseResult) {
                seiTemp = sspushExtInfo;
            } else {
                seiTemp = null;
            }
        }

        // Every data entry, including sspush_json, is copied into the extras bundle.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : mapTemp.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        // Messages with neither a notification nor valid sspush_json are ignored.
        if (seiTemp != null) {
            SSPushMsgHandler.handleMessage(getApplicationContext(),
                    seiTemp,
                    new Random().nextInt(),
                    bundle,
                    SSPUSH_METHOD_NAME);
        }
    }

    private static final String SSPUSH_METHOD_NAME = "fcm";

    @Override
    public void onNewToken(String deviceToken) {
        SSLog.d(TAG, "onNewToken()");

        // Re-registration runs on the main handler. It happens only when the configured client
        // class is SSPush_FCM, so other client types ignore FCM token refreshes.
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
