/*
 * Stand-in for the game's native side of HostClientProxy: records each message to the client.
 */
package host;

import kr.co.sysavan.anicommon.HostClientProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HostClientProxy.class)
public class ShadowHostClientProxy {
    @Implementation
    protected void nativeSendMessageToClient(String key, String msg) {
        NativeRecorder.record("nativeSendMessageToClient", key, msg);
    }
}
