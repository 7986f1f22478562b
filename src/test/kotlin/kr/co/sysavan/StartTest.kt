/*
 * Serves a patch, launches the app and starts the patcher from the test thread. It then waits up
 * to 30 seconds for onPatchComplete and checks that the call was recorded on GLThread.
 */
package kr.co.sysavan

import host.NativeRecorder
import host.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun patcherCallbackComesBackThroughTheGlQueue() {
        Start.servePatch(14.0, emptyMap())
        Start.launch()
        SSGamePatcher.initPatcher("1", "1")
        val done = NativeRecorder.await("onPatchComplete", 30_000)
        assertNotNull(done)
        assertEquals("GLThread", done!!.thread)
    }
}
