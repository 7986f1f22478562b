/*
 * Tests SSGameContentProxy downloads against a local StandInServer that holds 64 KiB of seeded
 * random bytes. Each download report is recorded as (url, current, total, state). The tests poll
 * for a state: 1 for progress, 2 for done, 3 for already present, 4 for cancelled, 5 for error and
 * 6 for a failed checksum. They cover progress and completion, resuming a partial file, checksum
 * handling, errors, cancelling, dropping stale progress and the free-space check. Each test
 * launches afresh with an empty recorder and stops the server at the end.
 */
package kr.co.sysavan.media

import android.net.ConnectivityManager
import host.NativeRecorder
import host.Start
import host.StandInServer
import kr.co.sysavan.SSGameContentProxy
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssgamelib.SSDownloadTask
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ContentDownloadTest {
    private val server = StandInServer()
    /**
     * Random(7) yields the same bytes every run, so a failure repeats.
     */
    private val data = Random(7).nextBytes(64 * 1024)

    @Before
    fun start() {
        NativeRecorder.clear()
        Start.launch()
    }

    @After
    fun stop() = server.stop()

    /**
     * Zero-padded to 32 hex digits, since BigInteger drops leading zeros.
     */
    private fun md5(b: ByteArray) = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(b)))

    private fun states(url: String) = NativeRecorder.calls("onSSGameContentProxyDownloadState").filter { it.args[0] == url }

    /** Idles the main looper until `url` reports `state`; returns that call's (current, total). */
    private fun await(url: String, state: Int): Pair<Long, Long> {
        // await on "-" is only a 20 ms pause. The latest call with the state wins, and after 15
        // seconds the test fails listing every call for the url.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            NativeRecorder.await("-", 20)
            val c = states(url).lastOrNull { it.args[3] == state }
            if (c != null) return Pair(c.args[1] as Long, c.args[2] as Long)
        }
        throw AssertionError("no state $state for $url: ${states(url)}")
    }

    @Test
    fun downloadReportsProgressFinishesAndIsThenAlreadyThere() {
        server.put("/content/pack/a.bin", data)
        val url = server.url() + "/content/pack/a.bin"
        SSGameContentProxy.setHandlerCallbackFrequency(10)

        assertTrue(SSGameContentProxy.download(url, md5(data), true))
        assertEquals(Pair(data.size.toLong(), data.size.toLong()), await(url, 2))
        val calls = states(url)
        // The first report is progress at 0 of the full size, so the total is known before any
        // bytes arrive.
        assertEquals(listOf<Any>(url, 0L, data.size.toLong(), 1), calls.first().args)
        // The first report plus at most eleven more progress reports, with the callback frequency
        // set to 10.
        assertTrue(calls.count { it.args[3] == 1 } <= 1 + 11)
        assertTrue(calls.all { it.thread == "GLThread" })

        val path = SSGameContentProxy.getFilePathFromUrl(url)
        // Example: the URL path /content/pack/a.bin becomes the local file content_pack_a.bin
        // under the root path.
        assertEquals(SSGameContentProxy.makeRootPath() + "/content_pack_a.bin", path)
        assertArrayEquals(data, File(path).readBytes())
        assertEquals(data.size, SSGameContentProxy.getContentSize(url))
        assertEquals(data.size, SSGameContentProxy.getDonwloadedSize(url))

        SSGameContentProxy.download(url, md5(data), true)
        // A second download of the complete, matching file reports state 3 with (1, 1) and sends
        // no request, so the server has still seen only one.
        assertEquals(Pair(1L, 1L), await(url, 3))
        assertEquals(1, server.requests("/content/").size)

        assertTrue(SSGameContentProxy.deleteFile(url))
        assertEquals(0, SSGameContentProxy.getDonwloadedSize(url))
        // Deleting a second time returns false because the file is gone.
        assertFalse(SSGameContentProxy.deleteFile(url))
    }

    @Test
    fun partialFileResumesWithRangeAndA200AnswerReplacesTheOldBytes() {
        server.put("/content/r.bin", data)
        val url = server.url() + "/content/r.bin"
        // The 1000 bytes written beforehand make the download resume, so its first report starts
        // at 1000.
        File(SSGameContentProxy.getFilePathFromUrl(url)).writeBytes(data.copyOf(1000))
        SSGameContentProxy.download(url, "", false)
        await(url, 2)
        assertEquals(listOf<Any>(url, 1000L, data.size.toLong(), 1), states(url).first().args)
        assertArrayEquals(data, File(SSGameContentProxy.getFilePathFromUrl(url)).readBytes())

        // This handler ignores Range and answers 200 with all the bytes. The file ends equal to
        // data, not the 1000 old bytes followed by data.
        server.handle("/whole/") { ex -> StandInServer.send(ex, 200, data) }
        val whole = server.url() + "/whole/w.bin"
        File(SSGameContentProxy.getFilePathFromUrl(whole)).writeBytes(data.copyOf(1000))
        SSGameContentProxy.download(whole, "", false)
        await(whole, 2)
        assertArrayEquals(data, File(SSGameContentProxy.getFilePathFromUrl(whole)).readBytes())
    }

    @Test
    fun checksumIsCheckedOnlyWithTheFlagAndAnInvalidCompleteFileIsFetchedAnew() {
        server.put("/content/m.bin", data)
        val url = server.url() + "/content/m.bin"
        // A wrong checksum still completes because the check flag is false.
        SSGameContentProxy.download(url, md5(data.copyOf(10)), false)
        await(url, 2)
        assertTrue(File(SSGameContentProxy.getFilePathFromUrl(url)).exists())

        // the content changed on the server: the complete local file fails the new checksum
        val changed = data.copyOf().also { it[0] = (it[0] + 1).toByte() }
        server.put("/content/m.bin", changed)
        NativeRecorder.clear()
        // With checking on, the complete local file fails md5(changed) and is fetched again.
        SSGameContentProxy.download(url, md5(changed), true)
        await(url, 2)
        assertArrayEquals(changed, File(SSGameContentProxy.getFilePathFromUrl(url)).readBytes())

        server.put("/content/bad.bin", data)
        val bad = server.url() + "/content/bad.bin"
        // The served bytes never match the checksum, so state 6 reports the full size read and the
        // file is removed.
        SSGameContentProxy.download(bad, md5(changed), true)
        assertEquals(Pair(data.size.toLong(), data.size.toLong()), await(bad, 6))
        assertFalse(File(SSGameContentProxy.getFilePathFromUrl(bad)).exists())
    }

    @Test
    fun offlineAndFailedRequestsReportError() {
        server.handle("/fail/") { ex -> StandInServer.send(ex, 500, "down") }
        server.handle("/chunked/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(data) }
        }
        for (path in listOf("/fail/a.bin", "/missing.bin", "/chunked/c.bin")) {
            SSGameContentProxy.download(server.url() + path, "", false)
            await(server.url() + path, 5)
        }

        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network the download fails at once with (1, 1) and sends no request.
        shadowOf(cm).setActiveNetworkInfo(null)
        server.put("/content/o.bin", data)
        val url = server.url() + "/content/o.bin"
        SSGameContentProxy.download(url, "", false)
        assertEquals(Pair(1L, 1L), await(url, 5))
        assertTrue(server.requests("/content/").isEmpty())
    }

    @Test
    fun cancelDownloadAndCancelAllReportCanceled() {
        val release = mapOf("/slow/1.bin" to CountDownLatch(1), "/slow/2.bin" to CountDownLatch(1))
        server.handle("/slow/") { ex ->
            ex.sendResponseHeaders(200, data.size.toLong())
            try {
                ex.responseBody.write(data, 0, 10_000)
                ex.responseBody.flush()
                release[ex.requestURI.path]!!.await(15, TimeUnit.SECONDS)
                ex.responseBody.write(data, 10_000, data.size - 10_000)
                ex.responseBody.close()
            } catch (e: IOException) {
            }
        }
        val one = server.url() + "/slow/1.bin"
        val two = server.url() + "/slow/2.bin"
        SSGameContentProxy.download(one, "", false)
        SSGameContentProxy.download(two, "", false)
        for (url in listOf(one, two)) {
            val end = System.currentTimeMillis() + 15_000
            // Waits until each url has reported progress above 0, so both downloads are
            // mid-transfer before the cancels.
            while (states(url).none { it.args[3] == 1 && it.args[1] as Long > 0 } && System.currentTimeMillis() < end) NativeRecorder.await("-", 20)
        }
        // cancelDownload, and later cancelAllDownloads, return false here, yet both downloads
        // still end in state 4.
        assertFalse(SSGameContentProxy.cancelDownload(one))
        release.getValue("/slow/1.bin").countDown()
        await(one, 4)
        assertFalse(SSGameContentProxy.cancelAllDownloads())
        release.getValue("/slow/2.bin").countDown()
        await(two, 4)
        // Neither cancelled download ever reports error or done.
        assertTrue((states(one) + states(two)).none { it.args[3] == 5 || it.args[3] == 2 })
    }

    @Test
    fun staleProgressIsDropped() {
        val held = ArrayList<Runnable>()
        var direct = false
        SSGameContentProxy.setQueueMessage(object : CommonGLQueueMessage {
            override fun run(r: Runnable) {
                // Until direct is set, each posted callback is held instead of run, so reports
                // pile up while the task finishes.
                synchronized(held) { if (direct) r.run() else held.add(r) }
            }
        })
        server.put("/content/s.bin", data)
        val url = server.url() + "/content/s.bin"
        SSGameContentProxy.download(url, "", false)
        val task = SSGameContentProxy.mapDownloadTasks[SSGameContentProxy.makeKeyFromUrl(url)]!!
        val end = System.currentTimeMillis() + 15_000
        while (task.downloadStatus != SSDownloadTask.DownloadStatus.Done && System.currentTimeMillis() < end) Thread.sleep(10)
        synchronized(held) {
            assertTrue(held.size > 3)
            // The held callbacks run late, in posting order, and any later callback runs at once.
            held.forEach { it.run() }
            direct = true
        }
        await(url, 2)
        val total = data.size.toLong()
        // Only three reports come out: the first at 0, one at the total, and done. The held
        // progress in between is not passed on.
        assertEquals(listOf(listOf<Any>(url, 0L, total, 1), listOf<Any>(url, total, total, 1), listOf<Any>(url, total, total, 2)), states(url).map { it.args })
    }

    @Test
    fun checkFreeSpaceWantsStrictlyMore() {
        // Free space can change between calls, so each of up to 20 rounds is judged only when
        // getFreeSpace is unchanged after both checks. Asking for exactly the free space gives
        // false; asking for one byte less gives true.
        var seen = false
        repeat(20) {
            val free = SSGameContentProxy.getFreeSpace()
            val exact = SSGameContentProxy.checkFreeSpace(free)
            val less = SSGameContentProxy.checkFreeSpace(free - 1)
            if (!seen && SSGameContentProxy.getFreeSpace() == free) {
                assertFalse(exact)
                assertTrue(less)
                seen = true
            }
        }
        assertTrue(seen)
    }
}
