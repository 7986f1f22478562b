/*
 * Checks which patcher events are shown, how often they are shown, and what is reported when they
 * close. Events come from a version config served by a local test server. The device's language,
 * country and time zone, each event's dates, its exposure rule and a paid-user property decide
 * which events are eligible. Each showEvents call shows an image popup or an alert dialog. Its OK
 * or Close choice is reported to native through onEventPopupClosed as true or false, and any link
 * is opened. Between rounds age() moves the stored exposure times two hours back, so each round
 * sees older exposures.
 */
package kr.co.sysavan.patcher

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.sspatcher.SSAppProperty
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.popup.ImagePopupView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class EventPopupTest {
    /**
     * The launched activity, kept here because the helpers search its window and read its started
     * activities.
     */
    private lateinit var act: Activity

    /**
     * Builds one event that runs from 2000 to 2099, so it is always in date range unless a test
     * overrides end_date; expose carries the rule type and its count or hours.
     */
    private fun event(id: String, dialog: JSONObject, expose: String, value: Int, url: String = "") =
        JSONObject().put("event_id", id).put("start_date", "20000101000000").put("end_date", "20991231235959")
            .put("url", url).put("dialog", dialog).put("expose", JSONObject().put("type", expose).put("value", value))

    /**
     * Builds an alert-style dialog whose title doubles as the event's name in the assertions.
     */
    private fun alert(title: String) =
        JSONObject().put("type", "alert").put("title", title).put("message", "m").put("ok_btn", "OK").put("close_btn", "Close")

    /**
     * Searches the view tree depth-first and returns the first image popup found, or null when the
     * tree holds none.
     */
    private fun findPopup(v: View): ImagePopupView? = when (v) {
        is ImagePopupView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findPopup(v.getChildAt(it)) }
        else -> null
    }

    /** Shows the events; returns the image popup, after checking its tap areas match the image. */
    private fun showImagePopup(): ImagePopupView {
        SSGamePatcher.showEvents()
        shadowOf(Looper.getMainLooper()).idle()
        val popup = findPopup(act.window.decorView)!!
        // The image is 200 px wide, so scale is the popup's width over 200; for a 400 px popup,
        // scale is 2.
        val scale = popup.layoutParams.width / (((popup.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.width).toDouble()
        // The ok area is 100 image pixels wide, so its view must be 100 × scale wide; with scale 2
        // that is 200 px.
        assertEquals(100 * scale, (popup.getChildAt(1).layoutParams as RelativeLayout.LayoutParams).width.toDouble(), 1.0)
        // The close area starts 100 image pixels in, so its left margin must also be 100 × scale,
        // give or take one pixel of rounding.
        assertEquals(100 * scale, (popup.getChildAt(2).layoutParams as RelativeLayout.LayoutParams).leftMargin.toDouble(), 1.0)
        return popup
    }

    /**
     * Waits until at least n close reports exist and returns the first argument of the nth, or
     * null after about 200 waits of 50 ms.
     */
    private fun closedAs(n: Int): Any? {
        // Awaiting a name that is never recorded serves as a 50 ms sleep between checks.
        repeat(200) { if (NativeRecorder.calls("onEventPopupClosed").size < n) NativeRecorder.await("none", 50) }
        return NativeRecorder.calls("onEventPopupClosed").getOrNull(n - 1)?.args?.get(0)
    }

    /** Moves every exposure two hours back (on the clock the code reads, Robolectric's). */
    private fun age() = SSPatcher.inst().getSSPatcherDB(false).apply { execSQL("UPDATE event SET _attime = _attime - 7200000") }.close()

    @Test
    fun eventsAreFilteredShownOnceOkOrCloseAndReportedToNative() {
        // No patch files are served; the server is only needed for the version config, the list
        // and the event image.
        val server = Start.servePatch(14.0, emptyMap())
        // A blank 200×100 PNG, whose MD5 is given as the image's checksum.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server.put("/img/e.png", png)
        val image = JSONObject().put("type", "image").put("ok_rect", JSONArray("[0,0,100,50]")).put("close_rect", JSONArray("[100,50,100,50]"))
            .put("image", JSONObject().put("url", server.url() + "/img/e.png").put("checksum", Start.md5(png)).put("localpath", "evt_e.png"))
        // A copy of the image dialog without ok_rect, stored under its own local path so the two
        // images do not share a file.
        val noOk = JSONObject(image.toString()).apply { remove("ok_rect"); getJSONObject("image").put("localpath", "evt_c.png") }
        // The device's raw UTC offset in seconds; the tz event asks for this plus 3600, a zone the
        // device is not in.
        val tz = TimeZone.getDefault().rawOffset / 1000
        // Of these nine events, lang, country, tz and expired must never show, because of an
        // unknown language, a restricted country, another zone and an end date in 2001. The rest
        // test the exposure rules and the paid condition.
        val events = JSONArray()
            .put(event("lang", alert("lang"), "times", 9).put("language", JSONArray().put("xx")))
            .put(event("country", alert("country"), "times", 9).put("condition", JSONObject().put("restricted_country", JSONArray().put(Locale.getDefault().country))))
            .put(event("tz", alert("tz"), "times", 9).put("timezone", JSONArray().put(tz + 3600)))
            .put(event("expired", alert("expired"), "times", 9).put("end_date", "20010101000000"))
            .put(event("img", image, "until_ok", 0, "market://details?id=com.example.game"))
            .put(event("close-only", noOk, "times", 1))
            .put(event("once", alert("once"), "times", 1, "https://example.com/news"))
            .put(event("daily", alert("daily"), "period", 24))
            .put(event("paid", alert("paid"), "times", 9).put("condition", JSONObject().put("paid", "paid")))
        Start.serveVersion(server, 14.0, 0, events)
        act = Start.launch()
        SSGamePatcher.initPatcher("1", "1")
        // Events are available to showEvents only after a patch run has completed.
        assertNotNull(NativeRecorder.await("onPatchComplete", 30_000))

        // the image popup: closed, so shown again; then OK opens the market link with the referrer
        showImagePopup().getChildAt(2).performClick()
        assertEquals(false, closedAs(1))
        age()
        // Child 1 is the ok area, which reports true, ends the until_ok event and opens its URL.
        showImagePopup().getChildAt(1).performClick()
        assertEquals(true, closedAs(2))
        val market = shadowOf(act.application).nextStartedActivity.dataString!!
        // The market link gets a referrer appended whose encoded utm fields name the event id,
        // img, as the campaign.
        assertTrue(market, market.startsWith("market://details?id=com.example.game&referrer=utm_source%3D"))
        assertTrue(market, market.endsWith("%26utm_medium%3Devtpopup%26utm_campaign%3Dimg"))
        assertNull(findPopup(act.window.decorView))

        // an image without ok_rect shows with its close area alone
        age()
        SSGamePatcher.showEvents()
        shadowOf(Looper.getMainLooper()).idle()
        val closeOnly = findPopup(act.window.decorView)!!
        // Two children, the image and its close area, and no ok area.
        assertEquals(2, closeOnly.childCount)
        closeOnly.getChildAt(1).performClick()
        // This was close-only's single showing under times 1.
        assertEquals(false, closedAs(3))

        age()
        SSGamePatcher.showEvents()
        // Both image events are now used up, so the next eligible event is the once alert.
        val once = awaitDialog(null)!!
        assertEquals("once", shadowOf(once).title.toString())
        once.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(true, closedAs(4))
        // OK opens the event's plain https url unchanged, with no referrer added.
        assertEquals("https://example.com/news", shadowOf(act.application).nextStartedActivity.dataString)

        age()
        SSGamePatcher.showEvents()
        // Passing the previous dialog makes awaitDialog skip it and wait for the new one.
        val daily = awaitDialog(once)!!
        assertEquals("daily", shadowOf(daily).title.toString())
        daily.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(false, closedAs(5))
        // The period rule is 24 hours, so the stored expiry must lie later than now plus 23 hours.
        val expiry = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 23) }
        val stored = SSPatcher.inst().getSSPatcherDB(true).run {
            rawQuery("SELECT _data FROM event WHERE _event_id = ?", arrayOf("daily")).use { it.moveToFirst(); it.getString(0) }.also { close() }
        }
        // The stored value is a yyyyMMddHHmmss stamp, so comparing the two stamps as numbers
        // compares the times.
        assertTrue(stored, stored.toLong() > String.format(Locale.US, "%1\$tY%1\$tm%1\$td%1\$tH%1\$tM%1\$tS", expiry).toLong())

        // everything left is used up, held back or for paid users only
        age()
        SSGamePatcher.showEvents()
        // Nothing shows within 500 ms: four events are filtered out, three are used up, daily
        // waits 24 hours and paid needs the property.
        assertNull(awaitDialog(daily, 500))
        // Setting the paid_user property to paid makes the paid event's condition match.
        SSAppProperty.setAppProperty(act, "paid_user", "paid")
        SSGamePatcher.showEvents()
        val paid = awaitDialog(daily)!!
        assertEquals("paid", shadowOf(paid).title.toString())

        // a linked event (what a push tap sets) shows although used up, and the link is cleared
        SSAppProperty.setAppProperty(act, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "on")
        // An expiry time of Long.MAX_VALUE means the link never lapses.
        SSAppProperty.setAppProperty(act, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, Long.MAX_VALUE.toString())
        SSGamePatcher.showEvents()
        assertEquals("once", shadowOf(awaitDialog(paid)!!).title.toString())
        // After the linked event has shown, the link property is reset to an empty string.
        assertEquals("", SSAppProperty.getAppProperty(act, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, ""))
    }
}
