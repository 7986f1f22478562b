/*
 * Bridges a game engine to the SSPatcher resource patcher. A singleton object holds the activity,
 * application, CMS ids, queue message and Unity flag, and initPatcher hands the work to a
 * main-looper Handler that configures SSPatcher, registers its listeners and starts the patch.
 * Patcher callbacks go either to the Unity handler or to JNI native functions, depending on
 * isUnity, and only while a queue message is set. When the patcher asks which files to update, the
 * native or Unity side supplies a JSON array of url and checksum entries; these are added to the
 * download list before a ResumePatcher message lets the patcher continue on the main thread. Each
 * download is named from its URL's path, and helpers find, read or MD5-hash a file of that name in
 * private storage or overlay event popups on the activity. The setters must run before
 * initPatcher's queued message is handled, since that is when their values are read.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.DigestInputStream
import java.security.MessageDigest

import kotlin.jvm.JvmStatic

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.sspush.SSPush

import org.json.JSONArray
import org.json.JSONException

object SSGamePatcher {
    /**
     * Receives the Unity-side callbacks; while it is null, each onUnity forwarder below does
     * nothing.
     */
    var patcherUnityHandler: SSGamePatcherUnityHandler? = null

    interface SSGamePatcherUnityHandler {
        fun onUnityCheckToBeUpdatedFileUnity(jsonData: String)
        fun onUnityEventPopupClosed(willBeLaunchOtherApp: Boolean)
        fun onUnityPatchComplete()

        fun onUnityNotiDownloadStatus(currCnt: Int, totalCnt: Int)

        fun onUnityFirstTimeAppInstall()
    }

    /**
     * Marker subtype of CommonGLQueueMessage with no members of its own.
     */
    interface SSGamePatcherQueueMessage : CommonGLQueueMessage

    // Settings: the web-log URL, and the version config's URL when set (else setConfig's).
    var webLogUrl = "http://weblog.example/q.php"
    var versionUrl = ""

    /**
     * Gate for every patcher callback: the listeners and notifyEventPopupClosed only forward while
     * this is non-null.
     */
    var commonQueueMessage: CommonGLQueueMessage? = null
    /**
     * Read by initPatcherInternal for setConfig; initPatcher sets it just before queueing the init
     * message.
     */
    var cmsId: String = ""
    var appId: String = ""

    /**
     * Chooses the Unity handler over the native JNI functions in each forwarded callback.
     */
    var isUnity = false

    /**
     * Kept so initPatcherInternal can hand the activity to the patcher and showEventsInternal can
     * add views; a null activity skips both.
     */
    var act: Activity? = null
    var app: Application? = null

    @JvmStatic
    fun setActivity(activity: Activity) {
        act = activity
    }

    @JvmStatic
    fun setApplication(application: Application) {
        app = application
        // The patcher gets the application at once here and again when initPatcherInternal runs.
        SSPatcher.inst().setApplication(application)
    }

    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        commonQueueMessage = q
    }

    @JvmStatic
    fun setUnityMode(b: Boolean) {
        isUnity = b
        // The flag is mirrored into the patcher so both sides take the same path.
        SSPatcher.inst().setUnityMode(b)
    }

    @JvmStatic
    fun setUnityHandler(h: SSGamePatcherUnityHandler) {
        patcherUnityHandler = h
    }

    @JvmStatic
    fun onUnityCheckToBeUpdatedFileUnity(jsonData: String) {
        patcherUnityHandler?.onUnityCheckToBeUpdatedFileUnity(jsonData)
    }

    @JvmStatic
    fun onUnityEventPopupClosed(willBeLaunchOtherApp: Boolean) {
        patcherUnityHandler?.onUnityEventPopupClosed(willBeLaunchOtherApp)
    }

    @JvmStatic
    fun onUnityPatchComplete() {
        patcherUnityHandler?.onUnityPatchComplete()
    }

    @JvmStatic
    fun onUnityNotiDownloadStatus(currCnt: Int, totalCnt: Int) {
        patcherUnityHandler?.onUnityNotiDownloadStatus(currCnt, totalCnt)
    }

    @JvmStatic
    fun onUnityFirstTimeAppInstall() {
        patcherUnityHandler?.onUnityFirstTimeAppInstall()
    }

    /**
     * Implemented in native code over JNI: takes the patcher's resource JSON and returns a JSON
     * array string of entries with url and checksum; the caller skips parsing when the result is
     * empty.
     */
    @JvmStatic
    external fun onCheckToBeUpdatedFile(jsonData: String): String

    /**
     * Native counterparts of the Unity callbacks, used when isUnity is false.
     */
    @JvmStatic
    external fun onEventPopupClosed(willBeLaunchOtherApp: Boolean)

    @JvmStatic
    external fun onPatchComplete()

    @JvmStatic
    external fun onNotiDownloadStatus(currCnt: Int, totalCnt: Int)

    @JvmStatic
    external fun onFirstTimeAppInstall()

    @JvmStatic
    fun convertUrlToLocalPath(url: String): String {
        var localPath = ""
        if (url.isNotEmpty()) {
            val uri = Uri.parse(url)
            val path = uri.path

            if (path != null) {
                val subPath = path.substring(1)
                localPath = subPath.replace("/", "_")
            }
        }
        return localPath
    }

    /**
     * Message codes for the handler; each is sent as its ordinal in msg.what and decoded with
     * values(), so only these ordinals may be sent.
     */
    enum class Msg {
        InitPatcher,
        ResumePatcher,
        ShowEvents
    }

    @JvmStatic
    fun initPatcherInternal() {
        // The web-log server is set before any patch callback can call sendLogToServer.
        SSWebLog.inst().setServerUrl(webLogUrl)

        SSPatcher.inst().apply {
            act?.let {
                setParentActivity(it)
            }
            app?.let {
                setApplication(it)
            }

            setConfig(cmsId, appId)
            // The push registration waits for the CMS id (its app id): a pending one goes out now.
            SSGamePush.app?.let { SSPush.setRemotePushNotiEnabled(it, SSPush.isRemotePushNotiEnabled(it)) }
            // Inside apply the unqualified name resolves on the patcher receiver, so the qualifier
            // is needed to read this object's setting; an empty setting leaves the patcher's URL
            // as setConfig left it.
            if (SSGamePatcher.versionUrl.isNotEmpty()) versionUrl = SSGamePatcher.versionUrl

            setShowSplashWindow(false) // Splash 창 사용 안함

            // 02. 업데이트 할 파일 판별 Listener 등록
            setOnCheckToBeUpdatedFileUnityListener(object : SSPatcher.OnCheckToBeUpdatedFileUnityListener {
                // Unity path: the raw resource JSON goes to the Unity handler, and prevJsonData is
                // not passed on.
                override fun onCheck(jsonData: String, prevJsonData: String): Boolean {
                    // 업데이트 할 리소스 정보(jsonData)를 큐 메시지로 넘겨줌.
                    commonQueueMessage?.run {
                        onUnityCheckToBeUpdatedFileUnity(jsonData)
                    }
                    // true를 리턴하여 이 기능을 사용한다고 알려줌
                    return true
                }
            })

            // 03. 업데이트 할 파일 판별 Listener 등록
            setOnCheckToBeUpdatedFileByGLThreadListener(object : SSPatcher.OnCheckToBeUpdatedFileByGLThreadListener {
                // Native path: onCheckToBeUpdatedFile runs synchronously, its JSON array fills
                // listToUpdate, and then ResumePatcher is posted so the patcher resumes on the
                // main thread. Both steps happen only while a queue message is set.
                override fun onCheck(jsonData: String, prevJsonData: String, listToUpdate: SSPatcher.DownloadList): Boolean {
                    // 업데이트 할 리소스 정보(jsonData)를 큐 메시지로 넘겨줌.
                    commonQueueMessage?.run {
                        // 업데이트 할 파일의 url, chksum 등이 strArr 에 담아서 옴.
                        // (중요)결과값으로 JSONArray 가 strArr 에 담겨서 옴.
                        val strArr = onCheckToBeUpdatedFile(jsonData)

                        if (strArr.isNotEmpty()) {
                            // A malformed array or item stops the loop; entries added before it
                            // stay in the list, and resume is still sent.
                            try {
                                val jArr = JSONArray(strArr)

                                for (i in 0 until jArr.length()) {
                                    val jItem = jArr.getJSONObject(i) ?: continue // 업데이트 할 json 내부 순회

                                    // optString yields an empty string for a missing key, so an
                                    // entry without a url also gets an empty file name.
                                    val url = jItem.optString("url")  // 업데이트 파일의 다운로드 주소(필수)
                                    val checksum = jItem.optString("checksum") // 업데이트 파일의 체크섬
                                    val fileName = convertUrlToLocalPath(url) // 업데이트 파일의 생성 이름(필수) - path 형태 지양

                                    listToUpdate.addDownloadElement(url, checksum, fileName, true)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()

                            }
                        }

                        // Handler 로 resume 신호 보냄.
                        handler.sendEmptyMessage(Msg.ResumePatcher.ordinal)
                    }
                    return true    // true를 리턴하여 이 기능을 사용한다고 알려줌.
                }
            })

            // 04. 다운로드 상황 알림 Listener 등록
            setOnDownloadStatusListener(object : SSPatcher.OnDownloadStatusListener {
                override fun onDownloadStatus(downloadFileIndex: Int, downloadTotalCount: Int) {
                    // 현제 몇개의 파일 다운로드가 끝났는지(downloadFileIndex), 다운로드 할 총 파일 갯수(downloadTotalCount)
                    commonQueueMessage?.run {
                        if (isUnity) {
                            // unityVersion
                            onUnityNotiDownloadStatus(downloadFileIndex, downloadTotalCount)
                        } else {
                            onNotiDownloadStatus(downloadFileIndex, downloadTotalCount)
                        }
                    }
                }
            })

            // 05. 이벤트 Popup 만료시 방법 Listener 등록
            setOnEventPopupClosedListener(object : SSPatcher.OnEventPopupClosedListener {
                override fun onClosed(willBeLaunchOtherApp: Boolean) {
                    // Shares its routing with the overlay in showEventsInternal, which replaces
                    // this listener when it shows events.
                    notifyEventPopupClosed(willBeLaunchOtherApp)
                }
            })

            // 패치 완료시 호출되는 콜백
            setOnPatchCompleteListener(object : SSPatcher.OnPatchCompleteListener {
                override fun onComplete() {
                    // The web log is flushed before the game is told the patch finished, whether
                    // or not a queue message is set.
                    SSWebLog.inst().sendLogToServer()

                    commonQueueMessage?.run {
                        // 패치 완료 알림됬음
                        if (isUnity) {
                            //unityVersion
                            onUnityPatchComplete()
                        } else {
                            onPatchComplete()
                        }
                    }
                }
            })

            // 처음으로 앱 실행시 호출
            setOnFirstTimeAppInstallListener(object : SSPatcher.OnFirstTimeAppInstallListener {
                override fun onFirstTime() {
                    commonQueueMessage?.run {
                        // 최초 설치 알림
                        if (isUnity) {
                            //unityVersion
                            onUnityFirstTimeAppInstall()
                        } else {
                            onFirstTimeAppInstall()
                        }
                    }
                }
            })
            // ^^^ 여기까지가 Listener 등록이다 ^^^

            // 06. 패치 시작~
            startPatch()
        }
    }

    /**
     * Bound to the main looper, so init, resume and event display run on the UI thread whichever
     * thread posts them, including the GL-thread check callback.
     */
    var handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // A what value outside the Msg ordinals would throw here.
            when (Msg.values()[msg.what]) {
                Msg.InitPatcher -> {
                    initPatcherInternal()
                }
                Msg.ResumePatcher -> {
                    // Lets the patcher continue after the check callback or
                    // resumeCheckToBeUpdatedFile has filled the download list.
                    SSPatcher.inst().resumeOnCheckToBeUpdatedFileByGLThread()
                }
                Msg.ShowEvents -> {
                    showEventsInternal()
                }
            }
        }
    }

    @JvmStatic
    fun initPatcher(cmsId: String, appId: String) {
        // The ids are stored first because the queued init reads them; the patcher is configured
        // only when the main looper handles the message, after this call returns.
        this.cmsId = cmsId // cms 내부에서 발급한 game id
        this.appId = appId // cms 내부에서 발급한 app id
        handler.sendEmptyMessage(Msg.InitPatcher.ordinal)
    }

    @JvmStatic
    fun isPatchFileExist(url: String): Boolean = SSFileHelper.getPrivateLocalFile(convertUrlToLocalPath(url)).exists()

    @JvmStatic
    fun getPatchFilePath(url: String): String = SSFileHelper.getPrivateLocalFile(convertUrlToLocalPath(url)).absolutePath

    @JvmStatic
    fun getTextDataFromUrl(url: String): String {
        // A null read result becomes an empty string, so callers cannot tell a missing file from
        // an empty one.
        return SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(convertUrlToLocalPath(url))) ?: ""
    }

    @JvmStatic
    fun getListConfig(): String {
        // Returns the patcher's list config data, or an empty string when either the config or its
        // data is null.
        SSPatcher.inst().listConfig?.data?.let {
            return it
        }

        return ""
    }

    // 이벤트 디자인 처리

    @JvmStatic
    fun showEventsInternal() {
        // Adds a full-size RelativeLayout over the activity's content and lets the patcher fill it
        // with events. When events show, the popup-closed listener from initPatcherInternal is
        // replaced by one that also removes the layer; otherwise the layer is removed at once.
        // Nothing happens without an activity.
        act?.let { activity ->
            val contentView = activity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val baseRootLayer = RelativeLayout(activity)
            baseRootLayer.layoutParams = layoutParams
            contentView.addView(baseRootLayer)

            if (SSPatcher.inst().checkEvents(baseRootLayer)) {
                //유저가 이벤트버튼을 누르고 이창을 닫았을 때
                //baseRootLayer 를 contentView 에서 삭제해 줘야함.
                SSPatcher.inst().setOnEventPopupClosedListener(object : SSPatcher.OnEventPopupClosedListener {
                    override fun onClosed(willBeLaunchOtherApp: Boolean) {
                        contentView.removeView(baseRootLayer)
                        notifyEventPopupClosed(willBeLaunchOtherApp)
                    }
                })
            } else {
                //띄울 이벤트가 없으면 추가했던 레이어 제거
                contentView.removeView(baseRootLayer)
            }
        }
    }

    /**
     * Routes a popup close to the Unity handler or the native function, and drops it when no queue
     * message is set.
     */
    private fun notifyEventPopupClosed(willBeLaunchOtherApp: Boolean) {
        commonQueueMessage?.run {
            if (isUnity) {
                //unityVersion
                onUnityEventPopupClosed(willBeLaunchOtherApp)
            } else {
                onEventPopupClosed(willBeLaunchOtherApp)
            }
        }
    }

    @JvmStatic
    fun showEvents() {
        // Queued so that the views are built on the main thread.
        handler.sendEmptyMessage(Msg.ShowEvents.ordinal)
    }

    @JvmStatic
    fun calcMD5(path: String): String {
        val file = File(path)
        if(!file.exists() || !file.canRead() || !file.isFile) {
            return ""
        }

        var md5 = ""
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(path)

            val md = MessageDigest.getInstance("MD5")

            val dis = DigestInputStream(fis, md)
            val buffer = ByteArray(8192)

            // Reading through DigestInputStream feeds every byte to md, so the loop body stays
            // empty; the loop ends at end of stream.
            while (dis.read(buffer) != -1) {
            }

            val digest = md.digest()

            // BigInteger with signum 1 keeps the value non-negative, and %032x pads leading zeros,
            // so a digest that starts with 0x00 still gives 32 hex digits.
            md5 = String.format("%032x", BigInteger(1, digest))

        } catch (e: Exception) {
            return ""
        } finally {
            try {
                // Closing the file stream also ends the digest stream built on it; errors from
                // close are ignored so the computed result stands.
                fis?.close()
            } catch (e: Exception) {
            }

        }

        return md5
    }

    @JvmStatic
    fun resumeCheckToBeUpdatedFile(jsonToBeFiltered: String) {
        // 업데이트 할 리소스 정보를 큐 메시지로 넘겨줌.
        commonQueueMessage?.run {
            if (jsonToBeFiltered.isNotEmpty()) {
                val listToUpdate = SSPatcher.inst().downloadList
                try {
                    val jArr = JSONArray(jsonToBeFiltered)

                    for (i in 0 until jArr.length()) {
                        val jItem = jArr.getJSONObject(i) ?: continue // 업데이트 할 json 내부 순회

                        val url = jItem.optString("url")  // 업데이트 파일의 다운로드 주소(필수)
                        val checksum = jItem.optString("checksum") // 업데이트 파일의 체크섬
                        val fileName = convertUrlToLocalPath(url) // 업데이트 파일의 생성 이름(필수) - path 형태 지양

                        listToUpdate.addDownloadElement(url, checksum, fileName, true)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Handler 로 resume 신호 보냄.
            handler.sendEmptyMessage(Msg.ResumePatcher.ordinal)
        }
    }

    @JvmStatic
    fun setStartWithoutVersionInfo(b: Boolean) {
        // Tells the patcher whether it may start without version info.
        SSPatcher.inst().setStartableWithoutVersionInfo(b)
    }
}
