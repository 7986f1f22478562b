package kr.co.sysavan.wordpower_android

import android.os.Bundle
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.SSGameProperty
import kr.co.sysavan.SSGameUtils
import kr.co.sysavan.SSGameContentProxy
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
        super.onCreate(savedInstanceState)

        SSGamePatcher.setApplication(application)
        SSGamePatcher.setActivity(this)
        SSGamePatcher.setQueueMessage(this)

        SSGameProperty.setApplication(application)

        SSGameUtils.setApplication(application)
        SSGameUtils.setActivity(this)

        SSGameContentProxy.setApplication(application)
        SSGameContentProxy.setQueueMessage(this)

        SSGamePush.setApplication(application)
        SSGameLocalPush.setApplication(application)
    }

    override fun run(r: Runnable) {
        glSurfaceView.queueEvent(r)
    }
}
