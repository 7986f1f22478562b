/*
 * Maps a metadata-write reply to a boolean callback that is true only for a JSON object with
 * "success" set to true.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerSetMetaListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class PlayerSetMetaHandler(val listener: OnSSApiPlayerSetMetaListener) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiPlayerSetMeta(false)
            return
        }

        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false)) {
                listener.onSSApiPlayerSetMeta(true)
                return
            }
        } catch (e: Exception) {
        }

        // Parse errors, a false or absent "success" and non-object bodies all end up here.
        listener.onSSApiPlayerSetMeta(false)
    }
}
