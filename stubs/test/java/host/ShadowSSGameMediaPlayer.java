/*
 * Stand-in for the game's native side of SSGameMediaPlayer: records each play state.
 */
package host;

import kr.co.sysavan.SSGameMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameMediaPlayer.class)
public class ShadowSSGameMediaPlayer {
    @Implementation
    protected void onSSGameMediaPlayerPlayState(int state) {
        NativeRecorder.record("onSSGameMediaPlayerPlayState", state);
    }
}
