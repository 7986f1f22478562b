/*
 * Walks a first patch run through its failure paths. With no network the run completes only when
 * the game may start without version info; otherwise the connection-failure dialog shows. Each
 * press of that dialog's positive button retries the run. A missing version config, a 204 answer
 * to the version request and a missing list each bring the same dialog back and report no
 * completion. Once the list is served again, the retry completes and the listed file is stored.
 */
package kr.co.sysavan.patcher

import android.content.DialogInterface
import android.net.ConnectivityManager
import host.NativeRecorder
import host.Start
import host.StandInServer
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.sspatcher.R
import kr.co.sysavan.sspatcher.SSPatcher
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PatchRetryTest {
    @Test
    fun offlineFirstRunShowsTheRetryDialogAndRetryCompletes() {
        val server = Start.servePatch(14.0, mapOf("/r/a.txt" to "a"))
        val act = Start.launch()
        // Every failure below is expected to show this same message.
        val failed = act.getString(R.string.sspatcher_fatal_failed_to_connect_to_server)
        val cm = shadowOf(act.getSystemService(ConnectivityManager::class.java))
        // The current network is saved so it can be restored after going offline.
        val network = act.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)

        // a game that may start without version info completes offline, with no dialog
        SSGamePatcher.setStartWithoutVersionInfo(true)
        SSGamePatcher.initPatcher("1", "1")
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        // A 500 ms wait with no dialog shows the offline start raised none.
        assertNull(awaitDialog(null, 500))
        SSGamePatcher.setStartWithoutVersionInfo(false)
        // Clearing the recorder keeps the first run's completion from satisfying the checks below.
        NativeRecorder.clear()

        SSGamePatcher.initPatcher("1", "1")
        val offline = awaitDialog(null)!!
        assertEquals(failed, message(offline))

        // back online, but the server has no version config: no empty config, the dialog again
        cm.setActiveNetworkInfo(network)
        server.remove("/version")
        // The positive button retries the run; awaiting with offline as previous waits for the
        // dialog the retry raises.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val missing = awaitDialog(offline)!!
        assertEquals(failed, message(missing))

        // a version answer other than 200 (204, no content) ends the run the same way
        server.handle("/nocontent") { StandInServer.send(it, 204, "") }
        // Points the patcher at an endpoint answering 204 with an empty body; it is pointed back
        // at /version once this check is done.
        SSPatcher.inst().versionUrl = server.url() + "/nocontent"
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val down = awaitDialog(missing)!!
        assertEquals(failed, message(down))
        assertTrue(NativeRecorder.calls("onPatchComplete").isEmpty())
        SSPatcher.inst().versionUrl = server.url() + "/version"

        // the version config is back but its list can't be downloaded: no empty list, the dialog again
        Start.serveVersion(server, 14.0, 0, JSONArray())
        // The list is fetched over HTTP before removal, so the same body can be put back verbatim.
        val list = URL(server.url() + "/list.json").readText()
        server.remove("/list.json")
        down.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val noList = awaitDialog(down)!!
        assertEquals(failed, message(noList))
        assertTrue(NativeRecorder.calls("onPatchComplete").isEmpty())

        server.put("/list.json", list)
        noList.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        // The retried run both completes and stores the listed file.
        assertTrue(SSGamePatcher.isPatchFileExist(server.url() + "/r/a.txt"))
    }
}
