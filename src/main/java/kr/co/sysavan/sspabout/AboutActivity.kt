/*
 * Shows an about screen where one WebView loads one of four pages, chosen by tabs in a bottom bar
 * that exists in two copies, one for landscape and one for portrait. onCreate reads the four page
 * URLs from the launching intent's extras only when the network check passes, opens the notice
 * page, and wires all eight tab buttons to one click listener. selId remembers the chosen tab so
 * that setOrientation, run at creation and on each handled configuration change, can show the
 * matching bar and reselect the same tab in it. Links inside the page that are not web links are
 * handed to other apps by AboutWebClient, and mailto links carry device and storage details as
 * body text.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import java.util.Locale
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSWebLog

class AboutActivity : Activity() {

    /**
     * Holds the view id of the selected tab; both bars use the same ids, so it can be looked up
     * again in whichever bar is visible.
     */
    private var selId = 0
    /**
     * Each URL stays empty when extras are missing or the network check fails, and an empty URL
     * makes its tab change the title without loading anything.
     */
    private var recommendUrl = ""
    private var noticeUrl = ""
    private var staffUrl = ""
    private var ssbooksUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setOrientation runs, so its first call marks the notice tab as selected,
        // matching the page loaded below.
        selId = R.id.about_btn_notice
        setContentView(R.layout.about)

        val wv = findViewById<WebView>(R.id.about_web)
        wv.webViewClient = AboutWebClient()
        wv.settings.javaScriptEnabled = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.useWideViewPort = true
        // Pages are fetched from the network on every load rather than taken from the cache.
        wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Must come after setContentView because it looks up both bars, and before the listeners,
        // whose tab handling relies on the visibilities it sets.
        setOrientation()

        val intent = getIntent()
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // On failure only a toast is shown and the URLs stay empty; the check is not
                // repeated, so no tab loads a page for the life of this activity.
                if (checkNetworkAvailable()) {
                    recommendUrl = bundle.getString("recommend_url") ?: ""
                    noticeUrl = bundle.getString("notice_url") ?: ""
                    staffUrl = bundle.getString("staff_url") ?: ""
                    ssbooksUrl = bundle.getString("ssbooks_url") ?: ""

                    if (noticeUrl.isNotEmpty()) {
                        wv.loadUrl(noticeUrl)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<View>(R.id.about_btn_back).setOnClickListener {
            this.finish()
        }

        // Serves the buttons of both bars, but clears selection only in the visible bar; v is
        // always in that bar because the other one is GONE and cannot be tapped.
        val onTabListener = View.OnClickListener { v ->
            val titleImage = findViewById<ImageView>(R.id.about_title)
            findViewInBottomBar(R.id.about_btn_smartbooks).isSelected = false
            findViewInBottomBar(R.id.about_btn_notice).isSelected = false
            findViewInBottomBar(R.id.about_btn_staff).isSelected = false
            findViewInBottomBar(R.id.about_btn_ssbooks).isSelected = false

            v.isSelected = true
            // Stored so a later rotation can select this tab in the other bar.
            selId = v.id

            val webEventName: String

            when (v.id) {
                R.id.about_btn_smartbooks -> {
                    run {
                        if (recommendUrl.isNotEmpty()) {
                            wv.loadUrl(recommendUrl)
                        }
                    }
                    titleImage.setImageResource(R.drawable.about_title_smartbooks)
                    webEventName = "ab_recommend"
                }
                R.id.about_btn_notice -> {
                    run {
                        if (noticeUrl.isNotEmpty()) {
                            wv.loadUrl(noticeUrl)
                        }
                    }
                    titleImage.setImageResource(R.drawable.about_title_notice)
                    webEventName = "ab_notice"
                }
                R.id.about_btn_staff -> {
                    run {
                        if (staffUrl.isNotEmpty()) {
                            wv.loadUrl(staffUrl)
                        }
                    }
                    titleImage.setImageResource(R.drawable.about_title_staff)
                    webEventName = "ab_staff"
                }
                R.id.about_btn_ssbooks -> {
                    run {
                        if (ssbooksUrl.isNotEmpty()) {
                            wv.loadUrl(ssbooksUrl)
                        }
                    }
                    titleImage.setImageResource(R.drawable.about_title_ssbooks)
                    webEventName = "ab_ssbooks"
                }
                else -> {
                    webEventName = ""
                }
            }

            // Logs once per tap, even when the tab's URL was empty and nothing loaded; an
            // unhandled id logs an empty event name.
            SSWebLog.inst().addEventLog(webEventName)
        }

        // Each bar is named explicitly here because the one-argument overload would return only
        // the visible bar's button, leaving the hidden bar unwired.
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_smartbooks).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_notice).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_staff).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_ssbooks).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_smartbooks).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_notice).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_staff).setOnClickListener(onTabListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_ssbooks).setOnClickListener(onTabListener)
    }

    private inner class AboutWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load http and https links itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false
            }

            var intent: Intent
            // Used as is only for schemes other than sms, tel and mailto, which replace it with
            // their own intents.
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Tags the view intent with this app's package name as the calling application.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName)

            if (url.startsWith("sms:")) {
                intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // With no app for the link (e.g. no dialer on a tablet), the tap does nothing.
                }
                return true
            } else if (url.startsWith("tel:")) {
                intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            } else if (url.startsWith("mailto:")) {
                intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                intent.putExtra(Intent.EXTRA_TEXT, getUserInfoForMail(view.context))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            // Unlike the sms, tel and mailto branches, a missing handler here returns false, so
            // the WebView tries to load the URL itself.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                return false
            }

            return true
        }
    }

    /**
     * Returns true only for an active Wi-Fi network, or a mobile network whose subtype is not
     * NETWORK_TYPE_UNKNOWN; no active network or any other type counts as offline.
     */
    private fun checkNetworkAvailable(): Boolean {
        val conn = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val phone = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val ni = conn.activeNetworkInfo

        if (ni != null) {
            val type = ni.type
            val subType = ni.subtype

            if (type == ConnectivityManager.TYPE_WIFI) {
                return true
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                if (subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    return true
                }
            }
        }

        return false
    }

    override fun onPause() {
        // pauseTimers pauses JavaScript and layout timers for every WebView in the process, not
        // only this one.
        var wv = findViewById<WebView>(R.id.about_web)
        if (wv != null) {
            wv.pauseTimers()
        }
        super.onPause()
    }

    override fun onResume() {
        // Undoes the process-wide pause done in onPause.
        var wv = findViewById<WebView>(R.id.about_web)
        if (wv != null) {
            wv.resumeTimers()
        }
        super.onResume()
    }

    /**
     * Looks up r inside the given bar whatever its visibility.
     */
    private fun findViewInBottomBar(root: Int, r: Int): View {
        return findViewById<View>(root).findViewById(r)
    }

    /**
     * Picks the landscape bar if it is visible, otherwise the portrait one, so its answer depends
     * on the visibilities setOrientation last set.
     */
    private fun findViewInBottomBar(r: Int): View {
        val landlayout = findViewById<RelativeLayout>(R.id.about_inc_bottom_layout) // landscape
        val portlayout = findViewById<RelativeLayout>(R.id.about_inc_bottom_layout_port) // portrait
        val ret: View

        if (landlayout.visibility == View.VISIBLE) {
            ret = landlayout.findViewById(r)
        } else {
            ret = portlayout.findViewById(r)
        }

        return ret
    }

    private fun setOrientation() {
        val res = getResources()

        // Clears the bar that is about to be hidden, so a bar never keeps a stale selection when
        // it is shown again later.
        findViewInBottomBar(R.id.about_btn_smartbooks).isSelected = false
        findViewInBottomBar(R.id.about_btn_notice).isSelected = false
        findViewInBottomBar(R.id.about_btn_staff).isSelected = false
        findViewInBottomBar(R.id.about_btn_ssbooks).isSelected = false

        // For example, rotating to portrait hides about_inc_bottom_layout and shows
        // about_inc_bottom_layout_port.
        if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<View>(R.id.about_inc_bottom_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.about_inc_bottom_layout_port).visibility = View.GONE
        } else {
            findViewById<View>(R.id.about_inc_bottom_layout_port).visibility = View.VISIBLE
            findViewById<View>(R.id.about_inc_bottom_layout).visibility = View.GONE
        }

        var rootLayout = findViewById<RelativeLayout>(R.id.about_root_layout)
        // Raises the top and then the bottom layout above the root's other children; the bottom
        // layout, raised last, ends up drawn on top.
        rootLayout.bringChildToFront(findViewById<View>(R.id.about_top_layout))
        rootLayout.bringChildToFront(findViewById<View>(R.id.about_bottom_layout))

        // Runs after the visibility swap, so the lookup resolves to the bar that is now shown.
        findViewInBottomBar(selId).isSelected = true
    }

    /**
     * Only reached for changes the activity handles itself; the WebView and selId are kept, and
     * just the bars and selection are redone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setOrientation()
    }

    companion object {
        /**
         * Builds the mail body: package name with version, device model and OS release, then
         * internal and external storage as free/total in MiB.
         */
        private fun getUserInfoForMail(context: Context): String {
            val uInfo = StringBuilder()
            var szVersionName: String?

            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                szVersionName = packageInfo.versionName
            } catch (e: Exception) {
                // A failed package lookup gives the version as "err" instead of aborting the mail.
                szVersionName = "err"
            }

            uInfo.append("PkgName: ${context.packageName}($szVersionName)\n")
            uInfo.append("Model: ${Build.MODEL} , OS: ${Build.VERSION.RELEASE} , INC:${Build.VERSION.INCREMENTAL}\n")

            val dirInt = SSFileHelper.getPrivateLocalFile("")
            val dirExt = SSFileHelper.getPrivateExternalFile("")

            // Integer division truncates: 1,572,864,000 bytes gives 1500 MiB, and anything under
            // 1,048,576 bytes gives 0.
            val intUsable = SSFileHelper.getFreeUsableSpaceSize(dirInt) / 1024 / 1024
            val intTotal = SSFileHelper.getTotalSpaceSize(dirInt) / 1024 / 1024

            // External figures stay 0/0 when shared external storage is not available.
            var extUsable: Long = 0
            var extTotal: Long = 0

            if (SSFileHelper.checkSharedExternalStorageAvailable()) {
                extUsable = SSFileHelper.getFreeUsableSpaceSize(dirExt) / 1024 / 1024
                extTotal = SSFileHelper.getTotalSpaceSize(dirExt) / 1024 / 1024
            }

            // Locale.US keeps the digits ASCII on any device locale; for example the line reads
            // "Storage: int: 1500/3000 ext: 0/0".
            uInfo.append(String.format(Locale.US, "Storage: int: %d/%d ext: %d/%d\n", intUsable, intTotal, extUsable, extTotal))
            uInfo.append("\n")

            return uInfo.toString()
        }
    }
}
