/*
 * Stand-in for the game's native side of SSGameIServiceAPI: records each service-API callback
 * and its values.
 */
package host;

import kr.co.sysavan.SSGameIServiceAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameIServiceAPI.class)
public class ShadowSSGameIServiceAPI {
    @Implementation
    protected static void onPlayerRegisterToFacebook(boolean isSucc, boolean isNew) {
        NativeRecorder.record("onPlayerRegisterToFacebook", isSucc, isNew);
    }

    @Implementation
    protected static void onPlayerRegisterToKakao(boolean isSucc, boolean isNew) {
        NativeRecorder.record("onPlayerRegisterToKakao", isSucc, isNew);
    }

    @Implementation
    protected static void onPlayerRegisterToRealm(boolean isSucc, boolean isNew) {
        NativeRecorder.record("onPlayerRegisterToRealm", isSucc, isNew);
    }

    @Implementation
    protected static void onPlayerGetMetaByKey(boolean isSucc, String res) {
        NativeRecorder.record("onPlayerGetMetaByKey", isSucc, res);
    }

    @Implementation
    protected static void onPlayerSetMetaByKey(boolean isSucc) {
        NativeRecorder.record("onPlayerSetMetaByKey", isSucc);
    }

    @Implementation
    protected static void onPlayerSetMetaExtensionByKey(boolean isSucc, String res, String tag) {
        NativeRecorder.record("onPlayerSetMetaExtensionByKey", isSucc, res, tag);
    }

    @Implementation
    protected static void onPlayerClearMetaByKey(boolean isSucc, String tag) {
        NativeRecorder.record("onPlayerClearMetaByKey", isSucc, tag);
    }

    @Implementation
    protected static void onPlayerGetMetaByFacebookId(boolean isSucc, String res, String tag) {
        NativeRecorder.record("onPlayerGetMetaByFacebookId", isSucc, res, tag);
    }

    @Implementation
    protected static void onPlayerGetMetaByKakaoId(boolean isSucc, String res, String tag) {
        NativeRecorder.record("onPlayerGetMetaByKakaoId", isSucc, res, tag);
    }

    @Implementation
    protected static void onCounter(boolean isSucc, String key, int count) {
        NativeRecorder.record("onCounter", isSucc, key, count);
    }

    @Implementation
    protected static void onSendPaymentToKakao(boolean isSucc) {
        NativeRecorder.record("onSendPaymentToKakao", isSucc);
    }

    @Implementation
    protected static void onEventList(boolean isSucc, String res) {
        NativeRecorder.record("onEventList", isSucc, res);
    }

    @Implementation
    protected static void onEventApply(boolean isSucc, int eventId, int count) {
        NativeRecorder.record("onEventApply", isSucc, eventId, count);
    }
}
