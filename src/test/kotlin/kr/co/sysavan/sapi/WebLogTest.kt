package kr.co.sysavan.sapi

import android.os.Looper
import host.NativeRecorder
import host.ServiceApiStandIn
import host.StandInServer
import host.Start
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.SSGameWebLog
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.sspatcher.SSWebLogDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game's web log: rows queued in ssweblog.db, posted as `data=` JSON, requeued on failure. */
@RunWith(RobolectricTestRunner::class)
class WebLogTest {
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Each stored row as status and event. */
    private fun rows(): List<Pair<String, String>> {
        // Each _data column holds JSON whose "event" is the name passed to sendLog.
        val db = SSWebLogDBHelper(RuntimeEnvironment.getApplication()).readableDatabase
        val out = ArrayList<Pair<String, String>>()
        db.rawQuery("SELECT _status, _data FROM weblog", null).use { c ->
            while (c.moveToNext()) out.add(c.getString(0) to org.json.JSONObject(c.getString(1)).getString("event"))
        }
        return out
    }

    @Test
    fun rowsAreRequeuedOnFailureAndDeletedOncePosted() {
        Start.servePatch(14.0, emptyMap())
        Start.launch()
        SSGamePatcher.initPatcher("1", "1")
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))
        val server = StandInServer()
        // A 503 answer makes each post to this URL fail.
        server.handle("/q.php") { StandInServer.send(it, 503, "") }
        SSWebLog.inst().setServerUrl(server.url() + "/q.php")
        // Any upload already under way finishes before the test logs anything.
        waitFor { !SSWebLog.inst().bSending }

        SSGameWebLog.addLogArgs("stage", "3")
        SSGameWebLog.sendLog("clear")
        waitFor { server.requests("/q.php").isNotEmpty() && !SSWebLog.inst().bSending }
        // After the failed post, the "clear" row stays in the table with status "queueing".
        assertTrue(rows().toString(), rows().contains("queueing" to "clear"))

        // From here on, posted logs are expected to show up in api.webLogs.
        val api = ServiceApiStandIn.on(server)
        SSGameWebLog.sendLog("retry")
        waitFor { api.webLogs.isNotEmpty() && !SSWebLog.inst().bSending }
        val posted = api.webLogs[0]
        assertEquals("1", posted.getString("cms_id"))
        assertEquals("android", posted.getString("os"))
        val logs = posted.getJSONArray("log")
        // Keys each posted entry by its event. The requeued "clear", with "stage" "3" from
        // addLogArgs, goes out in the same post as "retry".
        val byEvent = (0 until logs.length()).map { logs.getJSONObject(it) }.associateBy { it.getString("event") }
        assertEquals("3", byEvent.getValue("clear").getString("stage"))
        assertTrue(byEvent.containsKey("retry"))
        // After a successful post, no row is left in the table.
        assertEquals(emptyList<Pair<String, String>>(), rows())

        // an answer with a body is closed, so the next upload goes out on the same connection
        val ports = java.util.Collections.synchronizedList(ArrayList<Int>())
        // Records the client port of each request; the same port on both means the same
        // connection.
        server.handle("/q.php") { ports.add(it.remoteAddress.port); StandInServer.send(it, 200, "ok") }
        SSGameWebLog.sendLog("first")
        waitFor { ports.size == 1 && !SSWebLog.inst().bSending }
        SSGameWebLog.sendLog("second")
        waitFor { ports.size == 2 && !SSWebLog.inst().bSending }
        assertEquals(ports[0], ports[1])
    }
}
