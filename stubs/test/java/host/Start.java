/*
 * The start (README's run command): builds the game's activity under Robolectric, makes the
 * native side's first call, SSGamePatcher.initPatcher(cmsId, appId) with the values it is given
 * (-DcmsId=, -DappId=), prints each recorded native callback, and ends.
 */
package host;

import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.wordpower_android.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Starts AppActivity as the system would, through onCreate to onResume. */
    public static AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void run() {
        launch();
        SSGamePatcher.initPatcher(System.getProperty("cmsId", "1"), System.getProperty("appId", "1"));
        NativeRecorder.await("onPatchComplete", 30_000);
        System.out.println("== native callbacks ==");
        for (NativeRecorder.Call c : NativeRecorder.calls()) System.out.println(c);
    }
}
