package kr.co.sysavan.utils

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import host.Start
import kr.co.sysavan.SSGameUtils
import kr.co.sysavan.sspatcher.SSCrypto
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.ssutils.SSUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun network(type: Int, subType: Int, connected: Boolean = true) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, subType, true, connected))
    }

    @Test
    fun timeHelpers() {
        Start.launch()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        assertEquals(32400, SSGameUtils.getTimeZoneOffsetInSec())
        assertEquals("19700101090000", SSGameUtils.convertTimeFrom1970Time(0.0))
        assertEquals("20160213144000", SSGameUtils.getTimeWithDelta("20160213143000", 600))
        assertEquals("20160212143000", SSGameUtils.getTimeWithDelta("20160213143000", -86400))
        assertEquals("", SSGameUtils.getTimeWithDelta("2016-02-13", 600))
        assertEquals(600, SSGameUtils.getElapsedTimeInSec("20160213143000", "20160213144000"))
        assertEquals(-600, SSGameUtils.getElapsedTimeInSec("20160213144000", "20160213143000"))
        assertEquals(0, SSGameUtils.getElapsedTimeInSec("not a time", "20160213144000"))

        ShadowSystemClock.advanceBy(Duration.ofMillis(1_455_341_400_700))
        val now = SSGameUtils.timeFrom1970()
        assertEquals((ShadowSystem.currentTimeMillis() / 1000).toDouble(), now, 0.0)
        assertEquals(SSGameUtils.convertTimeFrom1970Time(now + 3600), SSGameUtils.getLocalTimeWithDelta(3600))
    }

    @Test
    fun networkStateAndDeviceInfo() {
        Start.launch()
        assertEquals(3, SSGameUtils.getNetworkState())
        network(ConnectivityManager.TYPE_WIFI, 0)
        assertEquals(2, SSGameUtils.getNetworkState())
        network(ConnectivityManager.TYPE_ETHERNET, 0)
        assertEquals(2, SSGameUtils.getNetworkState())
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, connected = false)
        assertEquals(0, SSGameUtils.getNetworkState())

        assertEquals("14", SSGameUtils.getAppVersion())
        assertEquals(Build.DEVICE, SSGameUtils.getDevice())
        assertEquals(Build.VERSION.RELEASE, SSGameUtils.getOSVersion())
        assertEquals(Locale.getDefault().country, SSGameUtils.getCountryCode())
        assertEquals("Example C/S", SSGameUtils.appNameForEmail())
        val id = SSGameUtils.getUniqueDeviceId()
        assertTrue(id.isNotEmpty())
        assertEquals(id, SSGameUtils.getUniqueDeviceId())

        assertFalse(SSGameUtils.getIsTVMode())
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        assertTrue(SSGameUtils.getIsTVMode())

        network(ConnectivityManager.TYPE_WIFI, 0)
        SSPatcher.inst().setConfig("1", "1")
        val lines = SSGameUtils.deviceInfoForEmail().split("\n")
        assertEquals(listOf("AppName: Example C/S", "Version: 14", "Store: googlemarket", "Device: " + Build.DEVICE,
            "OS: android", "OS Version: " + Build.VERSION.RELEASE, "Country: " + Locale.getDefault().country.lowercase(Locale.US),
            "NetworkState: WiFi"), lines.subList(0, 8))
        assertTrue(lines[8].matches(Regex("AvailableStorage: \\d+")))
    }

    @Test
    fun specificResourceLanguageReachesTheAppResources() {
        Start.launch()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("OK", app.getString(android.R.string.ok))
        SSUtils.initSpecificResource("ko", false)
        assertEquals("확인", app.getString(android.R.string.ok))
    }

    @Test
    fun supportEmailWebPageAndQuit() {
        val act = Start.launch()
        assertTrue(SSGameUtils.sendCSEmail("", "", "Hello", true))
        var sent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("message/rfc822", sent.type)
        assertArrayEquals(arrayOf("support@mail.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Example C/S", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Hello\n\n--------\nAppName: Example C/S\n"))

        assertTrue(SSGameUtils.sendCSEmail("help@game.example", "Bug", "", false))
        sent = shadowOf(act).nextStartedActivity
        assertArrayEquals(arrayOf("help@game.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Bug", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("", sent.getStringExtra(Intent.EXTRA_TEXT))

        SSGameUtils.openWebPage("https://www.example.com/help")
        sent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://www.example.com/help", sent.dataString)

        // no mail app: startActivity throws and the result is false
        shadowOf(act.application).checkActivities(true)
        assertFalse(SSGameUtils.sendCSEmail("", "", "", false))

        SSGameUtils.terminateApp()
        assertTrue(act.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun cryptoRoundTrips() {
        val crypto = SSCrypto()
        val withMeta = crypto.encryptText("pw", "가나 text")
        assertEquals(4, withMeta.split("]").size)
        assertNotEquals(withMeta, crypto.encryptText("pw", "가나 text"))
        assertEquals("가나 text", SSCrypto().decryptText("pw", withMeta))

        val noMeta = crypto.encryptTextWithoutMeta("pw", "plain")
        assertEquals(2, noMeta.split("]").size)
        assertEquals("plain", crypto.decryptText("pw", noMeta))
        assertEquals("", crypto.encryptText("pw", ""))

        val bytes = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16)
        val sealed = crypto.encryptRawBytes("pw", bytes)
        assertEquals(32, sealed.size)
        assertArrayEquals(bytes, crypto.decryptRawBytes("pw", sealed))
        val other = SSCrypto(crypto.retrieveIV(), crypto.retrieveSalt())
        assertArrayEquals(bytes, other.decryptRawBytes("pw", sealed))

        // no leading "]": the legacy form
        val legacy = SSCrypto.LegacySimpleCrypto.encrypt("seed", "old value")
        assertEquals(legacy, SSCrypto.LegacySimpleCrypto.encrypt("seed", "old value"))
        assertEquals("old value", crypto.decryptText("seed", legacy))
        assertTrue(runCatching { SSCrypto.LegacySimpleCrypto.decrypt("other seed", legacy) }.getOrNull() != "old value")
    }
}
