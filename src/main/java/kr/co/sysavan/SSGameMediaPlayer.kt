/*
 * Plays a movie on a full-size SurfaceView added to a host FrameLayout and reports play state back
 * to native code. The native side first supplies the queue, parent view and activity through the
 * setters, then calls initPlayer, playMovie and releasePlayer. Those three only store arguments
 * and post a Msg code to the main-thread handler, which runs the matching Internal step in posting
 * order. As a result, a PlayMovie posted after InitPlayer finds the new player. All player,
 * surface and descriptor state lives in this singleton's fields.
 */
package kr.co.sysavan

import android.app.Activity
import android.content.res.AssetFileDescriptor
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssgamelib.SSMoviePlayer

object SSGameMediaPlayer {
    var moviePlayer: SSMoviePlayer? = null
    var parentLayout: View? = null
    var commonQueueMessage: CommonGLQueueMessage? = null
    var playerActivity: Activity? = null
    var url = ""
    var fromAsset = false
    var afd: AssetFileDescriptor? = null
    var svMovie: SurfaceView? = null
    var bgmMode = false

    /**
     * Each state is sent to native code as ordinal+1, so Play is 1, Pause 2, Resume 3 and Stop 4;
     * only Play and Stop are sent here.
     */
    enum class EventState {
        EventStatePlay,
        EventStatePause,
        EventStateResume,
        EventStateStop
    }

    /**
     * The ordinals double as Message.what codes and are mapped back by position, so the order of
     * the constants is part of the protocol.
     */
    enum class Msg {
        InitPlayer,
        PlayMovie,
        ReleasePlayer
    }

    interface SSMediaPlayerQueueMessage : CommonGLQueueMessage

    /**
     * Every *Internal step runs on the main thread, whichever thread the native side calls from.
     */
    var handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // A what value outside 0..2 throws an index-out-of-bounds exception here.
            when (Msg.values()[msg.what]) {
                Msg.InitPlayer -> initPlayerInternal()
                Msg.PlayMovie -> playMovieInternal()
                Msg.ReleasePlayer -> releasePlayerInternal()
            }
        }
    }

    /**
     * Always invoked from a Runnable handed to commonQueueMessage.run, so it runs wherever that
     * queue runs its work.
     */
    external fun onSSGameMediaPlayerPlayState(state:Int)

    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        commonQueueMessage = q
    }

    @JvmStatic
    fun setLayoutParent(v: View) {
        parentLayout = v
    }

    @JvmStatic
    fun setActivity(act: Activity) {
        playerActivity = act
    }

    @JvmStatic
    fun initPlayer(bgMode:Boolean) {
        // Returns silently if either setter has not been called yet; a later playMovie then finds
        // no player and plays nothing.
        if (null==parentLayout || null==playerActivity) return

        bgmMode = bgMode
        handler.sendEmptyMessage(Msg.InitPlayer.ordinal)
    }

    @JvmStatic
    fun playMovie(url: String, fromAsset: Boolean) {
        this.url = url
        this.fromAsset = fromAsset
        // The fields are read when the message is handled, so two quick calls both play the second
        // url.
        handler.sendEmptyMessage(Msg.PlayMovie.ordinal)
    }

    @JvmStatic
    fun releasePlayerInternal() {
        // Each reference is nulled after cleanup, so a repeated release does nothing.
        if (afd != null) {
            afd!!.close()
            afd = null
        }

        if (svMovie != null) {
            // The parent must be a FrameLayout or null; any other View type throws
            // ClassCastException.
            val parentFrame = parentLayout as FrameLayout?
            parentFrame?.removeView(svMovie)

            svMovie = null
        }

        if (moviePlayer != null) {
            moviePlayer!!.release()
            moviePlayer = null
        }
    }

    @JvmStatic
    fun releasePlayer() {
        handler.sendEmptyMessage(Msg.ReleasePlayer.ordinal)
    }

    @JvmStatic
    fun playMovieInternal() {
        if (fromAsset) {
            try {
                val activity = playerActivity
                if (activity != null) {
                    val resources = activity.resources
                    // openFd throws for a missing asset, and the catch below swallows it, so no
                    // state is reported.
                    val descriptor = resources.assets.openFd(url)
                    // The descriptor is kept so the release step, or the next asset movie, can
                    // close it.
                    afd?.close()
                    afd = descriptor

                    if (descriptor != null) {
                        // Listeners are attached after play starts and replace any set by an
                        // earlier movie.
                        moviePlayer?.play(descriptor)
                        moviePlayer?.setOnPreparedListener { mp ->
                            if (commonQueueMessage!= null) {
                                commonQueueMessage!!.run(Runnable {
                                    onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal+1)
                                })
                            }
                        }
                    }
                }
            } catch (e:Exception) {
            }
        } else {
            moviePlayer?.play(url)
            // A local file gets no buffering updates, so Play is also reported once prepared.
            moviePlayer?.setOnPreparedListener { mp ->
                commonQueueMessage?.run(Runnable {
                    onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal+1)
                })
            }
            // This fires on every buffering update, so Play (1) can be reported many times for one
            // stream.
            moviePlayer?.setOnBufferingUpdateListener { mp, percent ->
                if (commonQueueMessage!= null) {
                    commonQueueMessage!!.run(Runnable {
                        onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal+1)
                    })
                }
            }
        }
        // Stop (4) is reported on completion for both asset and url sources.
        moviePlayer?.setOnCompletionListener {
            if (commonQueueMessage!= null) {
                commonQueueMessage!!.run(Runnable {
                    onSSGameMediaPlayerPlayState(EventState.EventStateStop.ordinal+1)
                })
            }
        }
    }

    @JvmStatic
    fun initPlayerInternal() {
        // Tearing down first keeps only one movie SurfaceView in the parent when initPlayer is
        // called again.
        releasePlayerInternal()

        val parentFrame = parentLayout as FrameLayout?
        val params: ViewGroup.LayoutParams? = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        svMovie = SurfaceView(playerActivity)

        svMovie?.layoutParams = params

        // Added last, so it is drawn above the frame's existing children and fills it through
        // MATCH_PARENT.
        parentFrame?.addView(svMovie)

        val activity = playerActivity
        val surface = svMovie
        if (activity!=null && surface!=null) {
            moviePlayer = SSMoviePlayer(
                activity,
                surface
            )
        }
    }
}
