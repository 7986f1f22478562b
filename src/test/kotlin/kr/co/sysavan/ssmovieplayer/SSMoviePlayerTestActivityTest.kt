/*
 * Plays the test activity's playlist, which starts with the bundled intro asset and then the NPK
 * whose path contains "bodle". The test checks that completion and the next and prev buttons move
 * the index but never wrap, and that recreating the activity keeps the current item. The movie
 * length comes from movieMediaInfo, and surfaceReady has to run before each player can prepare.
 */
package kr.co.sysavan.ssmovieplayer

import android.os.Environment
import android.widget.SeekBar
import host.Start
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSMoviePlayerTestActivityTest {
    @Test
    fun playlistPlaysOnAndKeepsItsPlaceAcrossRecreation() {
        movieMediaInfo()
        Start.launch()
        // Only the first package's path contains "bodle", so the second one stays out of the
        // playlist.
        writeNpk(File(Environment.getExternalStorageDirectory(), "sysavan/bodlebook/1.npk"))
        writeNpk(File(Environment.getExternalStorageDirectory(), "sysavan/other/2.npk"))
        val controller = Robolectric.buildActivity(SSMoviePlayerTestActivity::class.java).setup()
        val player = controller.get().player!!

        // the first play loads the asset movie, which plays from its prepare
        player.surfaceReady()
        assertTrue(player.currentPlayItem!!.fullPath.endsWith("/asset/intro600.mp4"))
        waitFor { player.player!!.mediaPlayer!!.isPlaying }
        // For a 5000 ms clip the seek bar's max is one more than the duration.
        assertEquals(5001, controller.get().findViewById<SeekBar>(R.id.ssmovieplayer_seekbar).max)

        // completion goes on to the one NPK with "bodle" in its path; the end doesn't wrap
        shadowOf(player.player!!.mediaPlayer!!).invokeCompletionListener()
        assertEquals(1, player.currentPlayListItemIndex)
        assertTrue(player.currentPlayItem!!.fullPath.contains("1.npk@npk@"))
        controller.get().findViewById<android.view.View>(R.id.ssmovieplayer_btn_next).performClick()
        assertEquals(1, player.currentPlayListItemIndex)
        // At the last item, next returns false and the index stays where it is.
        assertFalse(player.next())

        controller.recreate()
        val restored = controller.get().player!!
        // The recreated player restores the index and the item.
        assertEquals(1, restored.currentPlayListItemIndex)
        assertTrue(restored.currentPlayItem!!.fullPath.contains("1.npk@npk@"))

        controller.get().findViewById<android.view.View>(R.id.ssmovieplayer_btn_prev).performClick()
        assertEquals(0, restored.currentPlayListItemIndex)
        // At the first item, prev returns false.
        assertFalse(restored.prev())
        // The recreated activity needs a new surface before the asset plays again.
        restored.surfaceReady()
        assertTrue(restored.currentPlayItem!!.fullPath.endsWith("/asset/intro600.mp4"))
    }
}
