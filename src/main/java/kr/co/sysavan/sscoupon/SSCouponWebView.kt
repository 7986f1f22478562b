package kr.co.sysavan.sscoupon

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.HashMap

import kr.co.sysavan.sspatcher.SSLog

import org.json.JSONObject

class SSCouponWebView : RelativeLayout {
    inner class SSCouponWebViewClient : WebViewClient() {
        /**
         * Remembers the previous navigation request for the two-second repeat check. Each client
         * instance keeps its own values, so the client created in initializeWebView starts with an
         * empty URL and time zero.
         */
        private var lastUrl = ""
        private var lastTime: Long = 0
        private val TAG = "webclient"

        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            val curTime = System.currentTimeMillis()
            var needLoad = true
            // the same url requested again within 2 seconds is loaded directly instead of being processed;
            // a repeated coupon command is dropped
            if (url.equals(lastUrl, ignoreCase = true)) {
                // Example: lastTime is 10000 and the same URL arrives at 11500; 11500 < 12000, so
                // the request counts as a repeat. At 12500 it is processed. The Long is promoted
                // to Float for the comparison.
                if (curTime < lastTime + 2000f) needLoad = false
            }
            // Updated even when the request is a repeat, so the two-second window is measured from
            // the latest request, not the first.
            lastTime = curTime
            lastUrl = url
            if (needLoad) {
                SSLog.i(SSCouponWebView.TAG, "urlLoading: $url")
                if (url.startsWith("sscoupon://")) processCouponCommand(
                    url
                ) else loadUrl(url, false)
            } else if (!url.startsWith("sscoupon://")) {
                loadUrl(url, false)
            }
            CookieSyncManager.getInstance().sync()
            // Returning true stops the WebView from navigating on its own. Every followed link
            // therefore passes through loadUrl, which adds extraHeader and shows the loading
            // panel.
            return true
        }

        override fun onLoadResource(wv: WebView, url: String) {
            super.onLoadResource(wv, url)
        }

        override fun onReceivedError(
            wv: WebView,
            errCode: Int,
            des: String,
            failUrl: String
        ) {
            super.onReceivedError(wv, errCode, des, failUrl)
            SSLog.i(
                SSCouponWebView.TAG,
                "onReceivedError ercode:$errCode des:$des failUrl:$failUrl weburl:${wv.url}"
            )
            // Clearing the flag here means the onPageFinished that follows the error will not hide
            // the failure panel.
            loadingUrlNow = false
            setLoadingFailPageVisible(true)
        }

        override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            SSLog.d(SSCouponWebView.TAG, "onPageStarted url: $url $favicon")
            setLoadingNowPageVisible(true)
        }

        override fun onPageFinished(wv: WebView, url: String) {
            super.onPageFinished(wv, url)
            SSLog.d(SSCouponWebView.TAG, "onPageFinished url: $url")
            CookieSyncManager.getInstance().sync()
            // The failure panel is hidden only when a load started by loadUrl or reloadUrl
            // finishes without an error clearing the flag first.
            if (loadingUrlNow) {
                loadingUrlNow = false
                setLoadingFailPageVisible(false)
            }
            // The clearHistory in loadUrl runs before the new page enters history, so it is
            // repeated once that page finishes. The flag is reset after any finish, whether or not
            // history was cleared.
            if (pendingClearHistory) {
                wv.clearHistory()
            }
            pendingClearHistory = false
            setLoadingNowPageVisible(false)
        }

        /**
         * A missing parameter becomes "", so the comparisons and listener arguments below never
         * receive null.
         */
        fun getSafeQueryParameter(uri: Uri, key: String): String {
            val value = uri.getQueryParameter(key)
            return value ?: ""
        }

        private fun processCouponCommand(url: String) {
            val parseUri = Uri.parse(url)
            if (SSCouponManager.DEBUG) {
                SSLog.d(
                    SSCouponWebView.TAG,
                    "processCouponCommand  host: ${parseUri.host} query: ${parseUri.query}"
                )
                Toast.makeText(context, "${parseUri.query}", Toast.LENGTH_SHORT).show()
            }
            var action = getSafeQueryParameter(parseUri, "action")
            // Actions are matched ignoring case; a missing or unknown action does nothing.
            if (action.equals("register", true)) {
                val status = getSafeQueryParameter(parseUri, "status")
                val nextUrl = getSafeQueryParameter(parseUri, "next_url")
                val itemId = getSafeQueryParameter(parseUri, "item_id")
                val couponCode = getSafeQueryParameter(parseUri, "coupon_code")
                // Posted to the main-looper handler, so storing the coupon, calling the listener
                // and loading run after shouldOverrideUrlLoading has returned.
                couponHandler.post {
                    val success: Boolean
                    // Only a status of "success" in any case takes this branch. Any other status,
                    // including an empty one, goes to the failed branch, which receives the status
                    // as given.
                    if ("success" == status || "success".equals(status, ignoreCase = true)) {
                        // The coupon is stamped with the current time in milliseconds.
                        val newCoupon = SSCouponManager.SSCoupon(
                            couponCode,
                            itemId,
                            Calendar.getInstance().timeInMillis
                        )
                        SSCouponManager.addCoupon(newCoupon)
                        success = registerResultListener?.onRegisterResultSuccess(
                            this@SSCouponWebView, newCoupon, nextUrl
                        ) ?: false
                    } else {
                        success = registerResultListener?.onRegisterResultFailed(
                            this@SSCouponWebView, status, nextUrl
                        ) ?: false
                    }
                    // A listener returning true takes over navigation. If it returns false or no
                    // listener is set, next_url is loaded; an empty next_url shows the loading
                    // panel but loads nothing.
                    if (!success) {
                        loadUrl(nextUrl, false)
                    }
                }
            } else if (action.equals("close", ignoreCase = true)) {
                systemCommandListener?.onCommandClose()
            } else if (action.equals("set", ignoreCase = true)) {
                val enableBackbuttonStr = getSafeQueryParameter(parseUri, "enable_backbutton")
                val nextUrl = getSafeQueryParameter(parseUri, "load_url")
                // Defaults to enabled, so a missing parameter or any value other than "false"
                // (ignoring case) keeps the back button on. The listener is told the result on
                // every set command.
                var enableBackbutton = true
                if ("false" == enableBackbuttonStr || "false".equals(
                        enableBackbuttonStr,
                        ignoreCase = true
                    )
                ) {
                    enableBackbutton = false
                }
                systemCommandListener?.onCommandEnableBackButton(
                    enableBackbutton
                )
                // load_url is optional; when it is present, the load is posted to the main looper
                // like the register branch.
                if (nextUrl.isNotEmpty()) {
                    couponHandler.post { loadUrl(nextUrl, false) }
                }
            } else if (action.equals("check_alreadyused", ignoreCase = true)) {
                val couponCode = getSafeQueryParameter(parseUri, "coupon_code")
                val itemId = getSafeQueryParameter(parseUri, "item_id")
                val yesUrl = getSafeQueryParameter(parseUri, "yes_next_url")
                val noUrl = getSafeQueryParameter(parseUri, "no_next_url")
                // The lookup uses only coupon_code; item_id is only passed on to the listener.
                val hasCoupon = SSCouponManager.hasCoupon(couponCode)
                if (SSCouponManager.DEBUG) {
                    Toast.makeText(context, "hasCoupon : $hasCoupon", Toast.LENGTH_SHORT).show()
                }
                val success =
                    checkAlreadyUsedResultListener?.onCheckAlreadyUsedResult(
                        this@SSCouponWebView, couponCode, itemId, yesUrl, noUrl
                    ) ?: false
                // Unlike register, this branch runs directly inside the callback. Without a
                // listener, or when it returns false, yes_next_url is loaded if the coupon is
                // stored and no_next_url if it is not.
                if (!success) {
                    if (hasCoupon) {
                        loadUrl(yesUrl, false)
                    } else {
                        loadUrl(noUrl, false)
                    }
                }
            }
        }
    }

    private var systemCommandListener: OnSystemCommandListener? = null
    private var registerResultListener: SSCouponRegisterResultListener? = null
    private var checkAlreadyUsedResultListener: SSCouponCheckAlreadyUsedResultListener? = null
    /**
     * Main-looper handler used to defer command handling out of shouldOverrideUrlLoading.
     */
    private val couponHandler = Handler(Looper.getMainLooper())
    private lateinit var progressDlg: ProgressDialog
    /**
     * Set by loadUrl and reloadUrl; cleared by onReceivedError or by a finished page.
     */
    private var loadingUrlNow = false
    /**
     * Sent with every loadUrl request; nothing in this class adds entries.
     */
    private val extraHeader: HashMap<String, String> = HashMap()
    /**
     * Raised by a first-step loadUrl and consumed by the next onPageFinished.
     */
    private var pendingClearHistory = false
    private lateinit var webView: WebView
    private lateinit var layoutLoadingFail: RelativeLayout

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        initialize(context)
    }

    /**
     * All constructors call this, so the child views exist before any other method uses them. The
     * OK button reads systemCommandListener at click time, so it does nothing until
     * initializeWebView has stored one.
     */
    private fun initialize(context: Context) {
        addView(inflate(context, R.layout.sscoupon_webview, null))
        webView = findViewById(R.id.wv_main)
        webView.setBackgroundColor(Color.BLACK)
        layoutLoadingFail = findViewById(R.id.rl_loading_failed)
        findViewById<View>(R.id.btn_ok).setOnClickListener {
            systemCommandListener?.onCommandClose()
        }
        findViewById<View>(R.id.btn_retry).setOnClickListener { reloadUrl() }
        setLoadingFailPageVisible(false)
    }

    fun initializeWebView(
        config: SSCouponRequestConfig,
        commandListener: OnSystemCommandListener
    ) {
        // Each config flag is on only when its value is "true" ignoring case; any other value or a
        // missing entry leaves it off.
        val overview = "true".equals(config.get("overview"), ignoreCase = true)
        val overwriteUserAgent =
            "true".equals(config.get("overwriteuseragent"), ignoreCase = true)
        webView.run {
            settings.run {
                javaScriptEnabled = true
                // WebSettings has no client property, so this assigns the WebView's client; each
                // call installs a fresh client with empty repeat-check state.
                webViewClient = SSCouponWebViewClient()
                setDatabaseEnabled(true)
                setDomStorageEnabled(true)
                setSupportZoom(false)
                setJavaScriptCanOpenWindowsAutomatically(true)
                setSupportMultipleWindows(true)
                // The single overview flag drives both overview mode and the wide viewport.
                loadWithOverviewMode = overview
                useWideViewPort = overview
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            isVerticalFadingEdgeEnabled = false
            isHorizontalFadingEdgeEnabled = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            if (overwriteUserAgent) {
                settings.userAgentString = "SSCoupon_aos"
            }
            requestFocus(View.FOCUS_DOWN)
            setOnTouchListener { v: View, aEvent: MotionEvent ->
                // keep the web view focused so text inputs can receive the keyboard
                when (aEvent.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) {
                        v.requestFocus()
                    }
                }
                // Returning false lets the WebView still handle the touch itself.
                false
            }
            setBackgroundColor(Color.DKGRAY)
            // WebView timers are process-wide, so this resumes them for every WebView in the app.
            resumeTimers()
        }
        systemCommandListener = commandListener
        registerResultListener = config.registerResultListener
        checkAlreadyUsedResultListener = config.checkAlreadyUsedResultListener
        // Example: a url entry of "base" with parameters "a=1" gives "base?a=1".
        val url = config["url"].toString() + "?" + config.makeURLParameters(context)
        // true marks this as the first step, so history is cleared and cleared again when the page
        // finishes.
        loadUrl(url, true)
    }

    /**
     * Empty string while no page has been loaded.
     */
    val currentUrl: String
        get() = webView.url ?: ""

    /** 액티비티가 넘어갈 때 호출하자  */
    fun stopLoad() {
        webView.stopLoading()
    }

    // 액티비티나 웹뷰가 종료될 때 호출하자.
    @Synchronized
    fun destroyWebView() {
        webView.destroy()
    }

    fun loadUrl(url: String, fromFirstStep: Boolean) {
        var targetUrl = url
        if (fromFirstStep) {
            webView.clearHistory()
            pendingClearHistory = true
        }
        loadingUrlNow = true
        setLoadingNowPageVisible(true)
        if (url == webView.url) {
            targetUrl = webView.url ?: ""
        }
        // An empty URL is skipped, but the loading flag and panel set above stay on until a later
        // page finishes or fails.
        if (targetUrl.isNotEmpty()) {
            webView.loadUrl(targetUrl, extraHeader)
        }
    }

    /**
     * Used by the retry button. It captures the current URL, steps back once, then reloads the
     * captured URL through loadUrl without clearing history.
     */
    fun reloadUrl() {
        loadingUrlNow = true
        setLoadingNowPageVisible(true)
        var targetUrl = webView.url ?: ""
        webView.goBack()
        if (targetUrl.isNotEmpty()) {
            loadUrl(targetUrl, false)
        }
    }

    fun goBack() {
        val history = webView.copyBackForwardList()
        Log.d("btn_back", "historySize : " + history.currentIndex + " " + history.size)
        // With no back history, any load in progress is stopped instead.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            webView.stopLoading()
        }
    }

    override fun onDetachedFromWindow() {
        // Hides the keyboard using this view's window token before the WebView is destroyed, then
        // lets the superclass detach.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
        destroyWebView()
        super.onDetachedFromWindow()
    }

    interface OnSystemCommandListener {
        fun onCommandClose()
        fun onCommandEnableBackButton(enabled: Boolean)
    }

    /**
     * Runs the script as a javascript: URL; it does not touch the loading flag or panels.
     */
    fun executeJSFunction(cmd: String) {
        webView.loadUrl("javascript:$cmd")
    }

    fun executeComicoJSFunction(keyValueDic: Map<String, String>) {
        // Example: a map {"a":"b"} gives runCommand({"a":"b"}).
        val cmd = "runCommand(" + makeJSonObjectFromMap(keyValueDic) + ")"
        SSLog.d("executeComicoJSFunction", cmd)
        executeJSFunction(cmd)
    }

    fun setLoadingNowPageVisible(visibility: Boolean) {
        // Looked up on every call, unlike the failure layout, which is cached in initialize.
        val layoutLoadingNow =
            findViewById<View>(R.id.rl_loading_now)
        layoutLoadingNow.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    fun setLoadingFailPageVisible(visibility: Boolean) {
        layoutLoadingFail.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    fun showProgressDlg(msg: String) {
        // Any earlier dialog is dismissed first, so at most one dialog from this view is showing;
        // the spinner cannot be cancelled by the user.
        hideProgressDlg()
        progressDlg = ProgressDialog(context)
        progressDlg.setCancelable(false)
        progressDlg.setMessage(msg)
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDlg.show()
    }

    fun hideProgressDlg() {
        // Guards against dismissing before the first showProgressDlg has created the dialog.
        if (this::progressDlg.isInitialized) progressDlg.dismiss()
    }

    companion object {
        var TAG = "sscoupon"

        fun precheckUrl(url: String): Boolean {
            // Sends a HEAD request on the calling thread, so it must run off the main thread. It
            // returns true only for HTTP 200; any other code, or any exception, returns false.
            try {
                val targetUrl = URL(url)
                val urlConn = targetUrl.openConnection() as HttpURLConnection
                urlConn.setRequestMethod("HEAD")
                val bResult = urlConn.getResponseCode() == HttpURLConnection.HTTP_OK
                urlConn.disconnect()
                return bResult
            } catch (e: Exception) {
            }
            return false
        }

        fun makeKeyValueMap(vararg keysAndValues: Any?): Map<Any?, Any?> {
            // Arguments alternate key, value. Example: ("a", 1, "b", 2) gives {a=1, b=2}. An odd
            // count throws, and a repeated key keeps its last value.
            if (keysAndValues.size % 2 != 0) throw IllegalStateException("parameter count must be even!")
            val map: MutableMap<Any?, Any?> = HashMap()
            for (i in keysAndValues.indices step 2) {
                val key = keysAndValues[i]
                val value = keysAndValues[i + 1]
                map[key] = value
            }
            return map
        }

        fun makeJSonObjectFromMap(map: Map<String, String>): JSONObject {
            val json = JSONObject()
            // If put throws, the object filled so far is still returned and only a debug line is
            // logged.
            try {
                for (entry in map.entries) {
                    json.put(entry.key, entry.value)
                }
            } catch (e: Exception) {
                SSLog.d("Utils", "error makeJSonObjectFromMap")
            }
            return json
        }
    }
}
