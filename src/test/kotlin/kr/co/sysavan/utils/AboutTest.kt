/*
 * Covers the about screens. AboutActivity has tabs that each load a page passed in its intent, and
 * AboutParentActivity loads one url in an old or new style chosen by its extras. Tests read the
 * URL the about_web WebView last loaded, the resource ids behind the title images, and the intents
 * started when the WebView client handles sms, tel, mailto and other links. Connectivity is
 * switched off through the shadowed ConnectivityManager, and checkActivities(true) makes intents
 * with no handling app fail to start.
 */
package kr.co.sysavan.utils

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import host.Start
import kr.co.sysavan.sspabout.AboutActivity
import kr.co.sysavan.sspabout.AboutParentActivity
import kr.co.sysavan.sspabout.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val site = "https://www.example.com/"
    /**
     * There is one extra per tab: recommend_url feeds the smartbooks tab, ssbooks_url the ssbooks
     * tab, and notice_url and staff_url their own tabs.
     */
    private val aboutIntent = Intent().putExtra("recommend_url", site + "apps").putExtra("notice_url", site + "notice")
        .putExtra("staff_url", site + "staff").putExtra("ssbooks_url", site + "books")

    @Before
    fun start() {
        Start.launch()
    }

    private fun offline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    /**
     * Gives null for a WebView that never loaded anything, which the offline tests rely on.
     */
    private fun loaded(act: Activity) = shadowOf(act.findViewById<WebView>(R.id.about_web)).lastLoadedUrl
    /**
     * Gives the resource id the ImageView's drawable was built from, so title images are compared
     * by id.
     */
    private fun image(act: Activity, id: Int) = shadowOf(act.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Extras are given as key/value pairs. With no type extra, the screen runs in the old mode
     * tested last.
     */
    private fun parent(vararg extras: Pair<String, String>): Activity {
        val intent = Intent()
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildActivity(AboutParentActivity::class.java, intent).setup().get()
    }

    @Test
    fun aboutTabsLoadTheirPagesAndKeepThemOnRotation() {
        val controller = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup()
        val act = controller.get()
        val port = act.findViewById<View>(R.id.about_inc_bottom_layout_port)
        val land = act.findViewById<View>(R.id.about_inc_bottom_layout)
        // Notice is the tab shown first in portrait, and the landscape tab bar stays hidden.
        assertEquals(site + "notice", loaded(act))
        assertEquals(View.GONE, land.visibility)
        assertTrue(port.findViewById<View>(R.id.about_btn_notice).isSelected)

        // Each tab click loads its own page and swaps the title image. The loop ends on staff, so
        // staff is left selected.
        for ((tab, page, title) in listOf(Triple(R.id.about_btn_smartbooks, "apps", R.drawable.about_title_smartbooks),
                Triple(R.id.about_btn_ssbooks, "books", R.drawable.about_title_ssbooks),
                Triple(R.id.about_btn_notice, "notice", R.drawable.about_title_notice),
                Triple(R.id.about_btn_staff, "staff", R.drawable.about_title_staff))) {
            port.findViewById<View>(tab).performClick()
            assertEquals(site + page, loaded(act))
            assertEquals(title, image(act, R.id.about_title))
        }
        assertTrue(port.findViewById<View>(R.id.about_btn_staff).isSelected)
        assertFalse(port.findViewById<View>(R.id.about_btn_notice).isSelected)

        // Switching to landscape keeps the same activity instance and shows the landscape tab bar
        // with the same tab selected. The loaded page is kept.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertSame(act, controller.get())
        assertEquals(View.VISIBLE, land.visibility)
        assertEquals(View.GONE, port.visibility)
        assertTrue(land.findViewById<View>(R.id.about_btn_staff).isSelected)
        assertEquals(site + "staff", loaded(act))
        land.findViewById<View>(R.id.about_btn_notice).performClick()
        assertEquals(site + "notice", loaded(act))
        assertFalse(land.findViewById<View>(R.id.about_btn_staff).isSelected)

        // The back button finishes the screen.
        act.findViewById<View>(R.id.about_btn_back).performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun aboutLinksGoToTheirApps() {
        val act = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        val wv = act.findViewById<WebView>(R.id.about_web)
        val client = shadowOf(wv).webViewClient
        // An ordinary web link returns false, so the WebView loads it itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(wv, site + "next"))
        assertNull(shadowOf(act).nextStartedActivity)

        // The client takes sms links as SENDTO and tel links as DIAL.
        assertTrue(client.shouldOverrideUrlLoading(wv, "sms:0101234"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(act).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:0101234"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(act).nextStartedActivity.action)

        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:help@example.com"))
        val mail = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:help@example.com", mail.dataString)
        // The mail body starts with the package name, then a number in parentheses, then a
        // newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("PkgName: ${act.packageName}(14)\n"))

        // Any other scheme is opened as a browsable VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(wv, "market://details?id=com.example.game"))
        val other = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, other.action)
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE))
        // no app takes it: the WebView tries it
        shadowOf(act.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(wv, "nobody://page"))
    }

    @Test
    fun aboutLinksWithoutTheirAppsStayOnThePage() {
        // Here sms, tel and mailto find no app. The client still returns true for them, and
        // neither screen finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for (act in listOf(Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get(), parent())) {
            val wv = act.findViewById<WebView>(R.id.about_web)
            for (link in listOf("sms:0101234", "tel:0101234", "mailto:help@example.com")) {
                assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, link))
            }
            assertFalse(act.isFinishing)
        }
    }

    @Test
    fun aboutOfflineShowsToastAndLoadsNothing() {
        // Offline, AboutActivity shows the connection_failed toast and loads no page, even after a
        // tab click, though the title image still changes. The parent screen does the same, which
        // gives two toasts.
        offline()
        val act = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        assertEquals(act.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast())
        act.findViewById<View>(R.id.about_inc_bottom_layout_port).findViewById<View>(R.id.about_btn_staff).performClick()
        assertNull(loaded(act))
        assertEquals(R.drawable.about_title_staff, image(act, R.id.about_title))

        val parent = parent("url" to site + "privacy")
        assertNull(loaded(parent))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun aboutParentNewModeByTitleAndLanguage() {
        // New mode picks the title image from title and lang, uses the new title bar and close
        // images, and loads url when one is given.
        var act = parent("type" to "new", "title" to "privacy", "lang" to "ko", "url" to site + "privacy")
        assertEquals(site + "privacy", loaded(act))
        assertEquals(R.drawable.about_title_privacy_ko, image(act, R.id.about_title))
        assertEquals(R.drawable.about_title_bar_new, image(act, R.id.about_title_bar))
        assertEquals(R.drawable.about_btn_close_new, image(act, R.id.about_btn_back))
        act.findViewById<View>(R.id.about_btn_back).performClick()
        assertTrue(act.isFinishing)

        // Without a url, new mode loads nothing. The title help uses the notice image, and with no
        // title at all the Korean notice image appears under a Korean default locale.
        act = parent("type" to "new", "title" to "terms", "lang" to "en")
        assertEquals(R.drawable.about_title_terms_en, image(act, R.id.about_title))
        assertNull(loaded(act))
        act = parent("type" to "new", "title" to "help", "lang" to "ko")
        assertEquals(R.drawable.about_title_notice_ko, image(act, R.id.about_title))
        Locale.setDefault(Locale.KOREA)
        assertEquals(R.drawable.about_title_notice_ko, image(parent("type" to "new"), R.id.about_title))
    }

    @Test
    fun aboutParentOldModeAddsTheLanguage() {
        // Old mode appends the default locale's language as a language parameter, after ? or &
        // depending on whether a query exists. A url that already has language is left unchanged.
        val lang = Locale.getDefault().language
        assertEquals(site + "notice?language=$lang", loaded(parent("url" to site + "notice")))
        assertEquals(site + "notice?a=1&language=$lang", loaded(parent("url" to site + "notice?a=1")))
        assertEquals(site + "notice?language=ko", loaded(parent("url" to site + "notice?language=ko")))
    }
}
