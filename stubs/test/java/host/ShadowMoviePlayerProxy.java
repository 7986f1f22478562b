/*
 * Stand-in for the game's native side of MoviePlayerProxy: records each callback (prepare,
 * playing info, screenshot bytes, completion, error).
 */
package host;

import kr.co.sysavan.anicommon.MoviePlayerProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MoviePlayerProxy.class)
public class ShadowMoviePlayerProxy {
    @Implementation
    protected void nativeNotifyOnPrepareComplete(boolean fromFirst, int currentPos, int totalDuration) {
        NativeRecorder.record("nativeNotifyOnPrepareComplete", fromFirst, currentPos, totalDuration);
    }

    @Implementation
    protected void nativeNotifyOnPlayingInfo(boolean isPlaying, int currentPos, int totalDuration) {
        NativeRecorder.record("nativeNotifyOnPlayingInfo", isPlaying, currentPos, totalDuration);
    }

    @Implementation
    protected void nativeNotifyOnScreenShotReceived(byte[] data) {
        NativeRecorder.record("nativeNotifyOnScreenShotReceived", (Object) data);
    }

    @Implementation
    protected void nativeNotifyOnMoviePlayerError() {
        NativeRecorder.record("nativeNotifyOnMoviePlayerError");
    }

    @Implementation
    protected void nativeNotifyOnMoviePlayerComplete() {
        NativeRecorder.record("nativeNotifyOnMoviePlayerComplete");
    }
}
