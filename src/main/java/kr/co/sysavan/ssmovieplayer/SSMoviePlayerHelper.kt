/*
 * Wraps an SSMoviePlayer so that every playback command waits until a shared local web server is
 * running, then plays items either from that server's base URL or straight from an http/https URL.
 * Commands are queued by runAfterWebServerStart and drained on the main thread once the server
 * reports running and started, and the server's start callback triggers the same drain. Loading
 * has two phases: a reset phase that may first download a preview image, then a prepare phase that
 * re-enters loadMovieInternal with fromFirst false. Player callbacks reach the listener only when
 * their playHashId matches the current item, so events from an earlier item are dropped.
 */
package kr.co.sysavan.ssmovieplayer

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceView
import java.io.File
import java.net.HttpURLConnection
import java.util.LinkedList
import kr.co.sysavan.ssmovieplayer.webserver.SSMoviePlayerLocalWebServer
import kr.co.sysavan.sspatcher.LiteFileDownloadManager
import kr.co.sysavan.sspatcher.SSOneThreadExecutor
import org.json.JSONObject

open class SSMoviePlayerHelper(context: Context) : SSMoviePlayer.OnSSMoviePlayerListener {
    /**
     * Set to null by release; every use goes through ?., so calls after release do nothing.
     */
    internal var player: SSMoviePlayer?= null

    /**
     * Starts true; the prepare phase calls play() when this is false, which is how playback
     * resumes after a reload.
     */
    internal var paused = true
    /**
     * Position in milliseconds; zero is read as "start from first" by loadMovie, relayOnResume and
     * onPrepareComplete.
     */
    protected var currentPlayingPosition = 0
    /**
     * Filled under the helper's lock and drained in FIFO order on the main thread.
     */
    private val queueRunnablesAfterWebServerStart = LinkedList<Runnable>()

    var listener: SSMoviePlayerHelperListener?= null
    @Synchronized set

    var currentPlayItem: PlayItem? = null
        @Synchronized get
        private set

    private var applicationContext: Context? = null

    /**
     * URL last passed to prepare; an equal URL on a prepared player skips preparing again.
     */
    internal var lastMovieUrl = ""

    /**
     * Runs after init, so the server start is already requested when the saved position and paused
     * flag are restored.
     */
    constructor(context: Context, savedInstanceState: Bundle?) : this(context) {
        deserialize(savedInstanceState)
    }

    init {
        this.player = SSMoviePlayer()
        this.player?.setOnSSMoviePlayerListener(this)
        applicationContext = context.applicationContext
        runWebServer()
    }

    @Synchronized
    fun setSurfaceView(surfaceView: SurfaceView?) {
        player?.setSurfaceView(surfaceView)
    }

    @Synchronized
    open fun play() {
        runAfterWebServerStart( Runnable {
            paused = false
            player?.play()
        })
    }

    @Synchronized
    fun pause() {
        runAfterWebServerStart(Runnable {
            paused = true
            player?.pause()
        })
    }

    @Synchronized
    fun seekTo(mills: Int) {
        runAfterWebServerStart(Runnable {
            player?.seekTo(mills)
        })
    }

    @Synchronized
    open fun loadMovie(playItem: PlayItem, startPos: Int) {
        currentPlayItem = playItem
        // A startPos of 0 takes the reset-and-image phase; any other value goes straight to
        // prepare, e.g. loadMovie(item, 5000) seeks to 5000 with no preview image.
        loadMovieInternal(startPos == 0, startPos)
    }

    internal fun loadMovieInternal(fromFirst:Boolean, startPos: Int) {
        Log.i(TAG, "loadMovie - $fromFirst")
        val playItem = currentPlayItem

        if(playItem != null) {
            runAfterWebServerStart(Runnable {
                // Reset phase: stops the player and clears position and paused before anything is
                // loaded.
                if (fromFirst) {
                    player?.let {
                        it.pause()
                        it.reset()
                        currentPlayingPosition = 0
                        paused = true
                    }
                    if (!TextUtils.isEmpty(playItem.imagePath)) {
                        // The image is always fetched through the local server, even when fullPath
                        // is an absolute URL.
                        val jpegUrl = SSMoviePlayerLocalWebServer.inst().baseUrl + playItem.imagePath

                        val dm = LiteFileDownloadManager(jpegUrl)
                        dm.setOnDownloadCompleteListener(object: LiteFileDownloadManager.OnDownloadCompleteListener {
                            override fun onComplete(httpStatusCode: Int, downloaded: Boolean, timeout: Boolean) {
                                Log.i(TAG, "image load onComplete " + httpStatusCode + " " + downloaded + " " + timeout)
                                // Identity check: if loadMovie picked another item while the
                                // download ran, this result is ignored.
                                if (playItem === currentPlayItem) {
                                    if (downloaded && httpStatusCode == HttpURLConnection.HTTP_OK) {
                                        listener?.onScreenShotReceived(this@SSMoviePlayerHelper, playItem, dm.httpByte)
                                    }
                                    // Continues to prepare from position 0 whether or not the
                                    // image download succeeded.
                                    loadMovieInternal(false, 0);
                                } else {
                                    Log.d(TAG, "index != mCurrentPlayListItemIndex")
                                }
                            }

                        })
                        dm.startDownload()

                    } else {
                        loadMovieInternal(false, 0);
                    }
                } else {
                    currentPlayingPosition = startPos
                    var movieUrl = SSMoviePlayerLocalWebServer.inst().baseUrl + playItem.fullPath

                    if (playItem.fullPath.startsWith("http://") || playItem.fullPath.startsWith("https://")) {
                        movieUrl = playItem.fullPath
                    }

                    player?.let {
                        // With the same URL on a prepared player, startPos is stored but no seek
                        // happens.
                        if (lastMovieUrl != movieUrl || !it.isPrepared) {
                            Log.i(TAG, "Prepare!!!")
                            lastMovieUrl = movieUrl
                            // The id from prepare is kept on the item so later callbacks can be
                            // matched against it.
                            playItem.playHashId = it.prepare(movieUrl)
                            it.seekTo(currentPlayingPosition)
                        }
                        if (!paused)
                            // play() queues another runnable; on the main thread the nested drain
                            // runs it at once.
                            play()
                    }
                }
            })
        }
    }

    // Queues the runnable and runs the whole queue on the main thread once the local web server is up.
    @Synchronized
    protected fun runAfterWebServerStart(run: Runnable?) {
        // A null run only triggers a drain, as the server start callback does.
        run?.let {
            queueRunnablesAfterWebServerStart.addLast(run)
        }

        val r = Runnable {
            // If the server is not ready, runnables stay queued until the next call or the start
            // callback.
            if(SSMoviePlayerLocalWebServer.inst().isRunningWebServer() && SSMoviePlayerLocalWebServer.inst().isStarted()) {
                while (!queueRunnablesAfterWebServerStart.isEmpty()) {
                    queueRunnablesAfterWebServerStart.pop().run()
                }
            }
        }

        // On the main thread the drain runs synchronously while the lock is held; otherwise it is
        // posted to gHandler.
        if(Looper.getMainLooper() == Looper.myLooper()) {
            r.run()
        } else {
            gHandler.post(r)
        }
    }

    @Synchronized
    protected fun runWebServer() {
        // The server is a process-wide singleton, so a second helper does not start it again.
        if (!SSMoviePlayerLocalWebServer.inst().isRunningWebServer()) {
            Log.i(TAG, "WebServer start ")
            applicationContext?.let { applicationContext ->
                SSMoviePlayerLocalWebServer.inst().startWebServer(applicationContext, SSMoviePlayerLocalWebServer.DefaultPort,
                        object : SSMoviePlayerLocalWebServer.OnLocalWebServerStartListener {
                            override fun onLocalWebServerStart() {
                                runAfterWebServerStart(null)
                            }
                        })
            }
        }
    }

    @Synchronized
    fun relayOnResume() {
        // Restarts the server stopped by relayOnPause, then reloads at the saved position;
        // position 0 reloads from the first phase, image included.
        runWebServer()

        runAfterWebServerStart(Runnable {
            loadMovieInternal(currentPlayingPosition == 0, currentPlayingPosition)
        })
    }

    @Synchronized
    fun relayOnPause() {
        // Position and playing state must be read before reset, which would lose them.
        val playerInfo = player?.playerInfo

        playerInfo?.apply {
            currentPlayingPosition = currentPositionMills
            paused = !isPlaying
        }

        player?.pause()
        player?.reset()
        // Forces the URL check in loadMovieInternal to prepare again after the reset.
        lastMovieUrl = ""

        // Until the server runs again, later commands only queue.
        SSMoviePlayerLocalWebServer.inst().stopWebServer()
    }

    /**
     * setSurfaceView runs before player is nulled because it delegates to the player.
     */
    open fun release() {
        player?.pause()
        player?.reset()

        SSMoviePlayerLocalWebServer.inst().stopWebServer()

        listener = null

        setSurfaceView(null)
        player = null
    }

    @Synchronized
    fun relayOnSaveInstanceState(outState: Bundle) {
        serialize(outState)
    }

    /**
     * currentPlayItem is not written, so a restored helper has no item until loadMovie is called.
     */
    protected open fun serialize(outState: Bundle) {
        outState.putInt(BUNDLEKEY_CURRENT_PLAYING_POSITION, currentPlayingPosition)
        outState.putBoolean(BUNDLEKEY_PAUSED, paused)
    }

    protected open fun deserialize(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            currentPlayingPosition = it.getInt(BUNDLEKEY_CURRENT_PLAYING_POSITION, 0)
            // A saved position above zero forces paused to false, e.g. 12000 restores as playing
            // whatever flag was saved.
            paused = if (currentPlayingPosition > 0) false else it.getBoolean(BUNDLEKEY_PAUSED, paused)
        }
    }

    /**
     * The last argument is true only when playback sits at position 0 and is paused; other
     * callbacks below use the same playHashId filter.
     */
    override fun onPrepareComplete(ssmp: SSMoviePlayer, info: SSMoviePlayer.PlayerInfo) {
        val playItem = currentPlayItem
        playItem?.let {
            if (info.playHashId == playItem.playHashId) {
                listener?.onPrepareComplete(this, playItem, info,currentPlayingPosition == 0 && paused)
            }
        }
    }

    override fun onPlayingComplete(ssmp: SSMoviePlayer, info: SSMoviePlayer.PlayerInfo) {
        val playItem = currentPlayItem
        playItem?.let {
            if (info.playHashId == playItem.playHashId) {
                listener?.onPlayingComplete(this, playItem, info)
            }
        }
    }

    override fun onPlayingInfo(ssmp: SSMoviePlayer, info: SSMoviePlayer.PlayerInfo) {
        val playItem = currentPlayItem
        playItem?.let {
            if (info.playHashId == playItem.playHashId) {
                listener?.onPlayingInfo(this, playItem, info)
            }
        }
    }

    override fun onErrorMediaPlayer(ssmp: SSMoviePlayer, info: SSMoviePlayer.PlayerInfo, what: Int, extra: Int) {
        val playItem = currentPlayItem
        playItem?.let {
            if (info.playHashId == playItem.playHashId) {
                listener?.onPlayingError(this, playItem, info, what, extra)
            }
        }
    }

    override fun onVideoSizeChanged(ssmp: SSMoviePlayer, info: SSMoviePlayer.PlayerInfo, width: Int, height: Int) {
        val playItem = currentPlayItem
        playItem?.let {
            if (info.playHashId == playItem.playHashId) {
                listener?.onVideoSizeInfo(this, playItem, width, height)
            }
        }
    }

    /**
     * Every callback carries the PlayItem it refers to, already filtered to the current item.
     */
    interface SSMoviePlayerHelperListener {
        fun onPrepareComplete(ssmph: SSMoviePlayerHelper, item: PlayItem, info: SSMoviePlayer.PlayerInfo,
                              fromFirst: Boolean)

        fun onPlayingComplete(ssmph: SSMoviePlayerHelper, item: PlayItem, info: SSMoviePlayer.PlayerInfo)

        fun onPlayingInfo(ssmph: SSMoviePlayerHelper, item: PlayItem, info: SSMoviePlayer.PlayerInfo)

        fun onPlayingError(ssmph: SSMoviePlayerHelper, item: PlayItem, info: SSMoviePlayer.PlayerInfo,
                           what: Int, extra: Int)

        fun onVideoSizeInfo(ssmph: SSMoviePlayerHelper, item: PlayItem, width: Int, height: Int)

        fun onScreenShotReceived(ssmph: SSMoviePlayerHelper, item: PlayItem, fileData: ByteArray)
    }

    /**
     * fullPath is either a path under the local server or an absolute http/https URL; an empty
     * imagePath means no preview download.
     */
    class PlayItem {
        constructor(fullPath: String) {
            this.fullPath = fullPath
            this.imagePath = ""
        }

        constructor(fullPath: String, imgPath: String) {
            this.fullPath = fullPath
            this.imagePath = imgPath
        }

        /**
         * optString yields an empty string for a missing key, so an item without imagePath skips
         * the image phase.
         */
        constructor(obj: JSONObject) {
            this.fullPath = obj.optString("fullPath")
            this.imagePath = obj.optString("imagePath")
        }

        val fullPath: String
        val imagePath: String
        /**
         * Zero until loadMovieInternal stores the id returned by prepare.
         */
        var playHashId = 0

        /**
         * Writes the same keys the JSONObject constructor reads.
         */
        fun serialize(obj: JSONObject) {
            obj.put("fullPath", fullPath)
            obj.put("imagePath", imagePath)
        }

        companion object {
            @JvmStatic
            fun createFromResource(resid: Int): PlayItem {
                return PlayItem(SSMoviePlayerLocalWebServer.convertToResourcePath(resid))
            }

            @JvmStatic
            fun createFromAssetPath(assetPath: String): PlayItem {
                return PlayItem(SSMoviePlayerLocalWebServer.convertToAssetPath(assetPath))
            }

            @JvmStatic
            fun createFromFile(file: File): PlayItem {
                return PlayItem(SSMoviePlayerLocalWebServer.convertToFilePath(file.absolutePath))
            }

            /**
             * No conversion; loadMovieInternal detects the http/https prefix itself.
             */
            @JvmStatic
            fun createFromUrl(url: String): PlayItem {
                return PlayItem(url)
            }

            /**
             * Movie and image are both addressed inside the same npkFile.
             */
            @JvmStatic
            fun createFromNPKPath(npkFile: File, movieName: String, imgName: String): PlayItem {
                return PlayItem(
                        SSMoviePlayerLocalWebServer.convertToNPKPath(npkFile.absolutePath, movieName),
                        SSMoviePlayerLocalWebServer.convertToNPKPath(npkFile.absolutePath, imgName)
                )
            }

            fun createFromNPKPath(npkFile: File, movieName: String, imgName: String, k1: Int, k2: Int, k3: Int, k4: Int): PlayItem {
                return PlayItem(
                        SSMoviePlayerLocalWebServer.convertToNPKPath(npkFile.absolutePath, movieName, k1, k2, k3, k4),
                        SSMoviePlayerLocalWebServer.convertToNPKPath(npkFile.absolutePath, imgName, k1, k2, k3, k4)
                )
            }

            const val ENTITY_MOVIE_NAME_BODLEBOOK = "song.mp4"
            const val ENTITY_IMAGE_NAME_BODLEBOOK = "s.jpg"
            const val ENTITY_MOVIE_NAME_ANIMATION = "movie.mp4"
        }

    }

    companion object {

        val ONSTOP_GUARANTEED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        const val TAG = "ssmovieplayerhelper"

        /**
         * Main-looper handler used to move queue drains off background threads.
         */
        protected var gHandler = Handler(Looper.getMainLooper())

        private val gThreadExecutor = SSOneThreadExecutor("SSMoviePlayer")

        /**
         * Keys used by serialize and deserialize; both must stay unchanged for saved state to be
         * read back.
         */
        const val BUNDLEKEY_CURRENT_PLAYING_POSITION = "ssmovieplayerhelperfornpk_current_playing_position"
        const val BUNDLEKEY_PAUSED = "ssmovieplayerhelperfornpk_paused"
    }
}
