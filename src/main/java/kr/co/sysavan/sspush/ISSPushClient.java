package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * A push service client (SSPush_FCM); SSPush creates it by class name on the main thread.
 */
public interface ISSPushClient {
    void initialize_sspush(Context context, SSPushConfig config);

    void registerPushService(Context context);

    void unregisterPushService(Context context);

    void registerToSSPushServer(Context context);
}
