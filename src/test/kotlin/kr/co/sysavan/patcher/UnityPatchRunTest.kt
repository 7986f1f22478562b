/*
 * Runs a full Unity-style patch against a local patch server and checks the callbacks that go out
 * through the Unity handler. The handler plays the game's part: it records every callFunc. When
 * asked which files to update, it calls resumeCheckToBeUpdatedFile with only the first offered
 * entry, so the run goes on with one file of two. The order of setup matters: application and
 * activity, then the handler and the listener name, then initHandler, and only then initPatcher,
 * which starts the run.
 */
package kr.co.sysavan.patcher

import android.app.Activity
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityPatchRunTest {
    @Test
    fun unityRunResumesWithTheFilteredListAndReachesTheListener() {
        // The patch server offers version 14.0 with two files; their full URLs are server.url()
        // plus the listed path.
        val server = Start.servePatch(14.0, linkedMapOf("/u/a.txt" to "a", "/u/b.txt" to "b"))
        // a Unity game's activity: no GL queue is handed over
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val unity = SSUnityGamePatcher.sharedInstance()
        // a file query before the application is set leaves the files usable once it is set
        runCatching { unity.isPatchFileExist(server.url() + "/u/a.txt") }
        SSGamePatcher.setApplication(act.application)
        SSGamePatcher.setActivity(act)
        // the Unity side: records each call and, like a game, keeps only the first listed file
        unity.setUnityCBHandler(object : SSUnityGamePatcher.SSUnityCBHandler {
            override fun callFunc(listener: String, funcName: String, params: String) {
                NativeRecorder.record(funcName, listener, params)
                if (funcName == "onSSPatcherCheckToBeUpdatedFileUnity") {
                    // JSONArray(params).get(0) is the first offered entry. Wrapping it in a new
                    // array gives a one-element list, so b.txt is never downloaded.
                    unity.resumeCheckToBeUpdatedFile(JSONArray().put(JSONArray(params).get(0)).toString())
                }
            }
        })
        unity.setUnityListener("Patcher")
        unity.initHandler()
        unity.initPatcher("{\"cmsId\":\"1\",\"appId\":\"1\"}")

        // The run counts as finished once onSSPatcherPatchComplete is recorded, with up to 30
        // seconds allowed.
        assertNotNull(NativeRecorder.await("onSSPatcherPatchComplete", 30_000))
        assertEquals(listOf("onSSPatcherFirstTimeAppInstall", "onSSPatcherCheckToBeUpdatedFileUnity"),
            NativeRecorder.calls().map { it.name }.take(2))
        // The list offered to the handler still held both files, length 2, even though only one
        // was kept.
        assertEquals(2, JSONArray(NativeRecorder.calls("onSSPatcherCheckToBeUpdatedFileUnity")[0].args[1] as String).length())
        // The single kept file gives exactly three status reports; the last one is "100" rather
        // than "100.0".
        assertEquals(listOf("0.0", "100.0", "100"), NativeRecorder.calls("onSSPatcherDownloadStatus").map { it.args[1] })
        assertTrue(NativeRecorder.calls().all { it.args[0] == "Patcher" })
        // On the Unity path the plain onPatchComplete callback must not fire; only the Unity-named
        // completion does.
        assertTrue(NativeRecorder.calls("onPatchComplete").isEmpty())
        // Only a.txt, the file the handler kept, exists locally after the run.
        assertTrue(unity.isPatchFileExist(server.url() + "/u/a.txt"))
        assertFalse(unity.isPatchFileExist(server.url() + "/u/b.txt"))
    }
}
