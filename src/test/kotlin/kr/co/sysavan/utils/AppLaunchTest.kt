package kr.co.sysavan.utils

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import host.Start
import kr.co.sysavan.SSGameAppLaunch
import kr.co.sysavan.wordpower_android.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    private lateinit var act: AppActivity

    @Before
    fun start() {
        act = Start.launch()
    }

    /** Another installed app: a launcher activity if asked, and an activity viewing its scheme. */
    private fun install(pkg: String, scheme: String?, launcher: Boolean) {
        val pm = shadowOf(act.packageManager)
        if (launcher) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        if (scheme != null) {
            val view = ComponentName(pkg, "$pkg.View")
            pm.addActivityIfNotPresent(view)
            pm.addIntentFilterForActivity(view, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
    }

    /** What the GL queue's work started, once the queue has run it. */
    private fun started(): Intent? {
        val done = CountDownLatch(1)
        act.run(Runnable { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return shadowOf(act.application).nextStartedActivity
    }

    @Test
    fun runAppTriesSchemeWithPackageThenSchemeThenLauncher() {
        install("kr.co.sysavan.other", "otherapp", true)
        install("kr.co.sysavan.viewer", "viewapp", false)

        assertTrue(SSGameAppLaunch.runApp("kr.co.sysavan.other", "otherapp://open"))
        var i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("otherapp://open", i.dataString)
        assertEquals("kr.co.sysavan.other", i.`package`)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        SSGameAppLaunch.runApp("kr.co.sysavan.other", "viewapp://page")
        i = started()!!
        assertEquals("viewapp://page", i.dataString)
        assertNull(i.`package`)

        SSGameAppLaunch.runApp("kr.co.sysavan.other", "nobody://page")
        assertEquals(ComponentName("kr.co.sysavan.other", "kr.co.sysavan.other.Main"), started()!!.component)
        SSGameAppLaunch.runApp("kr.co.sysavan.other", "")
        assertEquals(ComponentName("kr.co.sysavan.other", "kr.co.sysavan.other.Main"), started()!!.component)

        assertTrue(SSGameAppLaunch.runApp("kr.co.sysavan.missing", "nobody://page"))
        assertNull(started())
    }

    @Test
    fun installedAppsAndTheirProperPackageName() {
        install("kr.co.sysavan.other", null, true)
        install("kr.co.sysavan.viewer", "viewapp", false)

        assertTrue(SSGameAppLaunch.isInstalled("kr.co.sysavan.other", ""))
        assertTrue(SSGameAppLaunch.isInstalled("kr.co.sysavan.missing", "viewapp://page"))
        assertFalse(SSGameAppLaunch.isInstalled("kr.co.sysavan.missing", "nobody://page"))

        assertEquals("kr.co.sysavan.other", SSGameAppLaunch.getProperPkgName("kr.co.sysavan.other", "viewapp://page"))
        assertEquals("kr.co.sysavan.viewer", SSGameAppLaunch.getProperPkgName("kr.co.sysavan.missing", "viewapp://page"))
        assertEquals("kr.co.sysavan.missing", SSGameAppLaunch.getProperPkgName("kr.co.sysavan.missing", "nobody://page"))
    }

    @Test
    fun installAppOpensTheStorePageWithTheReferrer() {
        assertTrue(SSGameAppLaunch.installApp("googlemarket", "com.example.game", "banner", "spring"))
        val i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("market://details?id=com.example.game&referrer="
                + Uri.encode("utm_source=app_wordpower&utm_medium=banner&utm_campaign=spring"), i.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, i.flags)
    }

    @Test
    fun marketIsChosenFromTheName() {
        SSGameAppLaunch.installApp("SSApps", "000123", "", "")
        assertEquals("samsungapps://ProductDetail/000123", started()!!.dataString)
        SSGameAppLaunch.installApp("amazon", "com.example.game", "", "")
        assertEquals("amzn://apps/android?p=com.example.game", started()!!.dataString)
        SSGameAppLaunch.installApp("xiaomi", "com.example.game", "", "")
        assertEquals("com.xiaomi.market", started()!!.component!!.packageName)
        // no name: this app's own store, from its package name; empty UTM parts are left out
        SSGameAppLaunch.installApp("", "com.example.game", "", "")
        assertEquals("market://details?id=com.example.game&referrer=utm_source%3Dapp_wordpower", started()!!.dataString)

        // the store app is missing: its web page
        shadowOf(act.application).checkActivities(true)
        install("com.example.browser", "https", false)
        SSGameAppLaunch.installApp("googlemarket", "com.example.game", "", "")
        assertEquals("https://market.android.com/details?id=com.example.game", started()!!.dataString)
    }
}
