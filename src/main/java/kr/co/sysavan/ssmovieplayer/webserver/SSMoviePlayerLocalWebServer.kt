/*
 * Runs one local HTTP server (SSMoviePlayerNanoHTTPD) on the loopback address and builds the
 * request paths it serves. startWebServer stops any earlier server, then builds a new one, moving
 * to the next port each time construction throws IOException. The server reports back through
 * onStart, which posts to the main thread; there started is set only if the reporting server is
 * still the current one, and only then is the listener told. The companion holds the shared
 * instance, a random password made once when it is initialised, and helpers that turn file, asset,
 * NPK and resource references into paths under /file, /asset or /resint.
 */
package kr.co.sysavan.ssmovieplayer.webserver

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale

import kr.co.sysavan.sspatcher.SSCrypto

class SSMoviePlayerLocalWebServer : SSMoviePlayerNanoHTTPD.OnHTTPDStartListener {
    @Volatile
    var httpd: SSMoviePlayerNanoHTTPD? = null
        private set

    @Volatile
    private var started: Boolean = false

    private var listener: OnLocalWebServerStartListener? = null

    @Synchronized
    fun isStarted(): Boolean {
        return started
    }

    @Synchronized
    fun stopWebServer() {
        started = false
        httpd?.stop()
        httpd = null
    }

    @Synchronized
    fun isRunningWebServer(): Boolean {
        return httpd != null
    }

    @Synchronized
    fun startWebServer(context: Context, port: Int, listener: OnLocalWebServerStartListener?) {
        var port = port

        // Clearing started and httpd first means a late onStart from the old server fails the
        // identity check in onStart.
        stopWebServer()

        this.listener = listener

        // Try successive ports until the server binds
        var fail: Boolean
        do {
            try {
                httpd = SSMoviePlayerNanoHTTPD(context, port, this)
                fail = false
            } catch (e: IOException) {
                fail = true
            }

            // For example, if 18080 is taken the constructor throws, and the next pass tries
            // 18081.
            port++
        } while (fail)
    }


    val baseUrl: String
        get() = String.format(Locale.US, "http://127.0.0.1:%d", httpd?.serverPort() ?: 0)


    override fun onStart(httpd: SSMoviePlayerNanoHTTPD) {
        synchronized(this) {
            // The listener is called on the main thread, after the posted block runs.
            SSMoviePlayerLocalWebServer.handler.post {
                synchronized(this@SSMoviePlayerLocalWebServer) {
                    // A callback from a server that was replaced or stopped in the meantime leaves
                    // started false, so its listener call is skipped.
                    started = this@SSMoviePlayerLocalWebServer.httpd === httpd
                    if (isStarted()) {
                        if (this@SSMoviePlayerLocalWebServer.listener != null) this@SSMoviePlayerLocalWebServer.listener!!.onLocalWebServerStart()
                    }
                }
            }
        }
    }

    interface OnLocalWebServerStartListener {
        fun onLocalWebServerStart()
    }

    companion object {
        private val handler: Handler

        private lateinit var instance: SSMoviePlayerLocalWebServer

        @JvmStatic
        fun inst(): SSMoviePlayerLocalWebServer {
            // Built lazily on the first call and reused after that.
            if (!::instance.isInitialized) instance = SSMoviePlayerLocalWebServer()
            return instance
        }

        @JvmField
        var DefaultPort = 18080

        @JvmField
        var crypto = SSCrypto()

        @JvmField
        var processPwd: String

        init {
            val random = SSCrypto.generateRandom(16)
            processPwd = Base64.encodeToString(random, Base64.DEFAULT)!!
            handler = Handler(Looper.getMainLooper())
        }

        @JvmStatic
        fun convertToNPKPath(npkPath: String, entityName: String?, k1: Int, k2: Int, k3: Int, k4: Int): String {
            // ByteBuffer writes big-endian, so k1 = 1 fills the first four bytes as 00 00 00 01,
            // and the four ints fill all 16 bytes.
            val buffer = ByteBuffer.allocate(16)
            buffer.putInt(k1)
            buffer.putInt(k2)
            buffer.putInt(k3)
            buffer.putInt(k4)
            buffer.rewind()

            var encrypted: ByteArray? = null
            try {
                // The keys are encrypted with processPwd, which is drawn at random when the
                // companion is initialised.
                encrypted = crypto.encryptRawBytes(processPwd, buffer.array())
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // URL_SAFE, NO_PADDING and NO_WRAP keep the key free of '/', '+', '=' and newlines, so
            // it fits inside one path segment.
            val key = Base64.encodeToString(encrypted, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

            var tPath = npkPath
            if (tPath.startsWith("/")) tPath = tPath.substring(1)

            // For example, "/a/b.npk" with "m.mp4" gives "/file/a/b.npk@npk@<key>/m.mp4"; only one
            // leading slash is removed.
            return "/file/" + tPath + "@npk@" + key + "/" + entityName
        }


        @JvmStatic
        fun convertToNPKPath(npkPath: String, entityName: String?): String {
            var tPath = npkPath
            if (tPath.startsWith("/")) tPath = tPath.substring(1)

            // This form has no encrypted key, just the "@npk" marker.
            return "/file/$tPath@npk/$entityName"
        }

        @JvmStatic
        fun convertToFilePath(filePath: String): String {
            var tPath = filePath
            if (tPath.startsWith("/")) tPath = tPath.substring(1)

            return "/file/$tPath"
        }

        @JvmStatic
        fun convertToAssetPath(filePath: String): String {
            var tPath = filePath
            if (tPath.startsWith("/")) tPath = tPath.substring(1)

            return "/asset/$tPath"
        }

        @JvmStatic
        fun convertToResourcePath(resId: Int): String {
            val buffer = ByteBuffer.allocate(4)
            buffer.putInt(resId)
            buffer.rewind()

            // Four bytes are 32 bits, so without padding the key is 6 characters long.
            val key = Base64.encodeToString(buffer.array(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

            return "/resint/$key"
        }


    }
}
