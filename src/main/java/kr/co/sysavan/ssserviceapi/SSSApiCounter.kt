/*
 * Wraps a remote counter resource: reads a counter by key, and writes its value, title and
 * password as a form, reporting each result to a listener. Both request methods build
 * "<apiUrl>/counter/<key>" and pass it to SSServiceApi.createHttpRequestTask with the shared
 * application context. Each turns the handler's (succ, body) into either a parsed JSONObject or a
 * failure callback. The companion holds that context and the lazily created singleton. initialize
 * must run before any request, because context is lateinit and reading it earlier throws.
 */
package kr.co.sysavan.ssserviceapi

import android.content.Context
import kr.co.sysavan.sspatcher.SSLog
import okhttp3.FormBody
import org.json.JSONObject
import java.util.Locale

class SSSApiCounter {

    /**
     * Base URL for both requests; starts at the companion constant and can be replaced through
     * setUrl.
     */
    private var apiUrl = SSSAPI_COUNTER_URL

    @Synchronized
    fun setUrl(url: String) {
        apiUrl = url
    }

    fun counterDetailGet(key: String, listener: OnSSSApiCounterDetailGetListener) {
        val url = String.format("%s/counter/%s", apiUrl, key)
        SSServiceApi.createHttpRequestTask(context, url, null, object : SSSApiHttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                // The listener gets (false, key, null) when the request failed, the body is null
                // or the body is not a JSON object.
                if (succ && body != null) {
                    try {
                        // return skips the failure callback; an exception from JSONObject or from
                        // the listener is logged and falls through to it.
                        listener.onSSSApiCounterDetailGet(true, key, JSONObject(body))
                        return
                    } catch (e: Exception) {
                        SSLog.e(TAG, "", e)
                    }

                }

                listener.onSSSApiCounterDetailGet(false, key, null)
            }
        })
    }

    fun counterDetailSet(key: String, value: Int, title: String, password: String, listener: OnSSSApiCounterDetailSetListener) {
        val url = String.format("%s/counter/%s", apiUrl, key)

        val formBuilder = FormBody.Builder()
        // Locale.US keeps the number in ASCII digits, so 5 is sent as "5" whatever the device
        // locale.
        formBuilder.add("value", String.format(Locale.US, "%d", value))
        formBuilder.add("title", title)
        formBuilder.add("password", password)

        SSServiceApi.createHttpRequestTask(context, url, formBuilder.build(), object : SSSApiHttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        listener.onSSSApiCounterDetailSet(true, key, JSONObject(body))
                        return
                    } catch (e: Exception) {
                        SSLog.e(TAG, "", e)
                    }

                }

                listener.onSSSApiCounterDetailSet(false, key, null)
            }
        })
    }

    interface OnSSSApiCounterDetailGetListener {
        fun onSSSApiCounterDetailGet(succ: Boolean, key: String, json: JSONObject?)
    }

    interface OnSSSApiCounterDetailSetListener {
        fun onSSSApiCounterDetailSet(succ: Boolean, key: String, json: JSONObject?)
    }

    companion object {
        private const val TAG = "sssapi_counter"
        const val SSSAPI_COUNTER_URL = "https://api.sysavan.co.kr"
        private const val SSSAPI_COUNTER_FOR_ANDROID_VERSION = 1

        private lateinit var context: Context
        private lateinit var instance: SSSApiCounter

        @JvmStatic
        fun initialize(c: Context) {
            // Stores the application context, not the caller's own, in the static field.
            context = c.applicationContext

            SSServiceApi.initialize(context)

            // The stored version is only raised: a stored 0 becomes 1, while 1 or more is left
            // unchanged.
            val lastVersion = SSServiceApi.getLastVersionSSSApiForAndroid("counter")
            if (lastVersion < SSSAPI_COUNTER_FOR_ANDROID_VERSION) {
                SSServiceApi.setLastVersionSSSApiForAndroid("counter", SSSAPI_COUNTER_FOR_ANDROID_VERSION)
            }
        }

        @JvmStatic
        @Synchronized
        fun inst(): SSSApiCounter {
            // Synchronized, so concurrent first calls create just one instance.
            if (!::instance.isInitialized) {
                instance = SSSApiCounter()
            }

            return instance
        }
    }

}
