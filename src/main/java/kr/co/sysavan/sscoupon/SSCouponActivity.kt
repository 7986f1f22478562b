/*
 * Hosts the coupon web view as an activity: it rebuilds the request config from the JSON in the
 * "config" extra, which startSSCouponActivity writes, and finishes when the page sends a close
 * command.
 */
package kr.co.sysavan.sscoupon

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import org.json.JSONObject

class SSCouponActivity : Activity() {

    lateinit var couponWebView: SSCouponWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sscoupon_dlg)
        val intent = intent
        val couponConfig = SSCouponRequestConfig()
        try {
            // A missing extra becomes an empty string, which org.json cannot parse; the error is
            // logged and the web view gets an empty config.
            couponConfig.put(JSONObject(intent.getStringExtra("config") ?: ""))
        } catch (e: Exception) {
            Log.e("sscoupon", "", e)
        }

        couponWebView = findViewById<View>(R.id.coupon_webview) as SSCouponWebView
        couponWebView.initializeWebView(couponConfig, object : SSCouponWebView.OnSystemCommandListener {
            // Back-button commands from the page are ignored here.
            override fun onCommandEnableBackButton(enable: Boolean) {
                // noop
            }

            override fun onCommandClose() {
                finish()
            }
        })
    }
}
