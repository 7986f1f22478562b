/*
 * Stand-in for the game's native side of CameraProxy: records each callback (camera states,
 * capture results, photo album registrations).
 */
package host;

import kr.co.sysavan.anicommon.CameraProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraProxy.class)
public class ShadowCameraProxy {
    @Implementation
    protected static void nativeNotifyOnCameraProxyState(int status) {
        NativeRecorder.record("nativeNotifyOnCameraProxyState", status);
    }

    @Implementation
    protected static void nativeNotifyOnCameraProxyCaptureComplete(String jpgFileName, boolean success, String savedPath) {
        NativeRecorder.record("nativeNotifyOnCameraProxyCaptureComplete", jpgFileName, success, savedPath);
    }

    @Implementation
    protected static void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(String path, int result) {
        NativeRecorder.record("nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete", path, result);
    }
}
