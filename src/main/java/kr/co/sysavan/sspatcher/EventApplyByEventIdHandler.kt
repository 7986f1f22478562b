/*
 * Reads the reply to an apply-by-event-id request and calls the listener once with a success flag
 * and a count. The count is 0 on every failure path.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventApplyListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class EventApplyByEventIdHandler(private val listener: OnSSApiEventApplyListener) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiEventApplied(false, 0)
            return
        }

        // A body that is not a JSON object throws here and falls through to the failure call
        // below, the same as a false or missing "success".
        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false)) {
                // The value under "count" is passed on. A missing or non-numeric
                // value gives 0.
                val count = json.optInt("count")
                listener.onSSApiEventApplied(true, count)
                return
            }
        } catch (e: Exception) {
        }

        listener.onSSApiEventApplied(false, 0)
    }

}
