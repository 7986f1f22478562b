/*
 * Forwards a fetched counter-detail body to the listener without parsing it, together with the key
 * given at construction.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiCounterDetailGetListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler

class CounterDetailGetHandler(private val listener: OnSSApiCounterDetailGetListener,
                              private val key: String) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        // A failed HTTP call or an empty body both report failure with a null payload.
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiCounterDetailGet(false, key, null)
            return
        }

        listener.onSSApiCounterDetailGet(true, key, response)
    }

}
