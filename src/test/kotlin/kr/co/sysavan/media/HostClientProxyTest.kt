/*
 * Checks both directions of the message bridge to the client. An outgoing message must reach the
 * recorded native send call with its key and payload unchanged, on the GL thread. A message that
 * native code raises from a background thread must be handed to the listener on the main looper.
 */
package kr.co.sysavan.media

import android.os.Looper
import host.NativeRecorder
import host.Start
import kr.co.sysavan.anicommon.HostClientProxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostClientProxyTest {
    @Test
    fun messagesGoToTheClientOnTheGlQueueAndComeBackToTheListenerOnTheMainThread() {
        Start.launch()
        HostClientProxy.sendMessageToClient("score", "{\"v\":3}")
        // The send is queued to the GL thread, so the recorder is awaited, for up to five seconds,
        // instead of being read at once.
        val sent = NativeRecorder.await("nativeSendMessageToClient", 5_000)!!
        assertEquals(listOf<Any>("score", "{\"v\":3}"), sent.args)
        assertEquals("GLThread", sent.thread)

        val got = ArrayList<String>()
        HostClientProxy.setListener(object : HostClientProxy.OnMessageFromClientListener {
            override fun onMessageFromClient(key: String, msg: String) {
                got.add("$key=$msg on ${Looper.myLooper() == Looper.getMainLooper()}")
            }
        })
        // The incoming entry point is looked up by reflection and invoked with a null receiver,
        // which is how a static callback is reached.
        val fromNative = HostClientProxy::class.java.getDeclaredMethod("onMessageFromClient", String::class.java, String::class.java)
        fromNative.isAccessible = true
        // It is called from a plain thread so the test can show that the bridge, and not the
        // caller, moves delivery onto the main thread.
        val t = Thread { fromNative.invoke(null, "state", "ready") }
        t.start()
        t.join()
        // Delivery is posted to the main looper, so got stays empty until the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("state=ready on true"), got)
    }
}
