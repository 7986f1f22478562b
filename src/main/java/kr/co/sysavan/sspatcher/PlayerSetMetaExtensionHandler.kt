/*
 * Reads a metadata-write reply and, on success, extracts the JSON object stored under the key
 * given at construction. It hands that object to the listener as a string with a tag.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerSetMetaExtensionListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class PlayerSetMetaExtensionHandler(private val realGetKey: String, private val listener: OnSSApiPlayerSetMetaExtensionListener, private val tag: String) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }

        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false)) {
                // getJSONObject throws when realGetKey is missing or is not an object, so a
                // "success" reply without it still ends in the failure call.
                val result = json.getJSONObject(realGetKey)
                // On success the tag comes from the response, or is the caller's tag when absent.
                val callbackTag = json.optString("_tag", tag)
                listener.onSSApiPlayerSetMetaExtension(true, result.toString(), callbackTag)
                return
            }
        } catch (e: Exception) {
        }

        listener.onSSApiPlayerSetMetaExtension(false, null, tag)
    }
}
