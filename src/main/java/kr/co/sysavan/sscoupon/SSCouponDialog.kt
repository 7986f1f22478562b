/*
 * Shows the coupon web view in a full-screen translucent dialog. Commands from the page switch the
 * hardware back key on or off and ask for a close. Both close paths go through postDismiss. Every
 * dismissal, however it is triggered, reaches onDismiss, which tells the config's register result
 * listener.
 */
package kr.co.sysavan.sscoupon

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View

class SSCouponDialog(context: Context, config: SSCouponRequestConfig) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
        DialogInterface.OnDismissListener {
    lateinit var couponWebView: SSCouponWebView
    /**
     * Starts true, so the back key closes the dialog until the page turns it off.
     */
    var enableBackButton = true
    var couponConfig: SSCouponRequestConfig

    init {
        this.couponConfig = config
        setOnDismissListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sscoupon_dlg)

        couponWebView = findViewById<View>(R.id.coupon_webview) as SSCouponWebView
        couponWebView.initializeWebView(couponConfig, object : SSCouponWebView.OnSystemCommandListener {
            override fun onCommandEnableBackButton(enable: Boolean) {
                enableBackButton = enable
            }

            override fun onCommandClose() {
                postDismiss()
            }
        })
    }

    /**
     * Back is always consumed, so while it is turned off the key does nothing instead of falling
     * through to the default cancel.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // hw back button에 대한 처리를 진행한다.
            if (enableBackButton) {
                postDismiss()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun postDismiss() {
        // The dismiss is queued on the handler rather than run inside the key or web view
        // callback.
        handler.post(object : Runnable {
            override fun run() {
                dismiss()
            }
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        val listener = couponConfig.registerResultListener
        listener?.onClose()
    }

    companion object {
        /**
         * One handler is shared by all dialogs, and Handler() binds to the looper of the thread
         * that first initializes this companion.
         */
        private val handler = Handler()
    }
}
