/*
 * Filters a JSON array of events down to those the player can still apply to, then hands the
 * filtered array to the listener.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventListListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONArray

class EventListHandler(private val listener: OnSSApiEventListListener) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiEventList(false, null)
            return
        }

        try {
            val list = JSONArray(response)

            val eventList = JSONArray()
            for (i in 0..list.length() - 1) {
                // Entries that are not JSON objects are skipped.
                val obj = list.optJSONObject(i) ?: continue

                // An event is kept if it allows multiple applications or has not been applied yet.
                // For example, applied_count 2 without allow_multiple drops the event, while a
                // missing applied_count keeps it.
                if (obj.optBoolean("allow_multiple", false) || obj.optInt("applied_count", 0) == 0) {
                    eventList.put(obj)
                }
            }
            listener.onSSApiEventList(true, eventList)
            return
        } catch (e: Exception) {
        }

        listener.onSSApiEventList(false, null)
    }

}
