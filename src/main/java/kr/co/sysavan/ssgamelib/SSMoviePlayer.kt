/*
 * Wraps an Android MediaPlayer that draws video onto the given SurfaceView and can play a raw
 * resource, a file descriptor, an asset descriptor or a path. Each play overload first waits for
 * the surface: until surfaceCreated sets the flag, it reposts itself on playHandler every 50 ms
 * and returns false. Once the surface exists, playInternal releases any earlier player, builds a
 * new one bound to the holder, routes its callbacks to the listeners given through the setters,
 * and starts a 100 ms render check. The overload then sets the data source and prepares
 * synchronously, and playback starts when the video size is reported.
 */
package kr.co.sysavan.ssgamelib

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.IOException

/**
 * MediaPlayer Class
 * 미디어 재생하는 MediaPlayer 를 다루기 좋게 클래스화
 */
class SSMoviePlayer(
    private val context: Context,
    private val surfaceView: SurfaceView
) : SurfaceHolder.Callback {

    /**
     * Called once by the render check when the player's position first moves past zero after
     * playInternal posted the check.
     */
    interface OnRenderStartAtFirst {
        fun onRenderStartFromFirst()
    }

    /**
     * Null before the first play reaches playInternal and again after release; callers can read
     * it, but only this class replaces it.
     */
    var mediaPlayer: MediaPlayer? = null
        private set
    private var surfaceHolder: SurfaceHolder?

    private var onRenderStartAtFirst: OnRenderStartAtFirst? = null

    /**
     * The wrappers installed in playInternal read these fields when each callback arrives, so a
     * listener set after play still receives later events.
     */
    private var onPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var onBufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var onCompletionListener: MediaPlayer.OnCompletionListener? = null
    private var onErrorListener: MediaPlayer.OnErrorListener? = null
    // 공백 첫 프레임 방지용 체크
    private val mCheckerRenderStart = object : Runnable {
        override fun run() {
            if (mediaPlayer == null) {
                return
            }

            // While the position stays at 0, the check reposts itself every 100 ms; for example, a
            // position of 0 on the first three checks and 40 on the fourth fires the callback
            // after about 300 ms. The chain also ends when the player becomes null, or when
            // completion or error removes it.
            if (mediaPlayer!!.currentPosition > 0) {
                // 화면에 보일 준비 완료 !! 시작하라 ~!
                if (onRenderStartAtFirst != null) {
                    onRenderStartAtFirst!!.onRenderStartFromFirst()
                }
            } else {
                handler.postDelayed(this, 100)
            }
        }
    }
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Carries the 50 ms retries of play while the surface is not yet created.
     */
    var playHandler = Handler(Looper.getMainLooper())

    private var isSurfaceCreated = false

    init {
        
        val holder = surfaceView.holder
        holder.addCallback(this)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        this.surfaceHolder = holder
        // Replaces the main-looper handler with one bound to the constructing thread's looper, so
        // construction needs a thread with a Looper or the no-argument Handler constructor throws.
        handler = Handler()
    }

    fun setOnPreparedListener(l: MediaPlayer.OnPreparedListener?) {
        onPreparedListener = l
    }

    fun setOnCompletionListener(l: MediaPlayer.OnCompletionListener?) {
        onCompletionListener = l
    }

    fun setOnBufferingUpdateListener(l: MediaPlayer.OnBufferingUpdateListener?) {
        onBufferingUpdateListener = l
    }

    fun setOnErrorListener(l: MediaPlayer.OnErrorListener?) {
        onErrorListener = l
    }

    fun setOnRenderStartAtFirst(l: OnRenderStartAtFirst?) {
        onRenderStartAtFirst = l
    }

    /**
     * Returns true only when a playing player was paused; it returns false with no player or when
     * playback is already stopped.
     */
    fun pause(): Boolean {
        var performed = false
        
        if(mediaPlayer == null){
            return performed
        }
        
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer!!.pause()
            performed = true
        }

        return performed

    }

    /**
     * Returns true only when start was issued on an existing player that was not playing.
     */
    fun resume(): Boolean {
        var performed = false
        
        if(mediaPlayer == null){
            return performed
        }

        if (mediaPlayer?.isPlaying == false) {
            mediaPlayer!!.start()
            performed = true
        }

        return performed

    }

    /**
     * Mutes before stopping and releasing, then always clears the reference, so a second call only
     * sets null again.
     */
    fun release() {
        if (mediaPlayer != null) {
            mediaPlayer!!.setVolume(0.0f, 0.0f)
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        }
        mediaPlayer = null
    }


    private fun playInternal() {
        if (mediaPlayer != null) {
            release()
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaPlayer = MediaPlayer()

        if (mediaPlayer != null) {
            mediaPlayer!!.setDisplay(surfaceHolder)
            mediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    onPreparedListener?.onPrepared(mp)
                }
            })
            mediaPlayer!!.setOnBufferingUpdateListener(object : MediaPlayer.OnBufferingUpdateListener {
                override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
                    onBufferingUpdateListener?.onBufferingUpdate(mp, percent)
                }
            })
            mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    handler.removeCallbacks(mCheckerRenderStart)
                    if (onCompletionListener != null) {
                        onCompletionListener!!.onCompletion(mp)
                    }
                }
            })
            // This start call is what begins playback after prepare; the prepared callback is only
            // forwarded to the caller.
            mediaPlayer!!.setOnVideoSizeChangedListener(object : MediaPlayer.OnVideoSizeChangedListener {
                override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.start()
                    }
                }
            })
            mediaPlayer!!.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                    handler.removeCallbacks(mCheckerRenderStart)
                    if (onErrorListener != null) {
                        onErrorListener!!.onError(mp, what, extra)
                    }
                    // Returning false lets MediaPlayer go on to call its completion listener after
                    // the error.
                    return false
                }
            })
        }
        // Removing the check before posting it keeps a single check chain running even when play
        // is called again quickly.
        handler.removeCallbacks(mCheckerRenderStart)
        handler.post(mCheckerRenderStart)
    }

    fun play(resId: Int): Boolean {
        if (!isSurfaceCreated) {
            // Retries the same resource in 50 ms; the caller gets false now and no later result,
            // because the retry's return value is dropped.
            playHandler.postDelayed({ play(resId) }, 50)
            return false
        }
        playInternal()
        try {
            val fd = context.resources.openRawResourceFd(resId)
            if (mediaPlayer != null) {
                mediaPlayer!!.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                // The descriptor is closed once setDataSource has returned and before prepare;
                // MediaPlayer no longer needs it after that call.
                fd.close()
                mediaPlayer!!.prepare()
            }
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun play(fd: FileDescriptor): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed({ play(fd) }, 50)
            return false
        }
        playInternal()
        try {
            if (mediaPlayer != null) {
                mediaPlayer!!.setDataSource(fd)
                mediaPlayer!!.prepare()
            }
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * The caller keeps ownership of afd, and this method does not close it.
     */
    fun play(afd: AssetFileDescriptor): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed({ play(afd) }, 50)
            return false
        }
        playInternal()
        try {
            if (mediaPlayer != null) {
                mediaPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                mediaPlayer!!.prepare()
            }
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun play(path: String): Boolean {
        if (!isSurfaceCreated) {
            playHandler.postDelayed({ play(path) }, 50)
            return false
        }
        playInternal()
        try {
            if (mediaPlayer != null) {
                mediaPlayer!!.setDataSource(path)
                mediaPlayer!!.prepare()
            }
        } catch (e: FileNotFoundException) {
            // Unlike the other overloads, a missing file here is reported as false.
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Lets the play overloads that are waiting stop retrying and proceed on their next
        // attempt.
        isSurfaceCreated = true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Any play called after this goes back to retrying until a new surface is created.
        isSurfaceCreated = false
    }
}
