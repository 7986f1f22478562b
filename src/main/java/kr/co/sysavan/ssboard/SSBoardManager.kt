/*
 * Opens the board in one of two ways. It can start an activity for a result, with the config
 * carried as a JSON string extra, or show a dialog that holds the config object itself. It can
 * also rebuild a config from a launch intent's data URI.
 */
package kr.co.sysavan.ssboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlin.jvm.JvmStatic

object SSBoardManager {
    var DEBUG = false

    private var appContext: Context? = null

    private var appCmsID: String? = null

    @JvmStatic
    fun initialize(context: Context, cmsId: String) {
        appContext = context.applicationContext
        this.appCmsID = cmsId
    }

    @JvmStatic
    fun startSSBoardActivity(act: Activity, requestCode: Int, config: SSBoardRequestConfig) {
        val intent = Intent(act, SSBoardActivity::class.java)
        // Only map entries survive as JSON, so the result listener and the writing flag are not
        // passed to the activity.
        intent.putExtra("config", config.toJSONString())
        act.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun startSSBoardDialog(context: Context, config: SSBoardRequestConfig): SSBoardDialog {
        val dialog = SSBoardDialog(context, config)
        dialog.show()
        return dialog
    }

    /**
     * intent를 이용해 requestconfig로 다시 복구함.
     */
    @JvmStatic
    fun getBoardRequestConfigFromIntent(intent: Intent): SSBoardRequestConfig {
        val config = SSBoardRequestConfig()

        val uri = intent.data
        // act must equal board, ignoring case; otherwise the config keeps only the default url.
        // Every query parameter, act included, is copied, and then url is reset, so any url
        // parameter is overwritten.
        if (uri != null && "board".equals(uri.getQueryParameter("act"), true))
        {
            config.put(uri)
            config.setUrl(SSBoardRequestConfig.DEFAULT_URL)
        }
        return config
    }
}
