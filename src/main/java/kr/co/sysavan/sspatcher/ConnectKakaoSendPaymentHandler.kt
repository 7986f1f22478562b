/*
 * Turns the server's reply to a send-payment call into one true or false callback. It reports true
 * only when the body parses as a JSON object whose "success" field is true.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSApi.OnSSApiConnectKakaoSendPaymentListener
import kr.co.sysavan.sspatcher.SSApi.ResponseHandler
import org.json.JSONObject

class ConnectKakaoSendPaymentHandler(val listener: OnSSApiConnectKakaoSendPaymentListener) : ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        if (!httpOk || response.isEmpty()) {
            listener.onSSApiConnectkakaoSendPayment(false)
            return
        }

        try {
            val json = JSONObject(response)
            if (json.optBoolean("success", false)) {
                listener.onSSApiConnectkakaoSendPayment(true)
                return
            }
        } catch (e: Exception) {
        }

        // This is reached when parsing throws or when "success" is false or missing.
        listener.onSSApiConnectkakaoSendPayment(false)
    }
}
