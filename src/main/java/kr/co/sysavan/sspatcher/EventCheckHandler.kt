/*
 * Parses the reply to an event check and reports a success flag and a count to the listener. The
 * count is 0 whenever the check fails.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventCheckListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class EventCheckHandler(private val listener: OnSSApiEventCheckListener) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiEventCheck(false, 0)
            return
        }

        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false)) {
                // optInt gives 0 when "count" is absent or not numeric, so a successful check can
                // also report 0.
                val count = json.optInt("count")
                listener.onSSApiEventCheck(true, count)
                return
            }
        } catch (e: Exception) {
        }

        listener.onSSApiEventCheck(false, 0)
    }

}
