/*
 * Serves media bytes to the player over loopback HTTP. serve turns the request path into a Body (a
 * known length plus a stream) through open, and answers 404 when nothing resolves. It then applies
 * a single bytes=start-end Range header by skipping the stream to start and sending end-start+1
 * bytes. EntityInputStream adapts an NPK entity to InputStream, so the range code skips and reads
 * it like a file or asset stream.
 */
package kr.co.sysavan.ssmovieplayer.webserver

import android.content.Context
import android.util.Base64
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import kr.co.sysavan.android_npk2.NPKHelper
import kr.co.sysavan.android_npk2.SSNPKHelper

/**
 * The loopback server the movie player reads from: it serves the paths that
 * SSMoviePlayerLocalWebServer's convertTo* build (/asset, /file, /file/...@npk[@key]/entity,
 * /resint) to GET and HEAD, with byte ranges. The constructor returns once the port is bound, and
 * throws when it can't be.
 */
class SSMoviePlayerNanoHTTPD @Throws(IOException::class) constructor(
    context: Context, port: Int, listener: OnHTTPDStartListener?
) : NanoHTTPD("127.0.0.1", port) {

    interface OnHTTPDStartListener {
        fun onStart(httpd: SSMoviePlayerNanoHTTPD)
    }

    private class Body(val length: Long, val stream: InputStream)

    /** Reads an NPK entity from its start; skip only moves the position. */
    private class EntityInputStream(private val entity: NPKHelper.NPKEntity, private val size: Int) : InputStream() {
        private var pos = 0

        /**
         * Reads one byte through the bulk read and masks it to 0..255, so -1 can only mean the
         * end.
         */
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) == 1) b[0].toInt() and 0xff else -1
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A read never goes past size; a non-positive count from the entity also ends the
            // stream.
            if (pos >= size) return -1
            val buf = ByteArray(minOf(len, size - pos))
            val n = entity.read(buf, pos, buf.size)
            if (n <= 0) return -1
            System.arraycopy(buf, 0, b, off, n)
            pos += n
            return n
        }

        override fun skip(n: Long): Long {
            val s = minOf(n, (size - pos).toLong())
            pos += s.toInt()
            return s
        }
    }

    private val context = context.applicationContext

    init {
        // The server thread is a daemon. The listener is called after the socket is bound, so
        // listeningPort is already valid inside onStart.
        start(SOCKET_READ_TIMEOUT, true)
        listener?.onStart(this)
    }

    fun serverPort(): Int {
        // The bound port; when port 0 was passed, the system picks a free port and this reports
        // it.
        return listeningPort
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val body = try {
            open(uri)
        } catch (e: Exception) {
            // An exception while opening is answered exactly like an unknown path, with 404.
            null
        } ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")

        val total = body.length
        var start = 0L
        var end = total - 1
        var status = Response.Status.OK
        // Example with total 1000: bytes=100- gives 100..999, 900 bytes and Content-Range bytes
        // 100-999/1000. bytes=100-5000 has its end clamped to 999. bytes=1000- gets 416. A suffix
        // form such as bytes=-500 does not match, so the whole body is sent with 200.
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(session.headers["range"]?.trim() ?: "")
        if (range != null) {
            start = range.groupValues[1].toLong()
            if (range.groupValues[2].isNotEmpty()) end = minOf(end, range.groupValues[2].toLong())
            if (start >= total || end < start) {
                body.stream.close()
                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "").apply {
                    addHeader("Content-Range", "bytes */$total")
                }
            }
            var skipped = 0L
            // skip may move less than asked, so it loops until start is reached; a skip that
            // returns zero or less ends the loop.
            while (skipped < start) skipped += body.stream.skip(start - skipped).takeIf { it > 0 } ?: break
            status = Response.Status.PARTIAL_CONTENT
        }
        val length = end - start + 1
        // NanoHTTPD would send the body to a HEAD too: give it none, with the GET's length
        val head = session.method == Method.HEAD
        if (head) body.stream.close()
        val stream = if (head) ByteArrayInputStream(ByteArray(0)) else body.stream
        return newFixedLengthResponse(status, getMimeTypeForFile(uri), stream, length).apply {
            addHeader("Accept-Ranges", "bytes")
            if (range != null) addHeader("Content-Range", "bytes $start-$end/$total")
        }
    }

    private fun open(uri: String): Body? {
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        when {
            // "/asset/" is 7 characters, so the rest of the path is the asset name.
            uri.startsWith("/asset/") -> return body(context.assets.open(uri.substring(7)))
            uri.startsWith("/resint/") -> {
                // The path part is URL-safe Base64 without padding, and its first four bytes are
                // read as a big-endian int resource id.
                val resId = ByteBuffer.wrap(Base64.decode(uri.substring(8), flags)).int
                return body(context.resources.openRawResource(resId))
            }
            !uri.startsWith("/file/") -> return null
        }
        // Only "/file" is cut off, so the path keeps its leading slash. For example,
        // /file/sdcard/a.mp4 becomes /sdcard/a.mp4.
        val path = uri.substring(5)
        val npk = path.indexOf("@npk")
        if (npk < 0) {
            val file = File(path)
            return if (file.isFile) Body(file.length(), FileInputStream(file)) else null
        }
        val npkPath = path.substring(0, npk)
        val rest = path.substring(npk + 4)
        // For example, /file/data/a.npk@npk/movie.mp4 gives npkPath /data/a.npk and entity
        // movie.mp4, and the form @npk@<key>/movie.mp4 goes to the keyed branch.
        val entity = if (rest.startsWith("/")) {
            SSNPKHelper.getEntity(npkPath, rest.substring(1))
        } else {
            // "@<key>/<entity>": the key is the four package ints, encrypted with the process password
            val slash = rest.indexOf('/')
            val keys = ByteBuffer.wrap(SSMoviePlayerLocalWebServer.crypto.decryptRawBytes(
                SSMoviePlayerLocalWebServer.processPwd, Base64.decode(rest.substring(1, slash), flags)))
            NPKHelper.getEntity(npkPath, rest.substring(slash + 1), keys.int, keys.int, keys.int, keys.int)
        } ?: return null
        val size = entity.size
        // A negative entity size is treated as not found.
        return if (size < 0) null else Body(size.toLong(), EntityInputStream(entity, size))
    }

    /** An asset's stream tells its whole length, compressed or not. */
    private fun body(asset: InputStream): Body {
        return Body(asset.available().toLong(), asset)
    }
}
