/*
 * Drives the board web screens under Robolectric. Each test opens a board page through
 * SSGameBoard, SSBoardManager or a deep link, reads the URL the WebView loaded, and sends ssboard
 * cmd URLs straight to the WebView client. start() runs before every test: it clears
 * NativeRecorder, launches the host activity and sets the patcher config, which the page query
 * returns as app_id. Closing is confirmed on the native side, where NativeRecorder must see
 * onSSGameBoardViewClose called on the GLThread.
 */
package kr.co.sysavan.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.CookieSyncManager
import android.webkit.WebView
import host.NativeRecorder
import host.Start
import kr.co.sysavan.SSGameBoard
import kr.co.sysavan.ssboard.R
import kr.co.sysavan.ssboard.SSBoardActivity
import kr.co.sysavan.ssboard.SSBoardDialog
import kr.co.sysavan.ssboard.SSBoardManager
import kr.co.sysavan.ssboard.SSBoardRequestConfig
import kr.co.sysavan.sspatcher.SSPatcher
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
class BoardTest {
    private lateinit var act: AppActivity

    @Before
    fun start() {
        NativeRecorder.clear()
        act = Start.launch()
        // The host's part: a real WebView sets up the cookie manager; the game has been given its
        // CMS id.
        CookieSyncManager.createInstance(act)
        SSPatcher.inst().setConfig("77", "1")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * It idles first so that the dialog posted to the main looper is showing. The latest dialog is
     * cast to SSBoardDialog, so a call that showed no board dialog fails here.
     */
    private fun page(): Pair<SSBoardDialog, WebView> {
        idle()
        val dlg = ShadowDialog.getLatestDialog() as SSBoardDialog
        return dlg to dlg.findViewById(R.id.wv_main)
    }

    private fun command(wv: WebView, query: String) {
        // Commands are not loaded as pages; they go to shouldOverrideUrlLoading as a page link
        // would. The looper is then idled so that posted work, such as a dismissal, takes effect
        // before the asserts.
        wv.webViewClient.shouldOverrideUrlLoading(wv, "ssboard://cmd?$query")
        idle()
    }

    /**
     * Waits up to 5 s for the close callback, and the !! turns a null result into a failure. It
     * also asserts that the callback ran on the GLThread.
     */
    private fun closed() = assertEquals("GLThread", NativeRecorder.await("onSSGameBoardViewClose", 5_000)!!.thread)

    @Test
    fun boardPageCloseReachesNativeSide() {
        SSGameBoard.showBoardPage("jellyking", "hellgate2", "Hell Gate", "", false, "", "", "")
        val (dlg, wv) = page()
        val url = Uri.parse(shadowOf(wv).lastLoadedUrl)
        // Only scheme, authority and path are compared, so query order does not matter. An empty
        // player key is still sent, as an empty player_key.
        assertEquals("https://board.cleve.re/jellyking/hellgate2", "${url.scheme}://${url.authority}${url.path}")
        assertEquals("", url.getQueryParameter("player_key"))
        assertEquals("Hell Gate", url.getQueryParameter("board_title"))
        assertEquals("77", url.getQueryParameter("app_id"))
        assertEquals("android", url.getQueryParameter("os"))
        // In this call the write flag is false and the profile arguments are empty, and none of
        // these keys appear in the query at all, not even with empty values.
        for (absent in listOf("name", "title", "image_url", "board_image_url", "overview")) {
            assertNull(absent, url.getQueryParameter(absent))
        }
        command(wv, "action=close")
        closed()
        assertFalse(dlg.isShowing)
    }

    @Test
    fun writePageAndBackKeySetByThePage() {
        SSGameBoard.showBoardPage("s", "b", "T", "https://i.example/b.png", true, "kim", "chief", "https://i.example/k.png")
        val (dlg, wv) = page()
        val url = Uri.parse(shadowOf(wv).lastLoadedUrl)
        // With the write flag true, the path gains /write. The fourth argument becomes
        // board_image_url, and the last three become name, title and image_url.
        assertEquals("/s/b/write", url.path)
        assertEquals("kim", url.getQueryParameter("name"))
        assertEquals("chief", url.getQueryParameter("title"))
        assertEquals("https://i.example/k.png", url.getQueryParameter("image_url"))
        assertEquals("https://i.example/b.png", url.getQueryParameter("board_image_url"))

        // One set command can load a URL-encoded load_url and also turn the back key off. While
        // the key is off, a back press leaves the dialog open.
        command(wv, "action=set&enable_backbutton=false&load_url=https%3A%2F%2Fb.example%2Fx")
        assertEquals("https://b.example/x", shadowOf(wv).lastLoadedUrl)
        dlg.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(dlg.isShowing)
        // After back is enabled again, a single press closes the dialog and sends exactly one
        // close callback.
        command(wv, "action=set&enable_backbutton=true")
        dlg.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        closed()
        assertFalse(dlg.isShowing)
        assertEquals(1, NativeRecorder.calls("onSSGameBoardViewClose").size)
    }

    @Test
    fun boardActivityCarriesTheConfigAndFinishesOnClose() {
        // The request code and the chained config travel in the intent passed to
        // startActivityForResult. Building SSBoardActivity from that intent shows that the config
        // survives the trip.
        SSBoardManager.startSSBoardActivity(act, 9, SSBoardRequestConfig().setUrl("https://b.example").setBoardsetUid("s").setBoardUid("b").setPlayerKey("pk"))
        val intent = shadowOf(act).nextStartedActivityForResult.intent
        val board = Robolectric.buildActivity(SSBoardActivity::class.java, intent).setup().get()
        val wv = board.findViewById<WebView>(R.id.wv_main)
        val url = Uri.parse(shadowOf(wv).lastLoadedUrl)
        assertEquals("https://b.example/s/b", "${url.scheme}://${url.authority}${url.path}")
        assertEquals("pk", url.getQueryParameter("player_key"))
        // On the activity, the same close command finishes it instead of dismissing a dialog.
        command(wv, "action=close")
        assertTrue(board.isFinishing)
    }

    @Test
    fun deepLinkFillsTheConfigOnlyForABoardLink() {
        // The link carries its own percent-encoded url parameter next to boardset_uid and
        // board_uid; only the two ids are taken from it.
        val link = "game://open?act=board&boardset_uid=s&board_uid=b&url=https%3A%2F%2Fevil.example"
        val config = SSBoardManager.getBoardRequestConfigFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // the link's url never replaces the server's
        assertTrue(config.makeURL(act).startsWith(SSBoardRequestConfig.DEFAULT_URL))
        assertEquals("s" to "b", config["boardset_uid"] to config["board_uid"])
        // Any act other than board gives a config that holds only the default url. The config
        // compares equal to a plain map, so it is a Map.
        val other = SSBoardManager.getBoardRequestConfigFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("=board", "=coupon"))))
        assertEquals(mapOf("url" to SSBoardRequestConfig.DEFAULT_URL), other)
    }
}
