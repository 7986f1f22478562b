/*
 * Reports whether a clear-metadata request succeeded and echoes the caller's tag. The body's
 * content is never inspected.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerClearMetaListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler

class PlayerClearMetaHandler(private val listener: OnSSApiPlayerClearMetaListener, private val tag: String) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiPlayerClearMeta(false, tag)
            return
        }


        // Any non-empty body that follows an OK status counts as success.
        listener.onSSApiPlayerClearMeta(true, tag)
    }

}
