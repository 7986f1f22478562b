/*
 * Shows a full-screen translucent dialog that hosts an SSBoardWebView built from the request
 * config. Commands from the web view decide whether Back closes the dialog and can ask it to
 * close. Any dismissal ends in onDismiss, which calls onClose on the config's result listener.
 */
package kr.co.sysavan.ssboard

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

class SSBoardDialog(context: Context, config: SSBoardRequestConfig) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), DialogInterface.OnDismissListener {
    private lateinit var boardWebView: SSBoardWebView
    private var requestConfig = config
    /**
     * Set by the web view's command. While false, Back is swallowed without closing the dialog.
     */
    private var enableBackButton = true

    init {
        setOnDismissListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ssboard_dlg)

        boardWebView = findViewById(R.id.board_webview)

        boardWebView.initializeWebView(requestConfig, object : SSBoardWebView.OnSystemCommandListener {
            override fun onCommandEnableBackButton(enable: Boolean) {
                enableBackButton = enable
            }

            override fun onCommandClose() {
                postDismiss()
            }
        })
    }

    /**
     * Back is always consumed here, so the default cancel never runs. Other keys go on to Dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (enableBackButton) {
                postDismiss()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Posts dismiss to the main looper through the shared handler, so it can be requested from any
     * thread.
     */
    fun postDismiss() {
        handler.post { dismiss() }
    }

    override fun onDismiss(dialog: DialogInterface) {
        requestConfig.boardResultListener?.onClose()
    }

    companion object {
        private val handler = Handler(Looper.getMainLooper())
    }
}
