/*
 * Passes a fetched player-metadata body to the listener as raw text. If the HTTP call failed or
 * returned nothing, it passes null with a false flag.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerGetMetaListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler

class PlayerGetMetaHandler(val listener: OnSSApiPlayerGetMetaListener) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiPlayerGetMeta(false, null)
            return
        }

        listener.onSSApiPlayerGetMeta(true, response)
    }
}
