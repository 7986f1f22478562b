/*
 * Lets native game code drive an Android video player through static entry points that post their
 * work to the main thread. The player view is built inside a weakly held placeholder ViewGroup,
 * and playback runs through an SSMoviePlayerHelper. Player events come back through a listener and
 * are forwarded to the native callbacks as Runnables handed to the GL queue message. Call
 * setPlaceHolder and setQueueMessage before startMoviePlayer. Load, play, pause and seek do
 * nothing until start has created the helper, and endMoviePlayer clears it again.
 */
package kr.co.sysavan.anicommon

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

import java.io.File
import java.lang.ref.WeakReference

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssmovieplayer.SSMoviePlayer.PlayerInfo
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper.SSMoviePlayerHelperListener
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerVideoView

import org.cocos2dx.lib.Cocos2dxGLSurfaceView

@Suppress("unused")
object MoviePlayerProxy {

    /**
     * Every posted call runs on the UI thread, in the order it was posted, so a load posted after
     * start sees the helper that start created.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var mVideoView: SSMoviePlayerVideoView? = null
    private var mMoviePlayerHelper: SSMoviePlayerHelper? = null
    /**
     * Kept here so that views recreated by start or resume get the last mode that was set.
     */
    private var mViewMode: Int = 0

    /**
     * If the container has been collected, start creates neither a view nor a helper.
     */
    private var mPlaceHolder: WeakReference<ViewGroup?> = WeakReference(null)
    private var mQueueMessage: CommonGLQueueMessage? = null

    /**
     * These are called only from Runnables given to mQueueMessage, so player events are dropped
     * while no queue is set.
     */
    external fun nativeNotifyOnPrepareComplete(fromFirst: Boolean, currentPos: Int, totalDuration: Int)
    external fun nativeNotifyOnPlayingInfo(isPlaying: Boolean, currentPos: Int, totalDuration: Int)
    external fun nativeNotifyOnScreenShotReceived(data: ByteArray)
    external fun nativeNotifyOnMoviePlayerError()
    external fun nativeNotifyOnMoviePlayerComplete()

    @JvmStatic
    fun setQueueMessage(glQueue: CommonGLQueueMessage?) {
        mQueueMessage = glQueue
    }

    @JvmStatic
    fun setPlaceHolder(viewGroup: ViewGroup?) {
        mPlaceHolder = WeakReference(viewGroup)
    }

    /**
     * Runs on the caller's thread, not posted, and does nothing without a helper. It detaches the
     * surface, swaps in a fresh video view and reattaches it before resuming playback.
     */
    @JvmStatic
    fun relayOnResume() {
        mMoviePlayerHelper?.apply {
            Cocos2dxGLSurfaceView.setFormatTranslucent()
            setSurfaceView(null)

            mPlaceHolder.get()?.apply {
                removeAllViews()
                // Here context is the placeholder's context. If the placeholder is gone,
                // mVideoView keeps the previous view.
                mVideoView = SSMoviePlayerVideoView(context).also {
                    addView(it, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                }
            }

            setSurfaceView(mVideoView?.surfaceView)
            mVideoView?.setViewMode(mViewMode)

            // Resolves to the helper's relayOnResume, because the helper is the innermost
            // receiver, so this does not recurse.
            relayOnResume()
        }
    }

    @JvmStatic
    fun relayOnPause() {
        mMoviePlayerHelper?.relayOnPause()
    }

    @JvmStatic
    fun startMoviePlayer() {
        mHandler.post {
            Cocos2dxGLSurfaceView.setFormatTranslucent()

            mPlaceHolder.get()?.let { placeHolder ->
                placeHolder.removeAllViews()
                mVideoView = SSMoviePlayerVideoView(placeHolder.context).also {
                    placeHolder.addView(it, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                }
                mVideoView?.setViewMode(mViewMode)
                // Each call replaces the helper without releasing the previous one.
                mMoviePlayerHelper = SSMoviePlayerHelper(placeHolder.context)
                mMoviePlayerHelper?.also { ssmpHelper ->
                    ssmpHelper.setSurfaceView(mVideoView?.surfaceView)
                    // Except for the size callback, every callback only forwards to native through
                    // the queue and does no work on this side.
                    ssmpHelper.listener = object : SSMoviePlayerHelperListener {

                        override fun onVideoSizeInfo(
                            ssmph: SSMoviePlayerHelper,
                            item: SSMoviePlayerHelper.PlayItem,
                            width: Int,
                            height: Int
                        ) {
                            // Passes the video's width and height to the view, which uses them
                            // together with the view mode.
                            mVideoView?.setVideoSize(width, height)
                        }

                        override fun onScreenShotReceived(ssmph: SSMoviePlayerHelper, item: SSMoviePlayerHelper.PlayItem, fileData: ByteArray) {
                            mQueueMessage?.run(Runnable { nativeNotifyOnScreenShotReceived(fileData) })
                        }

                        override fun onPrepareComplete(ssmph: SSMoviePlayerHelper, item: SSMoviePlayerHelper.PlayItem, info: PlayerInfo, fromFirst: Boolean) {
                            mQueueMessage?.run(Runnable { nativeNotifyOnPrepareComplete(fromFirst, info.currentPositionMills, info.totalDurationMills) })
                        }

                        override fun onPlayingInfo(ssmph: SSMoviePlayerHelper, item: SSMoviePlayerHelper.PlayItem, info: PlayerInfo) {
                            mQueueMessage?.run(Runnable { nativeNotifyOnPlayingInfo(info.isPlaying, info.currentPositionMills, info.totalDurationMills) })
                        }

                        override fun onPlayingComplete(ssmph: SSMoviePlayerHelper, item: SSMoviePlayerHelper.PlayItem, info: PlayerInfo) {
                            mQueueMessage?.run(Runnable { nativeNotifyOnMoviePlayerComplete() })
                        }

                        override fun onPlayingError(ssmph: SSMoviePlayerHelper, item: SSMoviePlayerHelper.PlayItem, info: PlayerInfo, what: Int, extra: Int) {
                            mQueueMessage?.run(Runnable { nativeNotifyOnMoviePlayerError() })
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun endMoviePlayer() {
        // The fields are nulled even when there was no helper, so a later start always begins from
        // scratch.
        mHandler.post {
            mMoviePlayerHelper?.apply {
                Cocos2dxGLSurfaceView.setFormatOpaque()
                release()

                mPlaceHolder.get()?.apply {
                    removeAllViews()
                }
            }

            mMoviePlayerHelper = null
            mVideoView = null
        }
    }

    @JvmStatic
    fun play() {
        mHandler.post {
            mMoviePlayerHelper?.play()
        }
    }

    @JvmStatic
    fun pause() {
        mHandler.post {
            mMoviePlayerHelper?.pause()
        }
    }

    @JvmStatic
    fun seek(pos: Int) {
        mHandler.post {
            mMoviePlayerHelper?.seekTo(pos)
        }
    }

    @JvmStatic
    fun loadMovie(path: String) {
        mHandler.post {
            mMoviePlayerHelper?.apply {
                when {
                    // Either URL scheme creates a URL play item, and each branch starts playback
                    // at position 0.
                    path.startsWith("http://") or path.startsWith("https://") -> {
                        loadMovie(SSMoviePlayerHelper.PlayItem.createFromUrl(path), 0)
                    }

                    path.startsWith("assets/") -> {
                        // Seven is the length of the "assets/" prefix, so "assets/movie/op.mp4"
                        // becomes "movie/op.mp4".
                        loadMovie(SSMoviePlayerHelper.PlayItem.createFromAssetPath(path.substring(7)), 0)
                    }

                    else -> {
                        // Any other path is used as an asset path unchanged.
                        loadMovie(SSMoviePlayerHelper.PlayItem.createFromAssetPath(path), 0)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun loadMovieNPK(npkPath: String, movieName: String, imgName: String) {
        mHandler.post {
            mMoviePlayerHelper?.apply {
                // The movie and image are looked up by name inside the given NPK file.
                loadMovie(SSMoviePlayerHelper.PlayItem.createFromNPKPath(File(npkPath), movieName, imgName), 0)
            }
        }
    }

    @JvmStatic
    fun setViewMode(viewMode: Int) {
        // The mode is stored at once so that a later start or resume picks it up, while the view
        // update itself is posted.
        mViewMode = viewMode
        mHandler.post {
            mVideoView?.setViewMode(mViewMode)
        }
    }

}
