/*
 * Runs a test screen that plays a playlist through SSSimpleMoviePlayerHelper inside an
 * SSMoviePlayerVideoView. On a fresh start it queues an intro asset, followed by every .npk file
 * found under a shared external folder whose path contains "bodle", and then starts playback.
 * After recreation the helper rebuilds the list from the saved Bundle instead. A listener keeps a
 * seek bar in step with playback, advances to the next item when one finishes, and hides the
 * first-frame still once real frames play. The buttons and lifecycle callbacks forward to the
 * helper.
 */
package kr.co.sysavan.ssmovieplayer

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import java.io.File
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper.PlayItem
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper.SSMoviePlayerHelperListener
import kr.co.sysavan.sspatcher.SSFileHelper

class SSMoviePlayerTestActivity : Activity() {
    companion object {
        const val TAG = "SSMoviePlayerTestAct"
    }

    /**
     * Created in onCreate; every use goes through ?., so calls made while it is null are skipped.
     */
    var player: SSSimpleMoviePlayerHelper? = null
    var easyVideoView: SSMoviePlayerVideoView? = null

    /**
     * Walks folder depth first and appends to out each regular file whose name ends in ".npk" and
     * whose absolute path contains "bodle" anywhere, so a match in a parent directory name is
     * enough. Both tests are case-sensitive, and the result order follows listFiles, which
     * promises no order. Example: /x/bodle/a.npk is kept, but /x/other/a.NPK is not.
     */
    fun findBodlebookNPKs(folder: File, out: ArrayList<File>) {
        // listFiles() returns null for unreadable or missing directories
        val files = folder.listFiles() ?: return
        for (child in files) {
            // Subdirectories are searched recursively and are never added themselves.
            if (child.isDirectory) {
                findBodlebookNPKs(child, out)
                continue
            }
            if (!child.isFile) {
                continue
            }

            if (!child.name.endsWith(".npk")) {
                continue
            }
            if (!child.absolutePath.contains("bodle")) {
                continue
            }
            out.add(child)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ssmovieplayer_test)
        easyVideoView = SSMoviePlayerVideoView(this)
        findViewById<ViewGroup>(R.id.ssmovieplayer_sv_holder).addView(easyVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        easyVideoView?.setViewMode(SSMoviePlayerVideoView.VIEWMODE_SCALE_FULL_INSIDE or SSMoviePlayerVideoView.VIEWMODE_ALIGN_BOTTOM)

        val seekbar = findViewById<SeekBar>(R.id.ssmovieplayer_seekbar)
        // Passing savedInstanceState makes the helper restore its playlist, index and loaded item
        // in its constructor, before the listener below is attached.
        player = SSSimpleMoviePlayerHelper(this, savedInstanceState).apply {
            easyVideoView?.let { setSSMoviePlayerVideoView(it) }
            // Inside these callbacks, unqualified calls such as play() and setFirstFrameImage()
            // reach the helper through the apply receiver, while player is reached through the
            // activity.
            listener = object : SSMoviePlayerHelperListener {
                override fun onPrepareComplete(
                    ssmph: SSMoviePlayerHelper,
                    item: PlayItem,
                    info: SSMoviePlayer.PlayerInfo,
                    fromFirst: Boolean,
                ) {
                    // The bar's range is the duration in milliseconds plus one, so a 60000 ms clip
                    // gives max 60001 and a zero duration still gives max 1.
                    seekbar.max = info.totalDurationMills + 1
                    seekbar.progress = info.currentPositionMills

                    if (fromFirst) {
                        play()
                    }
                }

                override fun onPlayingInfo(
                    ssmph: SSMoviePlayerHelper,
                    item: PlayItem,
                    info: SSMoviePlayer.PlayerInfo,
                ) {
                    seekbar.progress = info.currentPositionMills

                    // Once playback has moved past position 0 the video itself is showing, so the
                    // still first-frame image is removed.
                    if (info.isPlaying && info.currentPositionMills > 0) {
                        this@SSMoviePlayerTestActivity.player?.setFirstFrameImage(null)
                    }
                }

                override fun onPlayingComplete(
                    ssmph: SSMoviePlayerHelper,
                    item: PlayItem,
                    info: SSMoviePlayer.PlayerInfo,
                ) {
                    // On the last entry next() changes nothing and returns false, so the list does
                    // not wrap.
                    this@SSMoviePlayerTestActivity.player?.next()
                }

                override fun onPlayingError(
                    ssmph: SSMoviePlayerHelper,
                    item: PlayItem,
                    info: SSMoviePlayer.PlayerInfo,
                    what: Int,
                    extra: Int,
                ) {
                }

                override fun onVideoSizeInfo(
                    ssmph: SSMoviePlayerHelper,
                    item: PlayItem,
                    width: Int,
                    height: Int,
                ) {
                    // Forwards the reported video size to the view that holds the surface.
                    this@SSMoviePlayerTestActivity.player?.getSSMoviePlayerVideoView()?.setVideoSize(width, height)
                }

                override fun onScreenShotReceived(
                    ssmph: SSMoviePlayerHelper,
                    item: PlayItem,
                    fileData: ByteArray,
                ) {
                    // The screenshot bytes are decoded and shown as the first-frame still until
                    // onPlayingInfo clears it.
                    setFirstFrameImage(fileData)
                }

            }
        }

        // Only a fresh start builds the playlist. After recreation the helper has already restored
        // it from the Bundle, and adding items here would duplicate them.
        if (savedInstanceState == null) {
            val sharedDir = SSFileHelper.getSharedExternalFile("sysavan")
            val bodleNPKs = ArrayList<File>()
            findBodlebookNPKs(File(sharedDir.absolutePath), bodleNPKs)

            // The intro asset always comes first, followed by the found NPK files in search order.
            player?.addToPlayList(PlayItem.createFromAssetPath("intro600.mp4"))
            for (bodleNPK in bodleNPKs) {
                player?.addToPlayList(
                    PlayItem.createFromNPKPath(
                        bodleNPK,
                        PlayItem.ENTITY_MOVIE_NAME_BODLEBOOK,
                        PlayItem.ENTITY_IMAGE_NAME_BODLEBOOK,
                        19,
                        80,
                        8,
                        30
                    )
                )
            }
            // With nothing loaded yet, play() loads index 0, the intro, before playing.
            player?.play()
        }

        findViewById<View>(R.id.ssmovieplayer_btn_play).setOnClickListener {
            player?.play()
        }

        findViewById<View>(R.id.ssmovieplayer_btn_pause).setOnClickListener {
            player?.pause()
        }

        findViewById<View>(R.id.ssmovieplayer_btn_prev).setOnClickListener {
            player?.prev()
        }

        findViewById<View>(R.id.ssmovieplayer_btn_next).setOnClickListener {
            player?.next()
        }

        // Seeking happens only when the user lets go of the thumb, so a drag leads to a single
        // seekTo call with the final progress in milliseconds.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                player?.seekTo(seekBar.progress)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

        })
    }

    /**
     * onResume, onPause and onSaveInstanceState forward to the helper so it can follow the
     * activity's lifecycle and save its state into the same Bundle.
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume()")
        player?.relayOnResume()
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause()")
        player?.relayOnPause()
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart()")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.i(TAG, "onSaveInstanceState()")
        player?.relayOnSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "onStop()")
    }
}
