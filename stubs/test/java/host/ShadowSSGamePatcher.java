/*
 * Stand-in for the game's native side of SSGamePatcher: records each callback. Like a game,
 * onCheckToBeUpdatedFile answers with the entries of the list data (a JSON array of
 * {"url","checksum"}) to fetch.
 */
package host;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGamePatcher.class)
public class ShadowSSGamePatcher {
    @Implementation
    protected static String onCheckToBeUpdatedFile(String jsonData) {
        NativeRecorder.record("onCheckToBeUpdatedFile", jsonData);
        try {
            return new JSONArray(jsonData).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Implementation
    protected static void onEventPopupClosed(boolean willBeLaunchOtherApp) {
        NativeRecorder.record("onEventPopupClosed", willBeLaunchOtherApp);
    }

    @Implementation
    protected static void onPatchComplete() {
        NativeRecorder.record("onPatchComplete");
    }

    @Implementation
    protected static void onNotiDownloadStatus(int currCnt, int totalCnt) {
        NativeRecorder.record("onNotiDownloadStatus", currCnt, totalCnt);
    }

    @Implementation
    protected static void onFirstTimeAppInstall() {
        NativeRecorder.record("onFirstTimeAppInstall");
    }
}
