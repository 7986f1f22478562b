/*
 * Shows a web page in a WebView under a title bar with a close button, and reads the launching
 * intent in one of two ways. When the "type" extra is "new", the "title" and "lang" extras choose
 * the title images, and the "url" extra is loaded as given. Otherwise the "url" extra is loaded
 * only while Wi-Fi or a mobile network with a known subtype is active, and a language query
 * parameter is added first. AboutWebClient hands links that are not http or https to other apps.
 * The lifecycle overrides pause, resume and destroy the WebView, which they find again by its id.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import java.util.Locale

open class AboutParentActivity : Activity() {

    enum class TitleType {
        TO_PARENT, HELP, NOTICE, PRIVACY, TERMS
    }

    /**
     * Holds the last URL loaded. On the old path it includes the added language parameter.
     */
    public var mainUrl = ""

    /**
     * Only the "new" path replaces this default. If setTitleType gets TO_PARENT, its else branches
     * use the notice image.
     */
    private var titleType = TitleType.TO_PARENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.about_parent)

        val aboutWeb : WebView = findViewById<WebView>(R.id.about_web)

        aboutWeb.setWebViewClient(AboutWebClient())

        aboutWeb.settings.javaScriptEnabled = true
        aboutWeb.settings.loadWithOverviewMode = true
        aboutWeb.settings.useWideViewPort = true
        // With no cache, the page is fetched again on every load.
        aboutWeb.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        //데이터 얻기
        val intent = getIntent()
        if ( intent != null ) {

            val type = intent.getStringExtra("type")

            if (type != null && type.equals("new")){

                // This is typed Any? so the NOTICE constant can stand in when the extra is
                // missing. It is then compared with strings, so a missing title falls to the
                // default. The match is exact: "privacy" gives PRIVACY, but "Privacy" gives
                // NOTICE.
                var title: Any? = intent.getStringExtra("title");
                if ( title == null ) {
                    title = TitleType.NOTICE
                }

                if ( title == "privacy" ) {
                    titleType = TitleType.PRIVACY
                } else if ( title == "terms" ) {
                    titleType = TitleType.TERMS
                } else { // default
                    titleType = TitleType.NOTICE
                }

                // This falls back to the device language. Only "ko" picks the Korean images, so
                // "en" or "ja" both get the English ones.
                var lang = intent.getStringExtra("lang");
                if ( lang == null ) {
                    lang = Locale.getDefault().language
                }

                setTitleType(titleType, lang)

                val url = intent.getStringExtra("url")
                // This path has no network check. If the url extra is missing, the title is still
                // set and the page stays empty.
                if (url != null) {
                    mainUrl = url
                    aboutWeb?.loadUrl(url)
                }
            }
            // old method
            else {
                val bundle = intent.extras

                if (bundle != null) {
                    if (checkNetworkAvailable()) {
                        val url = bundle.getString("url")
                        if (url != null) {
                            mainUrl = url

                            var lang = Locale.getDefault().language
                            if (mainUrl.contains("?")) {
                                if (!mainUrl.contains("language=")) {
                                    mainUrl += "&language=$lang"
                                }
                            } else {
                                mainUrl += "?language=$lang"
                            }


                            aboutWeb?.loadUrl(mainUrl)
                        }
                    } else {
                        // Nothing is loaded; the WebView stays empty behind the toast.
                        Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }


        //종료버튼
        findViewById<View>(R.id.about_btn_back).setOnClickListener(View.OnClickListener {
            // Closing the activity leads to onDestroy, which destroys the WebView.
            finish()
        })
    }


    //웹뷰 통신 무브
    private inner class AboutWebClient : WebViewClient() {

        /**
         * Returning true means the WebView does not load the URL itself. http and https links
         * return false and load in place. sms, tel and mailto return true even when no app can
         * take them, so those links do nothing. Other schemes return false if no activity is
         * found, and the WebView then tries them itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var ret = false

            if(!(url.startsWith("http://") || url.startsWith("https://"))) {
                // This intent is only started for schemes other than sms, tel and mailto. Each of
                // those three builds its own intent below.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName())

                if(url.startsWith("sms:")) {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No application can handle this request: the link does nothing.
                    }
                    return true
                }

                if(url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still has
                    // to place the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }

                if(url.startsWith("mailto:")) {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }

                try {
                    startActivity(intent)
                    ret = true
                } catch (e: ActivityNotFoundException) {
                    // No application can handle this request.
                }

            }

            return ret
        }

    }

    /**
     * Returns false for other connected networks, such as ethernet, and for a mobile network whose
     * subtype is unknown.
     */
    private fun checkNetworkAvailable(): Boolean {
        var ret = false

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val info = cm.activeNetworkInfo
        if (info == null) {
            ret = false
        } else {
            val type = info.type //연결된 네크워크 타입(wifi, mobile 등)
            val subType = info.subtype //연결된 네트워크 서브타입(3g, LTE 등)
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                //wifi 또는 mobile망 연결
                ret = true
            } else {
                //그 외 망 연결(ethernet 등)
                ret = false
            }
        }

        return ret
    }

    override fun onPause() {
        val aboutWeb = findViewById<WebView>(R.id.about_web)
        // pauseTimers is process-wide, so it pauses JavaScript timers in every WebView of the app,
        // not just this one.
        aboutWeb?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        val aboutWeb = findViewById<WebView>(R.id.about_web)
        aboutWeb?.resumeTimers()
        super.onResume()
    }

    override fun onDestroy() {
        val aboutWeb = findViewById<WebView>(R.id.about_web)
        // The WebView is destroyed before super.onDestroy and must not be used after this point.
        aboutWeb?.destroy()
        super.onDestroy()
    }

    /**
     * Only the "new" path calls this. Besides picking the title image by language and type, it
     * swaps the title bar and back button to their "new" drawables.
     */
    private fun setTitleType(tt: TitleType, lang: String) {
        var res: Int = if ( lang == "ko" ) {
            when(tt) {
                TitleType.NOTICE -> { R.drawable.about_title_notice_ko }
                TitleType.PRIVACY -> { R.drawable.about_title_privacy_ko }
                TitleType.TERMS -> { R.drawable.about_title_terms_ko }
                else -> { R.drawable.about_title_notice_ko }
            }
        } else {
            when(tt) {
                TitleType.NOTICE -> { R.drawable.about_title_notice_en }
                TitleType.PRIVACY -> { R.drawable.about_title_privacy_en }
                TitleType.TERMS -> { R.drawable.about_title_terms_en }
                else -> { R.drawable.about_title_notice_en }
            }
        }

        findViewById<ImageView>(R.id.about_title).setImageResource(res)
        findViewById<ImageView>(R.id.about_title_bar).setImageResource(R.drawable.about_title_bar_new)
        findViewById<ImageView>(R.id.about_btn_back).setImageResource(R.drawable.about_btn_close_new)
    }

}
