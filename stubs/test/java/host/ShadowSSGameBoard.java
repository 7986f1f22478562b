/*
 * Stand-in for the game's native side of SSGameBoard: records each close of the board page.
 */
package host;

import kr.co.sysavan.SSGameBoard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameBoard.class)
public class ShadowSSGameBoard {
    @Implementation
    protected static void onSSGameBoardViewClose() {
        NativeRecorder.record("onSSGameBoardViewClose");
    }
}
