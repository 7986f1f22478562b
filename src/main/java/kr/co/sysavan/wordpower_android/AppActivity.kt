package kr.co.sysavan.wordpower_android

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import kr.co.sysavan.SSGameAppLaunch
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.SSGameProperty
import kr.co.sysavan.SSGameUtils
import kr.co.sysavan.SSGameContentProxy
import kr.co.sysavan.SSGameIAP
import kr.co.sysavan.SSGameMsgBox
import kr.co.sysavan.SSGameCoupon
import kr.co.sysavan.SSGameBoard
import kr.co.sysavan.SSGameImagePicker
import kr.co.sysavan.SSGameMediaPlayer
import kr.co.sysavan.anicommon.HostClientProxy
import kr.co.sysavan.SSGameIServiceAPI
import kr.co.sysavan.anicommon.CameraProxy
import kr.co.sysavan.anicommon.MoviePlayerProxy
import kr.co.sysavan.SSGamePush
import kr.co.sysavan.SSGameLocalPush
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import org.cocos2dx.lib.Cocos2dxActivity

/**
 * The game's activity: hands the application, itself and its GL queue to every SSGame* object,
 * and relays what they ask of the host. The native side then calls SSGamePatcher.initPatcher.
 */
class AppActivity : Cocos2dxActivity(), CommonGLQueueMessage {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Push first: its notification-tap checker must be registered before this activity's
        // created event, which super.onCreate dispatches.
        SSGamePush.setApplication(application)
        super.onCreate(savedInstanceState)

        SSGamePatcher.setApplication(application)
        SSGamePatcher.setActivity(this)
        SSGamePatcher.setQueueMessage(this)

        SSGameProperty.setApplication(application)

        SSGameUtils.setApplication(application)
        SSGameUtils.setActivity(this)

        SSGameAppLaunch.setApplication(application)
        SSGameAppLaunch.setQueueMessage(this)

        SSGameContentProxy.setApplication(application)
        SSGameContentProxy.setQueueMessage(this)

        SSGameLocalPush.setApplication(application)

        SSGameIServiceAPI.setActivity(this)
        SSGameIServiceAPI.setQueueMessage(this)

        SSGameMsgBox.setActivity(this)
        SSGameMsgBox.setQueueMessage(this)

        SSGameCoupon.setActivity(this)
        SSGameCoupon.setQueueMessage(this)

        SSGameBoard.setActivity(this)
        SSGameBoard.setQueueMessage(this)

        SSGameMediaPlayer.setActivity(this)
        SSGameMediaPlayer.setLayoutParent(mFrameLayout)
        SSGameMediaPlayer.setQueueMessage(this)

        SSGameImagePicker.setActivity(this)
        SSGameImagePicker.setQueueMessage(this)

        HostClientProxy.setQueueMessage(this)

        SSGameIAP.setApplication(application)
        SSGameIAP.setActivity(this)
        SSGameIAP.setQueueMessage(this)

        // The camera and the movie draw into their own placeholders under the GL view, which
        // turns translucent for them (each proxy clears its whole placeholder when it ends).
        val cameraPlaceHolder = FrameLayout(this)
        val moviePlaceHolder = FrameLayout(this)
        mFrameLayout.addView(cameraPlaceHolder, 0)
        mFrameLayout.addView(moviePlaceHolder, 0)
        CameraProxy.setPlaceHolder(cameraPlaceHolder)
        CameraProxy.setQueueMessage(this)
        MoviePlayerProxy.setPlaceHolder(moviePlaceHolder)
        MoviePlayerProxy.setQueueMessage(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SSGameImagePicker.onSSGameImagePickerActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        CameraProxy.relayOnResume()
        MoviePlayerProxy.relayOnResume()
    }

    override fun onPause() {
        CameraProxy.relayOnPause()
        MoviePlayerProxy.relayOnPause()
        super.onPause()
    }

    override fun run(r: Runnable) {
        glSurfaceView.queueEvent(r)
    }
}
