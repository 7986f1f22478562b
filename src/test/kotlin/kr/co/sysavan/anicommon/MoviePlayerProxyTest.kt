/*
 * Plays movies through MoviePlayerProxy with a shadowed MediaPlayer, reaching the proxy's private
 * helper by reflection to drive its surface. One test follows a movie packed in an NPK and served
 * by the local web server. It goes through load, playback, a surface swap, seek, pause, an
 * activity pause and resume, completion, errors and end. The other test checks that an asset path
 * is served over the same server with the asset's own bytes. Native callbacks are read back from
 * NativeRecorder, and each wait is capped at five seconds.
 */
package kr.co.sysavan.anicommon

import android.app.Instrumentation
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Looper
import host.NativeRecorder
import host.Start
import java.io.File
import java.net.URL
import kr.co.sysavan.ssmovieplayer.SHOT
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerHelper
import kr.co.sysavan.ssmovieplayer.movieMediaInfo
import kr.co.sysavan.ssmovieplayer.surfaceReady
import kr.co.sysavan.ssmovieplayer.validHolder
import kr.co.sysavan.ssmovieplayer.waitFor
import kr.co.sysavan.ssmovieplayer.webserver.SSMoviePlayerLocalWebServer
import kr.co.sysavan.ssmovieplayer.writeNpk
import org.cocos2dx.lib.Cocos2dxGLSurfaceView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource.toDataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MoviePlayerProxyTest {
    /**
     * Reads the static field mMoviePlayerHelper by reflection; the result is null until the proxy
     * has made a helper.
     */
    private fun helper() = MoviePlayerProxy::class.java.getDeclaredField("mMoviePlayerHelper")
        .apply { isAccessible = true }.get(null) as SSMoviePlayerHelper?

    private fun last(name: String) = NativeRecorder.await(name, 5000)!!.args

    @Test
    fun npkMoviePlaysThroughTheLocalServer() {
        movieMediaInfo()
        val activity = Start.launch()
        val npk = writeNpk(File(activity.filesDir, "movies/a.npk"))
        MoviePlayerProxy.startMoviePlayer()
        MoviePlayerProxy.loadMovieNPK(npk.path, "song.mp4", "s.jpg")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelFormat.TRANSLUCENT, Cocos2dxGLSurfaceView.getFormat())
        // The server listens on loopback, on a port from 18000 to 18099.
        assertTrue(SSMoviePlayerLocalWebServer.inst().baseUrl.matches(Regex("http://127.0.0.1:180\\d\\d")))

        // the screenshot comes from the NPK through the server, then the movie is prepared
        assertArrayEquals(SHOT, last("nativeNotifyOnScreenShotReceived")[0] as ByteArray)
        val helper = helper()!!
        helper.surfaceReady()
        // The prepare report arrives only after the surface is ready.
        assertEquals(listOf(true, 0, 5000), last("nativeNotifyOnPrepareComplete"))
        val mp = helper.player!!.mediaPlayer!!
        // An NPK entry is addressed on the server as /file, then the NPK path, then @npk/ and the
        // entry name.
        assertEquals(toDataSource(SSMoviePlayerLocalWebServer.inst().baseUrl + "/file" + npk.path + "@npk/song.mp4"),
            shadowOf(mp).dataSource)

        MoviePlayerProxy.play()
        // Rendering start is raised by hand; after it, the playing info reports true, 0 and 5000.
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        waitFor { NativeRecorder.calls("nativeNotifyOnPlayingInfo").lastOrNull()?.args == listOf(true, 0, 5000) }
        // the surface goes and comes back while it plays: the movie is shown on the new one
        val again = validHolder()
        helper.player!!.surfaceDestroyed(again)
        helper.player!!.surfaceCreated(again)
        // mSurfaceHolder is MediaPlayer's private field; it must now be the recreated holder.
        assertSame(again, ReflectionHelpers.getField(mp, "mSurfaceHolder"))
        MoviePlayerProxy.seek(1200)
        waitFor { NativeRecorder.calls("nativeNotifyOnPlayingInfo").lastOrNull()?.args?.get(1) == 1200 }
        MoviePlayerProxy.pause()
        waitFor { NativeRecorder.calls("nativeNotifyOnPlayingInfo").lastOrNull()?.args?.get(0) == false }

        // the start's pause saves the place and stops the server; resume reloads there, still paused
        Instrumentation().callActivityOnPause(activity)
        assertFalse(SSMoviePlayerLocalWebServer.inst().isRunningWebServer())
        NativeRecorder.clear()
        Instrumentation().callActivityOnResume(activity)
        helper.surfaceReady()
        last("nativeNotifyOnPrepareComplete")
        // The reload keeps the 1200 ms seek position and does not start playing.
        assertEquals(1200, helper.player!!.mediaPlayer!!.currentPosition)
        assertFalse(helper.player!!.mediaPlayer!!.isPlaying)

        shadowOf(helper.player!!.mediaPlayer!!).invokeCompletionListener()
        last("nativeNotifyOnMoviePlayerComplete")
        shadowOf(helper.player!!.mediaPlayer!!).invokeErrorListener(-38, 0)
        shadowOf(helper.player!!.mediaPlayer!!).invokeErrorListener(1, -1004)
        last("nativeNotifyOnMoviePlayerError")
        // Two errors are raised after the clear, but only one error callback reaches the native
        // side.
        assertEquals(1, NativeRecorder.calls("nativeNotifyOnMoviePlayerError").size)

        MoviePlayerProxy.endMoviePlayer()
        shadowOf(Looper.getMainLooper()).idle()
        // Ending turns the surface opaque again and stops the server.
        assertEquals(PixelFormat.OPAQUE, Cocos2dxGLSurfaceView.getFormat())
        assertFalse(SSMoviePlayerLocalWebServer.inst().isRunningWebServer())
    }

    @Test
    fun assetMovieIsServedFromTheAssets() {
        movieMediaInfo()
        val activity = Start.launch()
        MoviePlayerProxy.startMoviePlayer()
        MoviePlayerProxy.loadMovie("assets/intro600.mp4")
        waitFor { helper()?.player?.mediaPlayer != null }
        val url = SSMoviePlayerLocalWebServer.inst().baseUrl + "/asset/intro600.mp4"
        assertEquals(toDataSource(url), shadowOf(helper()!!.player!!.mediaPlayer!!).dataSource)
        // The bytes fetched from the URL equal the asset's, so the server passes the file through
        // unchanged.
        assertArrayEquals(activity.assets.open("intro600.mp4").readBytes(), URL(url).readBytes())
        MoviePlayerProxy.endMoviePlayer()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
