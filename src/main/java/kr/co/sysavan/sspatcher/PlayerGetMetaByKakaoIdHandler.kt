/*
 * Validates a metadata reply as a JSON object and forwards it as a string with a tag, which the
 * response's "_tag" can replace. Failure gives null data and the constructor tag.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerGetMetaByConnectIdListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class PlayerGetMetaByKakaoIdHandler(private val listener: OnSSApiPlayerGetMetaByConnectIdListener, private val tag: String) : ResponseHandler {

    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        try {
            val json = JSONObject(response)
            // On success the tag comes from the response's "_tag", or is the constructor tag when
            // absent.
            val callbackTag = json.optString("_tag", tag)
            listener.onSSApiPlayerGetMetaByConnectId(true, json.toString(), callbackTag)
            return
        } catch (e: Exception) {
        }

        // Only a body that fails to parse as a JSON object reaches this line, because a successful
        // parse always returns above.
        listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
    }

}
