/*
 * Exercises the coupon web screens and the coupon store. Pages opened through SSGameCoupon,
 * SSCouponManager or a deep link are checked by the URL their WebView loaded. sscoupon cmd URLs
 * fed to the WebView client drive registration, back-key control, used-code checks and closing.
 * Register results arrive as onSSGameCouponRegister calls on the GLThread, recorded by
 * NativeRecorder. start() clears the recorder, launches the host, sets the patcher config and
 * resets SSCouponManager.appId before every test.
 */
package kr.co.sysavan.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.webkit.WebViewClient
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGameCoupon
import kr.co.sysavan.sscoupon.R
import kr.co.sysavan.sscoupon.SSCouponActivity
import kr.co.sysavan.sscoupon.SSCouponDialog
import kr.co.sysavan.sscoupon.SSCouponManager
import kr.co.sysavan.sscoupon.SSCouponRequestConfig
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.SSSharedAppContext
import kr.co.sysavan.sspatcher.SSUDID
import kr.co.sysavan.wordpower_android.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CouponTest {
    private lateinit var act: AppActivity

    @Before
    fun start() {
        NativeRecorder.clear()
        act = Start.launch()
        // The host's part: a real WebView sets up the cookie manager; the game has been given its
        // CMS id.
        CookieSyncManager.createInstance(act)
        SSPatcher.inst().setConfig("77", "1")
        // Each test starts as a fresh game: the coupon store is opened again on the first page.
        SSCouponManager.appId = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles so that the posted dialog is showing, then casts the latest dialog, so a call that
     * showed no coupon dialog fails here.
     */
    private fun page(): Pair<SSCouponDialog, WebView> {
        idle()
        val dlg = ShadowDialog.getLatestDialog() as SSCouponDialog
        return dlg to dlg.findViewById(R.id.wv_main)
    }

    private fun command(wv: WebView, query: String) {
        wv.webViewClient.shouldOverrideUrlLoading(wv, "sscoupon://cmd?$query")
        idle()
    }

    /**
     * Waits up to 5 s for a register callback, asserts that it ran on the GLThread and returns its
     * arguments: the success flag, then the item id.
     */
    private fun registered(): List<Any?> = NativeRecorder.await("onSSGameCouponRegister", 5_000)!!.also { assertEquals("GLThread", it.thread) }.args

    /**
     * Sends a back-key down event to the dialog, then idles so that any dismissal it posts shows
     * up in isShowing.
     */
    private fun back(dlg: SSCouponDialog) {
        dlg.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun couponPageRegistersThroughTheStart() {
        // The stage and 3 pair becomes the JSON condition {"stage":"3"}, and +0900 becomes
        // tz_offset. app_id comes from the patcher config, not from the first argument.
        SSGameCoupon.showRegisterPageWithTimeZone("ignored", "+0900", "stage", "3", "odd")
        val (_, wv) = page()
        val url = Uri.parse(shadowOf(wv).lastLoadedUrl)
        assertEquals("https://coupon.cleve.re/webview/v1/", "${url.scheme}://${url.authority}${url.path}")
        assertEquals("sysavan", url.getQueryParameter("partner"))
        assertEquals("{\"stage\":\"3\"}", url.getQueryParameter("condition"))
        assertEquals("+0900", url.getQueryParameter("tz_offset"))
        assertEquals("77", url.getQueryParameter("app_id"))
        // device_id is the SSUDID for this context. With no player key or overview given, those
        // parameters are left out.
        assertEquals(SSUDID.getSSUDID(act), url.getQueryParameter("device_id"))
        assertNull(url.getQueryParameter("player_key"))
        assertNull(url.getQueryParameter("overview"))

        // A successful register reports true and the item id, then loads next_url. The code ab-12
        // cd is stored so that AB12CD is found: it is upper-cased with the space and dash dropped.
        command(wv, "action=register&status=success&item_id=gem10&coupon_code=ab-12%20cd&next_url=https%3A%2F%2Fc.example%2Fok")
        assertEquals(listOf<Any>(true, "gem10"), registered())
        assertTrue(SSCouponManager.hasCoupon("AB12CD"))
        assertEquals("https://c.example/ok", shadowOf(wv).lastLoadedUrl)

        // The recorder is cleared so that registered() waits for the second callback instead of
        // returning the first one.
        NativeRecorder.clear()
        // Any other status reports false with an empty item id and still loads its next_url.
        command(wv, "action=register&status=invalid&next_url=https%3A%2F%2Fc.example%2Fno")
        assertEquals(listOf<Any>(false, ""), registered())
        assertEquals("https://c.example/no", shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun pageCommandsSetCheckRepeatAndClose() {
        SSGameCoupon.showRegisterPage("", "k", "v")
        val (dlg, wv) = page()
        command(wv, "action=set&enable_backbutton=false&load_url=https%3A%2F%2Fc.example%2Fa")
        assertEquals("https://c.example/a", shadowOf(wv).lastLoadedUrl)
        back(dlg)
        assertTrue(dlg.isShowing)

        // check_alreadyused matches codes the same way, so used-1 finds the stored USED1 and
        // yes_next_url loads. An unknown code loads no_next_url instead.
        SSCouponManager.addCoupon(SSCouponManager.SSCoupon("USED1", "gem", 0))
        command(wv, "action=check_alreadyused&coupon_code=used-1&yes_next_url=https%3A%2F%2Fc.example%2Fy&no_next_url=https%3A%2F%2Fc.example%2Fn")
        assertEquals("https://c.example/y", shadowOf(wv).lastLoadedUrl)
        command(wv, "action=check_alreadyused&coupon_code=FRESH2&yes_next_url=https%3A%2F%2Fc.example%2Fy&no_next_url=https%3A%2F%2Fc.example%2Fn")
        assertEquals("https://c.example/n", shadowOf(wv).lastLoadedUrl)

        // The same command again within 2 s is dropped: neither run twice nor loaded as a page.
        val failed = "action=register&status=used&next_url=https%3A%2F%2Fc.example%2Ff"
        command(wv, failed)
        // The test waits for the first run's callback before the repeat, so the count of one below
        // measures the drop and not a slow delivery.
        registered()
        val shown = shadowOf(wv).lastLoadedUrl
        command(wv, failed)
        assertEquals(shown, shadowOf(wv).lastLoadedUrl)
        assertEquals(1, NativeRecorder.calls("onSSGameCouponRegister").size)

        // Re-enabling the back key lets one press close the dialog. A second page opened
        // afterwards closes by command and sends no further register callback.
        command(wv, "action=set&enable_backbutton=true")
        back(dlg)
        assertFalse(dlg.isShowing)
        SSGameCoupon.showRegisterPage("", "k", "v2")
        val (closing, wv2) = page()
        command(wv2, "action=close")
        assertFalse(closing.isShowing)
        assertEquals(1, NativeRecorder.calls("onSSGameCouponRegister").size)
    }

    @Test
    fun couponStoreKeepsCodesEncrypted() {
        // initialize gives the store its app id. The stored value is read straight from the
        // sscoupondb preferences under sscpn1_ plus the normalized code, and it must not hold the
        // item id as plain text.
        SSCouponManager.initialize(act, "A1", "game")
        SSCouponManager.addCoupon(SSCouponManager.SSCoupon("xy 99-zz", "item7", 5))
        assertEquals("item7", SSCouponManager.getCoupon("XY99ZZ")!!.itemID)
        assertTrue(SSCouponManager.hasCoupon("xy-99 zz"))
        // Only whole codes match, so a prefix of a stored code is not found.
        assertFalse(SSCouponManager.hasCoupon("XY99"))
        assertTrue(SSCouponManager.getCoupons().any { it.couponNumber == "XY99ZZ" })
        val stored = SSSharedAppContext.sharedInstance().getSharedPreferences("sscoupondb", 0).getString("sscpn1_XY99ZZ", null)!!
        assertFalse(stored.contains("item7"))
    }

    @Test
    fun couponActivityCarriesTheConfigAndFinishesOnClose() {
        SSCouponManager.initialize(act, "A1", "game")
        // The partner and coupon code set on the config, and the app id from initialize, all reach
        // the loaded page's query.
        SSCouponManager.startSSCouponActivity(act, 5, SSCouponRequestConfig().setPublisher("p1").setCouponNumber("C1"))
        val intent = shadowOf(act).nextStartedActivityForResult.intent
        val coupon = Robolectric.buildActivity(SSCouponActivity::class.java, intent).setup().get()
        val wv = coupon.findViewById<WebView>(R.id.wv_main)
        val url = Uri.parse(shadowOf(wv).lastLoadedUrl)
        assertEquals("p1", url.getQueryParameter("partner"))
        assertEquals("C1", url.getQueryParameter("coupon_code"))
        assertEquals("A1", url.getQueryParameter("app_id"))
        command(wv, "action=close")
        assertTrue(coupon.isFinishing)
    }

    @Test
    fun failedLoadPageRetriesOrCloses() {
        SSGameCoupon.showRegisterPage("", "k", "v")
        val (dlg, wv) = page()
        // rl_loading_failed is the error panel; a connect error on the current URL makes it
        // visible.
        val failed = dlg.findViewById<View>(R.id.rl_loading_failed)
        val url = shadowOf(wv).lastLoadedUrl
        wv.webViewClient.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "offline", url)
        assertEquals(View.VISIBLE, failed.visibility)
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks() // the network is back
        // Retry reloads the same URL, and afterwards the panel is gone.
        dlg.findViewById<View>(R.id.btn_retry).performClick()
        idle()
        assertEquals(url, shadowOf(wv).lastLoadedUrl)
        assertEquals(View.GONE, failed.visibility)

        wv.webViewClient.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "offline", url)
        // On a second error, the ok button on the panel closes the dialog instead of retrying.
        dlg.findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertFalse(dlg.isShowing)
    }

    @Test
    fun deepLinkGivesAConfigOnlyForACouponLink() {
        SSCouponManager.initialize(act, "A1", "game")
        val link = "game://open?act=coupon&coupon_code=C9&partner=p2"
        // Only a link with act=coupon gives a config, holding its coupon_code and partner plus the
        // default url. Any other act gives null, unlike the board manager, which returns a config
        // with only the default url.
        val config = SSCouponManager.getCouponRequestConfigFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))!!
        assertEquals(listOf("C9", "p2", SSCouponRequestConfig.DEFAULT_URL), listOf(config["coupon_code"], config["partner"], config["url"]))
        assertNull(SSCouponManager.getCouponRequestConfigFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("=coupon", "=board")))))
    }
}
