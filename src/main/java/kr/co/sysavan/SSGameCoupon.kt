/*
 * Opens the coupon registration web dialog and passes each registration result to native code
 * through onSSGameCouponRegister. Both show methods build an SSCouponRequestConfig that identifies
 * the player by private key or by device id. They pack the alternating key/value arguments into a
 * JSON "condition", then post the dialog start to the main-thread handler. setActivity and
 * setQueueMessage must be called first: with no activity the dialog is silently skipped, and with
 * no queue the results are never delivered.
 */
package kr.co.sysavan

import android.app.Activity
import android.os.Handler
import android.os.Looper

import kotlin.jvm.JvmStatic

import kr.co.sysavan.sscoupon.SSCouponManager
import kr.co.sysavan.sscoupon.SSCouponRegisterResultListener
import kr.co.sysavan.sscoupon.SSCouponRequestConfig
import kr.co.sysavan.sscoupon.SSCouponWebView
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSApi
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.SSUDID

import org.json.JSONException
import org.json.JSONObject

object SSGameCoupon {

    // Public ===========================================================================================================================================
    fun setActivity(act: Activity) {
        activity = act
    }

    fun setQueueMessage(q: CommonGLQueueMessage) {
        queueMessage = q
    }

    fun showRegisterPage(receivedUrl: String, vararg values: String) {
        val apiKey = SSApi.inst().getPrivateKey()

        val config = SSCouponRequestConfig()
        config.setUrl("https://coupon.cleve.re/webview/v1/").setPublisher("sysavan")
        // An empty private key falls back to the device id. If no activity is set either, neither
        // identity is put into the config.
        if (apiKey.length == 0) {
            activity?.let { config.setDeviceId(SSUDID.getSSUDID(it)) }
        } else {
            config.setPlayerKey(apiKey)
        }

        config.put("auto", "auto")
        config.put("overview", "true")
        config.put("overwriteuseragent", "false")
        config.setRegisterResultListener(mCouponListener)

        val jo = JSONObject()
        try {
            var i = 0
            // Arguments are read as name/value pairs. Example: ("a","1","b") gives {"a":"1"},
            // because the unpaired trailing "b" is dropped. A repeated name keeps its last value.
            while (i < values.size) {
                if (i + 1 < values.size) {
                    jo.put(values[i], values[i + 1])
                } else break
                i = i + 2
            }
        } catch (e: JSONException) {
        }

        config.put("condition", jo.toString())
        var runnable = Runnable {
            activity?.let { startCouponDialog(it, config) }
        }

        // The dialog is started on the main looper. The activity is read when the runnable runs,
        // not when it is posted.
        handler.post(runnable)
    }

    fun showRegisterPageWithTimeZone(receivedUrl: String, timezoneOffset: String, vararg values: String) {
        val apiKey = SSApi.inst().getPrivateKey()

        val config = SSCouponRequestConfig()
        config.setUrl("https://coupon.cleve.re/webview/v1/").setPublisher("sysavan")
        if (apiKey.length == 0) {
            activity?.let { config.setDeviceId(SSUDID.getSSUDID(it)) }
        } else {
            config.setPlayerKey(apiKey)
        }

        config.put("auto", "auto")
        config.put("overview", "true")
        config.put("overwriteuseragent", "false")
        config.setRegisterResultListener(mCouponListener)

        val jo = JSONObject()
        try {
            var i = 0
            while (i < values.size) {
                if (i + 1 < values.size) {
                    jo.put(values[i], values[i + 1])
                } else {
                    break
                }
                i = i + 2
            }
        } catch (e: JSONException) {
        }

        config.put("condition", jo.toString())
        // This is the only difference from showRegisterPage: the given offset is also sent as
        // tz_offset.
        config.put("tz_offset", timezoneOffset)
        var runnable = Runnable {
            activity?.let { startCouponDialog(it, config) }
        }

        handler.post(runnable)
    }

    // The coupon store is opened on the first page, with the game's CMS id as the app id.
    private fun startCouponDialog(act: Activity, config: SSCouponRequestConfig) {
        // SSCouponManager is initialized only once, on the first dialog, while its appId is still
        // null.
        if (SSCouponManager.appId == null) {
            SSCouponManager.initialize(act, SSPatcher.inst().CMSID, act.packageName)
        }
        SSCouponManager.startSSCouponDialog(act, config)
    }

    // External ===========================================================================================================================================
    @JvmStatic
    external fun onSSGameCouponRegister(succ: Boolean, itemId: String?)

    // Fields ===========================================================================================================================================
    private var activity: Activity? = null

    private var queueMessage: CommonGLQueueMessage? = null
    private val mCouponListener: SSCouponRegisterResultListener = object : SSCouponRegisterResultListener {
        override fun onRegisterResultSuccess(webView: SSCouponWebView, cpn: SSCouponManager.SSCoupon, nextUrl: String): Boolean {
            // The item id is read here, before posting, so the queued call does not touch the
            // coupon object later.
            val itemId = cpn.itemID
            queueMessage?.let { qm -> qm.run (Runnable { onSSGameCouponRegister(true, itemId) }) }
            return false
        }

        override fun onRegisterResultFailed(webView: SSCouponWebView, result: String?, nextUrl: String): Boolean {
            // A failure is reported with an empty item id, and the failure's result text is not
            // passed on.
            queueMessage?.let { qm -> qm.run (Runnable { onSSGameCouponRegister(false, "") })}
            return false
        }

        override fun onClose() {}
    }

    /**
     * Bound to the main looper, so the dialog is started on the UI thread whichever thread calls
     * the show methods.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    interface SSGameCouponQueueMessage : CommonGLQueueMessage {}
}
