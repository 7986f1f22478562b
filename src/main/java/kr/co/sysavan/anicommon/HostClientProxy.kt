/*
 * Passes string key and message pairs between native code and one Kotlin listener. Calls from
 * native are posted to the main thread and handed to whichever listener is set at that moment.
 * sendMessageToClient goes the other way, but only once a queue message has been set.
 */
package kr.co.sysavan.anicommon

import android.os.Handler
import android.os.Looper
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage

object HostClientProxy {
    private var queueMessage: CommonGLQueueMessage? = null
    /**
     * Holds a single listener; setListener replaces any earlier one.
     */
    private var clientListener: OnMessageFromClientListener? = null
    var gHandler = Handler(Looper.getMainLooper())

    private external fun nativeSendMessageToClient(key:String, msg:String)

    // Called from native code
    @JvmStatic
    private fun onMessageFromClient(key: String, msg: String) {
        // The message is dropped without notice if no listener is set when the runnable runs.
        gHandler.post(Runnable {
            clientListener?.run {
                onMessageFromClient(key,msg)
            }
        })
    }

    fun setQueueMessage(glQueue: CommonGLQueueMessage) {
        queueMessage = glQueue
    }

    fun setListener(listener: OnMessageFromClientListener) {
        clientListener = listener
    }

    @JvmStatic
    fun sendMessageToClient(key: String, msg: String) {
        // Until setQueueMessage is called, outgoing messages are dropped.
        queueMessage?.run {
            nativeSendMessageToClient(key, msg)
        }
    }

    interface OnMessageFromClientListener {
        fun onMessageFromClient(key: String, msg: String)
    }
}
