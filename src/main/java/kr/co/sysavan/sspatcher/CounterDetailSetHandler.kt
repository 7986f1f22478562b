/*
 * Reports the outcome of a counter-detail write to the listener along with the constructor's key,
 * passing the raw body through as it is.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiCounterDetailSetListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler

class CounterDetailSetHandler(val listener: OnSSApiCounterDetailSetListener,
                              val key: String) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiCounterDetailSet(false, key, null)
            return
        }

        // Any non-empty body that follows an OK status counts as success.
        listener.onSSApiCounterDetailSet(true, key, response)
    }

}
