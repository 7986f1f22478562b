/*
 * Reports a recommend-event application to the same listener type used for direct event applies.
 * It passes a success flag and the server's count, or 0 when anything fails.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventApplyListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class RecommendEventApplyHandler(private val listener: OnSSApiEventApplyListener) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiEventApplied(false, 0)
            return
        }

        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false)) {
                // A missing "count" gives 0 even on success.
                val count = json.optInt("count")
                listener.onSSApiEventApplied(true, count)
                return
            }
        } catch (e: Exception) {
        }

        listener.onSSApiEventApplied(false, 0)
    }

}
