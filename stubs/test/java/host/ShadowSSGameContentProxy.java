/*
 * Stand-in for the game's native side of SSGameContentProxy: records each download state.
 */
package host;

import kr.co.sysavan.SSGameContentProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameContentProxy.class)
public class ShadowSSGameContentProxy {
    @Implementation
    protected void onSSGameContentProxyDownloadState(String url, long currFileSize, long totalFileSize, int downloadState) {
        NativeRecorder.record("onSSGameContentProxyDownloadState", url, currFileSize, totalFileSize, downloadState);
    }
}
