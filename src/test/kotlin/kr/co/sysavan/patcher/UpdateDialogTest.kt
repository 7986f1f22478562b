/*
 * Checks how the served version, against an app at version 14, picks between no dialog, an
 * optional update dialog and a forced one. Each step changes the server's version answer with
 * Start.serveVersion and calls initPatcher again. awaitDialog is given the dialog seen before, and
 * message reads the dialog's text. In the optional case, pressing Cancel must lead to a weblog
 * post that holds "button":"cancel".
 */
package kr.co.sysavan.patcher

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.sspatcher.SSWebLog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @Test
    fun theServerVersionDecidesBetweenNoUpdateOptionalAndForcedUpdate() {
        // A served 15.0 is newer than the app's 14, which brings up the first dialog.
        val server = Start.servePatch(15.0, mapOf("/v/a.txt" to "a")) // the app is 14
        Start.launch()

        // first run of an outdated app: the forced update dialog, not the connection-failed one
        SSGamePatcher.initPatcher("1", "1")
        val first = awaitDialog(null)!!
        assertEquals("A new version is out.", message(first))
        // A hidden negative button marks the forced dialog: only Update is offered.
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        // Version 14.0 matches the app, with flag 0 and an empty array, so the run completes with
        // no dialog and a.txt is downloaded.
        Start.serveVersion(server, 14.0, 0, JSONArray())
        SSGamePatcher.initPatcher("1", "1")
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        assertTrue(SSGamePatcher.isPatchFileExist(server.url() + "/v/a.txt"))

        // optional: Update/Cancel, and the run completes
        NativeRecorder.clear()
        // 15.0 with flag 0 gives the optional dialog, and the run still completes.
        Start.serveVersion(server, 15.0, 0, JSONArray())
        SSGamePatcher.initPatcher("1", "1")
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        val optional = awaitDialog(first)!!
        // The click is followed by idling the main looper, so the handlers it posted run before
        // the log is checked.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Polls up to 200 times, 100 ms apart (about 20 seconds), pushing queued logs with
        // sendLogToServer each round until some weblog body holds "patcher_update". After that the
        // remaining rounds do nothing.
        repeat(200) {
            if (server.requests("/weblog").none { "patcher_update" in URLDecoder.decode(it.body, "UTF-8") }) {
                SSWebLog.inst().sendLogToServer()
                Thread.sleep(100)
            }
        }
        // Posted bodies are URL-encoded, so each is decoded before the JSON fragment is searched.
        val logged = server.requests("/weblog").joinToString { URLDecoder.decode(it.body, "UTF-8") }
        assertTrue(logged, logged.contains("\"button\":\"cancel\""))

        // forced: only Update, no completion
        NativeRecorder.clear()
        // Flag 1 with the same 15.0 turns the update into a forced one.
        Start.serveVersion(server, 15.0, 1, JSONArray())
        SSGamePatcher.initPatcher("1", "1")
        val forced = awaitDialog(optional)!!
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // No completion within one second shows the forced dialog holds the run.
        assertNull(NativeRecorder.await("onPatchComplete", 1_000))
    }
}
