/*
 * Stand-in for the game's native side of SSGameMsgBox: records each box's answer.
 */
package host;

import kr.co.sysavan.SSGameMsgBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameMsgBox.class)
public class ShadowSSGameMsgBox {
    @Implementation
    protected static void onSSGameMsgBoxResult(int seqId, int idx) {
        NativeRecorder.record("onSSGameMsgBoxResult", seqId, idx);
    }

    @Implementation
    protected static void onSSGameMsgInputBoxResult(int seqId, int idx, String input) {
        NativeRecorder.record("onSSGameMsgInputBoxResult", seqId, idx, input);
    }
}
