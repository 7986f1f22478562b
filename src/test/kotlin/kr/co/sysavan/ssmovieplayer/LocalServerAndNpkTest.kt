package kr.co.sysavan.ssmovieplayer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.android_npk2.NPKHelper
import kr.co.sysavan.android_npk2.SSNPKHelper
import kr.co.sysavan.ssmovieplayer.webserver.SSMoviePlayerLocalWebServer
import kr.co.sysavan.ssmovieplayer.webserver.SSMoviePlayerNanoHTTPD
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalServerAndNpkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val npk = writeNpk(File(app.filesDir, "a.npk"))
    private val server = SSMoviePlayerNanoHTTPD(app, 0, null)

    @After
    fun stop() = server.stop()

    /**
     * Only sets up the request; the connection opens when the response code or the body is first
     * read.
     */
    private fun get(path: String, range: String? = null, method: String = "GET") =
        (URL("http://127.0.0.1:${server.serverPort()}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            if (range != null) setRequestProperty("Range", range)
        }

    private fun HttpURLConnection.body() = inputStream.use { it.readBytes() }

    @Test
    fun npkEntitiesReadSizeOffsetAndClose() {
        val song = NPKHelper.getEntity(npk.path, "song.mp4")!!
        assertEquals(SONG.size, song.size)
        // a second lookup shares the open package, so the close below reaches both
        val again = NPKHelper.getEntity(npk.path, "song.mp4")!!
        val buf = ByteArray(4)
        // The second argument is the position inside the entity, so this reads entity bytes 100 to
        // 103.
        assertEquals(4, song.read(buf, 100, 4))
        assertArrayEquals(SONG.copyOfRange(100, 104), buf)
        // a stored entity lies as it is in the package
        val at = song.getOffsetInPackage(10)
        // getOffsetInPackage(10) maps entity byte 10 to its absolute position in the file, where
        // the next 10 bytes match the song.
        assertArrayEquals(SONG.copyOfRange(10, 20), npk.readBytes().copyOfRange(at, at + 10))

        val shot = SSNPKHelper.getEntity(npk.path, "s.jpg")!!
        // For the deflated entry, readySize is its uncompressed length.
        assertEquals(SHOT.size, shot.readySize)
        assertNull(SSNPKHelper.getEntity(npk.path, "none.jpg"))
        assertNull(NPKHelper.getEntity(File(app.filesDir, "none.npk").path, "s.jpg"))

        // The open-package map is keyed by absolute path.
        NPKHelper.path2NPKPackage[npk.absolutePath]!!.close()
        // After the close, size reports -1 and read returns -1 for every entity of that package.
        assertEquals(-1, shot.size)
        assertEquals(-1, song.read(buf, 0, 4))
        assertEquals(-1, again.size)
    }

    @Test
    fun rangesAnswer206And416() {
        val file = File(app.filesDir, "m.mp4").apply { writeBytes(SONG) }
        val path = SSMoviePlayerLocalWebServer.convertToFilePath(file.path)

        val whole = get(path)
        assertEquals(200, whole.responseCode)
        assertEquals("bytes", whole.getHeaderField("Accept-Ranges"))
        assertEquals("video/mp4", whole.contentType)
        assertArrayEquals(SONG, whole.body())

        val part = get(path, "bytes=10-19")
        assertEquals(206, part.responseCode)
        // Range ends are inclusive, so 10-19 is 10 bytes out of 3000.
        assertEquals("bytes 10-19/3000", part.getHeaderField("Content-Range"))
        assertArrayEquals(SONG.copyOfRange(10, 20), part.body())

        // An open-ended range runs to the last byte: 2990 to 2999.
        val rest = get(path, "bytes=2990-")
        assertEquals(206, rest.responseCode)
        assertArrayEquals(SONG.copyOfRange(2990, 3000), rest.body())

        val past = get(path, "bytes=3000-")
        assertEquals(416, past.responseCode)
        assertEquals("bytes */3000", past.getHeaderField("Content-Range"))

        // HEAD reports the full length without the test reading a body.
        val head = get(path, method = "HEAD")
        assertEquals(200, head.responseCode)
        assertEquals(listOf("3000"), head.headerFields["Content-Length"])

        assertEquals(404, get("/file/none.mp4").responseCode)
    }

    @Test
    fun npkRoutesWithAndWithoutKey() {
        val plain = get(SSMoviePlayerLocalWebServer.convertToNPKPath(npk.path, "s.jpg"))
        assertArrayEquals(SHOT, plain.body())

        // A path built with the four numbers still serves plain song bytes for a range starting at
        // 2000.
        val keyed = SSMoviePlayerLocalWebServer.convertToNPKPath(npk.path, "song.mp4", 19, 80, 8, 30)
        val part = get(keyed, "bytes=2000-")
        assertEquals(206, part.responseCode)
        assertArrayEquals(SONG.copyOfRange(2000, 3000), part.body())

        assertEquals(404, get(SSMoviePlayerLocalWebServer.convertToNPKPath(npk.path, "none.mp4")).responseCode)
    }
}
