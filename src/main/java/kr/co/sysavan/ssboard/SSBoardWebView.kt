package kr.co.sysavan.ssboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import kr.co.sysavan.sspatcher.SSLog

/**
 * The board page: loads config.makeURL and turns the page's `ssboard://…?action=` commands (close,
 * set) into the holder's OnSystemCommandListener calls, as SSCouponWebView does for coupons.
 */
class SSBoardWebView : RelativeLayout {
    /**
     * Installed by initializeWebView; it sends each navigation through loadUrl and keeps the two
     * overlays in step with page loading.
     */
    inner class SSBoardWebViewClient : WebViewClient() {
        private var lastUrl = ""
        private var lastTime: Long = 0

        /**
         * lastUrl and lastTime are updated on every request, so identical requests that keep
         * arriving less than 2 seconds apart keep being loaded directly. For example, a close
         * command at 0 ms is processed, but the same command at 1500 ms and again at 3000 ms is
         * loaded instead.
         */
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            val curTime = System.currentTimeMillis()
            // the same url requested again within 2 seconds is loaded directly instead of being processed
            val repeated = url.equals(lastUrl, ignoreCase = true) && curTime < lastTime + 2000
            lastTime = curTime
            lastUrl = url
            if (!repeated && url.startsWith("ssboard://")) processBoardCommand(url) else loadUrl(url)
            CookieSyncManager.getInstance().sync()
            // Returning true stops the web view's own navigation, so ordinary pages are also
            // loaded through loadUrl and the loading overlay shows for them.
            return true
        }

        override fun onReceivedError(wv: WebView, errCode: Int, des: String, failUrl: String) {
            super.onReceivedError(wv, errCode, des, failUrl)
            SSLog.i(TAG, "onReceivedError ercode:$errCode des:$des failUrl:$failUrl")
            // The failure overlay stays up until the next loadUrl hides it.
            layoutLoadingFail.visibility = View.VISIBLE
        }

        override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            // The loading overlay is shown here and hidden again in onPageFinished.
            layoutLoadingNow.visibility = View.VISIBLE
        }

        override fun onPageFinished(wv: WebView, url: String) {
            super.onPageFinished(wv, url)
            CookieSyncManager.getInstance().sync()
            layoutLoadingNow.visibility = View.GONE
        }

        private fun processBoardCommand(url: String) {
            val parseUri = Uri.parse(url)
            // A missing action becomes empty and matches neither command, so the request does
            // nothing.
            val action = parseUri.getQueryParameter("action") ?: ""
            if (action.equals("close", ignoreCase = true)) {
                systemCommandListener?.onCommandClose()
            } else if (action.equals("set", ignoreCase = true)) {
                val enableBackbutton = !"false".equals(parseUri.getQueryParameter("enable_backbutton"), ignoreCase = true)
                val nextUrl = parseUri.getQueryParameter("load_url") ?: ""
                systemCommandListener?.onCommandEnableBackButton(enableBackbutton)
                if (nextUrl.isNotEmpty()) {
                    // The load is posted to the main looper, so it starts after the current client
                    // callback has returned.
                    boardHandler.post { loadUrl(nextUrl) }
                }
            }
        }
    }

    interface OnSystemCommandListener {
        fun onCommandClose()
        fun onCommandEnableBackButton(enabled: Boolean)
    }

    private var systemCommandListener: OnSystemCommandListener? = null
    private val boardHandler = Handler(Looper.getMainLooper())
    private lateinit var webView: WebView
    private lateinit var layoutLoadingNow: View
    private lateinit var layoutLoadingFail: View

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    /**
     * Every constructor calls this, and the lateinit views are set here before anything else can
     * use them.
     */
    private fun initialize(context: Context) {
        // the board shares the coupon page's frame: web view, loading and load-failed overlays
        addView(inflate(context, R.layout.sscoupon_webview, null))
        webView = findViewById(R.id.wv_main)
        webView.setBackgroundColor(Color.BLACK)
        layoutLoadingNow = findViewById(R.id.rl_loading_now)
        layoutLoadingFail = findViewById(R.id.rl_loading_failed)
        findViewById<View>(R.id.btn_ok).setOnClickListener { systemCommandListener?.onCommandClose() }
        // Retry reloads the web view's current URL; when the web view has none, nothing happens.
        findViewById<View>(R.id.btn_retry).setOnClickListener { webView.url?.let { loadUrl(it) } }
        layoutLoadingFail.visibility = View.GONE
    }

    /**
     * Until this runs, systemCommandListener is null, so page commands and the OK button have no
     * effect.
     */
    fun initializeWebView(config: SSBoardRequestConfig, commandListener: OnSystemCommandListener) {
        // The config value must be the text true, in any letter case; it turns on overview mode
        // and the wide viewport together.
        val overview = "true".equals(config[SSBoardRequestConfig.OVERVIEWMODE_KEY], ignoreCase = true)
        webView.settings.run {
            javaScriptEnabled = true
            setDomStorageEnabled(true)
            setSupportZoom(false)
            loadWithOverviewMode = overview
            useWideViewPort = overview
            cacheMode = WebSettings.LOAD_NO_CACHE
            if ("true".equals(config[SSBoardRequestConfig.OVERWRITEUSERAGENT_KEY], ignoreCase = true)) {
                userAgentString = SSBoardRequestConfig.USER_AGENT
            }
        }
        webView.webViewClient = SSBoardWebViewClient()
        systemCommandListener = commandListener
        // History is cleared before the first load so that back navigation cannot return to an
        // earlier board page.
        webView.clearHistory()
        loadUrl(config.makeURL(context))
    }

    /**
     * Every load, including retries and links followed in the page, first hides the failure
     * overlay and shows the loading one.
     */
    private fun loadUrl(url: String) {
        layoutLoadingFail.visibility = View.GONE
        layoutLoadingNow.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    companion object {
        private const val TAG = "ssboard"
    }
}
