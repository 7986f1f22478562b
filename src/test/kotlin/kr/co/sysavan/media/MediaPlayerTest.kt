/*
 * Exercises the movie and audio players against Robolectric's shadow MediaPlayer. A movie from the
 * assets gets a surface view placed beside the GL view. It reports play state 1 to native on the
 * GL thread once its surface exists, and state 4 on completion. Release detaches the view and ends
 * the player. A movie from a resource must close the descriptor it opens. The audio player loops,
 * pauses, resumes, sets volume and replaces one track with another.
 */
package kr.co.sysavan.media

import android.os.Looper
import android.view.SurfaceView
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGameAudioPlayer
import kr.co.sysavan.SSGameMediaPlayer
import kr.co.sysavan.ssgamelib.R
import kr.co.sysavan.ssgamelib.SSMoviePlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaPlayerTest {
    @Before
    fun media() {
        NativeRecorder.clear()
        // Every shadow player gets a 2500 ms duration and no preparation delay, which is why the
        // total play time reads 2.5 seconds below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2500, 0) }
    }

    @Test
    fun movieFromTheAssetsReportsPlayThenStop() {
        val activity = Start.launch()

        SSGameMediaPlayer.initPlayer(false)
        SSGameMediaPlayer.playMovie("intro600.mp4", true)
        shadowOf(Looper.getMainLooper()).idle()
        val view = SSGameMediaPlayer.svMovie!!
        // The movie view must share a parent with the GL surface view, so it is shown within the
        // same layout.
        assertSame(activity.glSurfaceView.parent, view.parent)
        // the surface comes after the play request: play() waits for it
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // Idling 60 ms of main-looper time lets the play step that was held back for the surface
        // run before the state is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))

        val play = NativeRecorder.await("onSSGameMediaPlayerPlayState", 5_000)!!
        assertEquals(listOf<Any>(1), play.args)
        assertEquals("GLThread", play.thread)

        // The real MediaPlayer is taken out of the movie player so its shadow can fire events by
        // hand.
        val player = SSGameMediaPlayer.moviePlayer!!.mediaPlayer!!
        NativeRecorder.clear()
        // Completion is triggered by hand, so no playback time passes before state 4 is reported.
        shadowOf(player).invokeCompletionListener()
        assertEquals(listOf<Any>(4), NativeRecorder.await("onSSGameMediaPlayerPlayState", 5_000)!!.args)

        SSGameMediaPlayer.releasePlayer()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(view.parent)
        // Release must both remove the view from its parent and drive the shadow player to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun movieFromAResourceClosesItsDescriptor() {
        val activity = Start.launch()
        val given = ArrayList<FileDescriptor>()
        // Records every descriptor handed to the shadow data source and returns a string key for
        // it, so the test can later check that the descriptor was closed.
        DataSource.setFileDescriptorTransform { fd, offset -> given.add(fd); "$fd$offset" }
        val view = SurfaceView(activity)
        val player = SSMoviePlayer(activity, view)
        // Here the surface exists before play is called, the opposite order from the assets test.
        player.surfaceCreated(shadowOf(view).fakeSurfaceHolder)

        // any uncompressed resource stands in for a raw clip
        assertTrue(player.play(R.drawable.about_btn_close_new))
        // single() also fails unless exactly one descriptor was opened; valid() being false shows
        // the player closed it after setting the data source.
        assertFalse(given.single().valid())
        player.release()
    }

    @Test
    fun audioPlaysPausesResumesAndANewOneStopsTheOld() {
        val activity = Start.launch()
        // The file holds 16 zero bytes, since the shadow player never decodes its content.
        val bgm = File(activity.filesDir, "bgm.ogg").apply { writeBytes(ByteArray(16)) }

        SSGameAudioPlayer.playAudio(bgm.absolutePath, true)
        val first = SSGameAudioPlayer.mediaPlayer!!
        assertTrue(first.isPlaying)
        assertTrue(first.isLooping)
        assertEquals(2.5, SSGameAudioPlayer.getTotalPlayTime(), 0.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // After 1000 ms of idled looper time the shadow position is 1000 ms, which is reported in
        // seconds as 1.0.
        assertEquals(1.0, SSGameAudioPlayer.getCurrentPlayTime(), 0.0)

        SSGameAudioPlayer.pause()
        assertFalse(first.isPlaying)
        SSGameAudioPlayer.resume()
        assertTrue(first.isPlaying)
        SSGameAudioPlayer.setVolume(0.5)
        // The 0.5 volume is passed to the player unchanged, at least for the left channel.
        assertEquals(0.5f, shadowOf(first).leftVolume)

        SSGameAudioPlayer.playAudio(bgm.absolutePath, false)
        // Starting a second track ends the first player and puts a new, playing player in
        // mediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(SSGameAudioPlayer.mediaPlayer!!.isPlaying)

        SSGameAudioPlayer.release()
        // Once released, the total play time reads 0.0.
        assertEquals(0.0, SSGameAudioPlayer.getTotalPlayTime(), 0.0)
    }
}
