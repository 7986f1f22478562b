/*
 * Runs the two sample screens, each under its own test application. previewAndDo presses the
 * screen's test button, reads the query shown in the preview alert, confirms it, and returns that
 * query with the URL loaded by the opened dialog's WebView. Each test checks that the loaded URL
 * is the screen's base plus exactly the previewed query, and that a setting was saved to the
 * screen's preferences.
 */
package kr.co.sysavan.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import kr.co.sysavan.ssboard.SSBoardDialog
import kr.co.sysavan.ssboard.TestSSBoardActivity
import kr.co.sysavan.ssboard.TestSSBoardApplication
import kr.co.sysavan.sscoupon.R
import kr.co.sysavan.sscoupon.SSCouponDialog
import kr.co.sysavan.sscoupon.TestSSCouponActivity
import kr.co.sysavan.sscoupon.TestSSCouponApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TestScreensTest {
    /** Clicks the screen's test button, returns the previewed query, then presses "DO!" and returns the page's URL. */
    private fun previewAndDo(screen: android.app.Activity): Pair<String, String> {
        screen.findViewById<View>(R.id.btn_test).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val preview = ShadowAlertDialog.getLatestAlertDialog()
        val query = shadowOf(preview).message.toString()
        // The preview's positive button is DO!. Idling lets the page dialog appear before it is
        // read.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val wv = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.wv_main)
        return query to shadowOf(wv).lastLoadedUrl
    }

    @Test
    @Config(application = TestSSCouponApplication::class)
    fun couponScreenPreviewsTheQueryAndOpensThePage() {
        val screen = Robolectric.buildActivity(TestSSCouponActivity::class.java).setup().get()
        val (query, url) = previewAndDo(screen)
        // Parts are compared after splitting on &, so their order in the preview does not matter.
        for (part in listOf("partner=samplepartner", "coupon_code=A234B223C322D111", "auto=auto", "app_id=YOUR_APP_ID")) {
            assertTrue(query, query.split("&").contains(part))
        }
        assertTrue(ShadowDialog.getLatestDialog() is SSCouponDialog)
        // The page URL is the base URL saved in sscoupon_settings, then ?, then the previewed
        // query unchanged.
        assertEquals("https://coupon.example/webview/v1/?$query", url)
        assertEquals("https://coupon.example/webview/v1/", screen.getSharedPreferences("sscoupon_settings", 0).getString("url", null))
    }

    @Test
    @Config(application = TestSSBoardApplication::class)
    fun boardScreenPreviewsTheQueryAndOpensThePage() {
        val screen = Robolectric.buildActivity(TestSSBoardActivity::class.java).setup().get()
        val (query, url) = previewAndDo(screen)
        assertTrue(query, query.split("&").containsAll(listOf("board_title=HELLGATE-2", "app_id=YOUR_APP_ID")))
        assertTrue(ShadowDialog.getLatestDialog() is SSBoardDialog)
        // For the board, the path is the board set and the board from the screen, and the board
        // set is kept in ssboard_settings.
        assertEquals("https://forum.example/jellyking/hellgate2?$query", url)
        assertEquals("jellyking", screen.getSharedPreferences("ssboard_settings", 0).getString("board_set", null))
    }
}
