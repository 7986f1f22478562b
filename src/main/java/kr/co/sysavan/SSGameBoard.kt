/*
 * Opens a board web dialog for a game and reports its closing back to native code. setActivity and
 * setQueueMessage store the host activity and the queue message. showBoardPage builds an
 * SSBoardRequestConfig from its arguments, the player key from SSApi and the patcher's CMSID, then
 * shows the dialog on the main thread. When the dialog's listener receives onClose, it calls the
 * native onSSGameBoardViewClose, but only if a queue message has been set.
 */
package kr.co.sysavan

import android.app.Activity
import android.os.Handler
import android.os.Looper

import kr.co.sysavan.ssboard.SSBoardManager
import kr.co.sysavan.ssboard.SSBoardRequestConfig
import kr.co.sysavan.ssboard.SSBoardResultListener
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSApi
import kr.co.sysavan.sspatcher.SSPatcher

object SSGameBoard {

    interface SSGameBoardQueueMessage : CommonGLQueueMessage
        private var queueMessage: CommonGLQueueMessage? = null
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls
     * showBoardPage.
     */
    var handler = Handler(Looper.getMainLooper())
    /**
     * If this was never set, the block that showBoardPage posts does nothing.
     */
    private var activity: Activity? = null

    /**
     * One listener instance is shared by every config that showBoardPage builds.
     */
    private val mBoardListener = object : SSBoardResultListener {
        override fun onClose() {
            queueMessage?.run { onSSGameBoardViewClose() }
        }
    }

    /**
     * Declared external, so its body comes from a loaded native library.
     */
    @JvmStatic external fun onSSGameBoardViewClose()

    fun setActivity(act: Activity) {
        activity = act
    }

    fun setQueueMessage(q: CommonGLQueueMessage) {
        queueMessage = q
    }

    fun showBoardPage(boardsetUid: String,
                      boardUid: String,
                      boardTitle: String,
                      boardImageUrl: String,
                      forWriting: Boolean,
                      userName: String,
                      userTitle: String,
                      userProfileImageUrl: String) {

        var boardUrl = "https://board.cleve.re"

        var playerKey = SSApi.inst().getPrivateKey()

        var config = SSBoardRequestConfig().apply {
            setUrl(boardUrl)
            setPlayerKey(playerKey)
            setAppId(SSPatcher.inst().CMSID)
            setBoardTitle(boardTitle)
            setBoardsetUid(boardsetUid)
            setBoardUid(boardUid)
            if (forWriting)
                setForWriting()
            // Empty optional strings are left out of the config rather than set as empty values.
            if(userName.length > 0)
                setUserName(userName)
            if(userTitle.length > 0)
                setUserTitle(userTitle)
            if(userProfileImageUrl.length > 0)
                setUserProfileImageUrl(userProfileImageUrl)
            if(boardImageUrl.length > 0)
                setBoardImageUrl(boardImageUrl)
            put("overview", "true")
            put("overwriteuseragent", "false")
        }

        config.setRegisterResultListener(mBoardListener)

        // The config is built on the calling thread, and only the dialog start is posted. The
        // activity is read when the posted block runs, not when showBoardPage is called.
        handler.post {
            activity?.let {
                SSBoardManager.startSSBoardDialog(it, config)
            }
        }
    }
}
