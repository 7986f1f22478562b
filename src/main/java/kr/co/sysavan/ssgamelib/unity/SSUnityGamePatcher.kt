package kr.co.sysavan.ssgamelib.unity

import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import org.json.JSONException
import org.json.JSONObject

/**
 * Unity 용
 */
class SSUnityGamePatcher {

    /**
     * Created on the first sharedInstance() call; later calls return the same object.
     */
    companion object {
        private lateinit var instance: SSUnityGamePatcher
        // INSTANCE
        fun sharedInstance(): SSUnityGamePatcher {
            if (!::instance.isInitialized) instance = SSUnityGamePatcher()
            return instance
        }
    }

    interface SSUnityCBHandler {
        fun callFunc(listener: String, funcName: String, params: String)
    }

    /**
     * Must be set through setUnityCBHandler before any patcher callback fires, or the lateinit
     * access throws.
     */
    private lateinit var unityCBHandler: SSUnityCBHandler
    private var unityListener: String = ""

    fun initHandler() {
        // Without a GL queue the callbacks run at once on the caller's thread.
        if (SSGamePatcher.commonQueueMessage == null) SSGamePatcher.setQueueMessage(object : CommonGLQueueMessage { override fun run(r: Runnable) = r.run() })
        SSGamePatcher.setUnityMode(true)
        SSGamePatcher.setUnityHandler(object : SSGamePatcher.SSGamePatcherUnityHandler {
            override fun onUnityPatchComplete() {
                // Sends 100 before completion so the Unity progress reaches full even if the last
                // status report was lower.
                unityCBHandler.callFunc(unityListener, "onSSPatcherDownloadStatus", "100")
                unityCBHandler.callFunc(unityListener, "onSSPatcherPatchComplete", "")
            }

            override fun onUnityNotiDownloadStatus(currCnt: Int, totalCnt: Int) {
                // A total of zero or less counts as 1 to avoid dividing by zero. For example, 3 of
                // 4 gives "75.0", sent as a Float string.
                val percent: Float = (currCnt.toFloat() / (if (totalCnt <= 0) 1 else totalCnt)) * 100.0f
                unityCBHandler.callFunc(unityListener, "onSSPatcherDownloadStatus", percent.toString())
            }

            override fun onUnityFirstTimeAppInstall() {
                unityCBHandler.callFunc(unityListener, "onSSPatcherFirstTimeAppInstall", "")
            }

            override fun onUnityEventPopupClosed(willBeLaunchOtherApp: Boolean) {
                // Unity parameters are strings, so the flag is sent as "1" or "0".
                val v = if (willBeLaunchOtherApp) "1" else "0"
                unityCBHandler.callFunc(unityListener, "onSSPatcherEventPopupClosed", v)
            }

            override fun onUnityCheckToBeUpdatedFileUnity(jsonData: String) {
                unityCBHandler.callFunc(unityListener, "onSSPatcherCheckToBeUpdatedFileUnity", jsonData)
            }

        })
    }

    /**
     * [Unity함수] 콜백 핸들러 설정
     */
    fun setUnityCBHandler(h: SSUnityCBHandler) {
        unityCBHandler = h
    }

    /**
     * [Unity함수] 콜백을 받을 Unity 리스너 설정
     */
    fun setUnityListener(l: String) {
        unityListener = l
    }

    /**
     * [Unity함수] JSON 파라미터(cmsId, appId)로 패처 초기화
     */
    fun initPatcher(param:String) {
        // Malformed JSON is dropped silently and the patcher stays uninitialized. Missing keys
        // become empty strings.
        try {
            val json = JSONObject(param)
            val cmsId = json.optString("cmsId", "")
            val appId = json.optString("appId", "")
            SSGamePatcher.initPatcher(cmsId, appId)
            // Unity mode ends up true after init, even if setUnityMode(false) ran earlier.
            SSGamePatcher.setUnityMode(true)
        } catch (e: JSONException) {
        }
    }
    /**
     * [Unity함수] 패치 파일 존재 유무 확인
     */
    fun isPatchFileExist(url: String): Boolean {
        return SSGamePatcher.isPatchFileExist(url)
    }

    /**
     * [Unity함수] 패치폴더 PATH Return
     */
    fun getPatchFilePath( url: String) : String {
        return SSGamePatcher.getPatchFilePath(url)
    }

    /**
     * [Unity함수] url 에 해당하는 텍스트 데이터 반환
     */
    fun getTextDataFromUrl( url: String ) : String {
        return SSGamePatcher.getTextDataFromUrl(url)
    }

    /**
     * [Unity함수] 현재 GamePatcher Config 정보를 반환
     */
    fun getListConfig() : String {
        return SSGamePatcher.getListConfig()
    }

    /**
     * [Unity함수] Event Popup 표시
     */
    fun showEvents() {
        SSGamePatcher.showEvents()
    }

    /**
     * [Unity함수] 해당 파일에 대한 MD5 String 구함
     */
    fun calcMD5( path: String ): String {
        return SSGamePatcher.calcMD5(path)
    }

    /**
     * [Unity함수] Unity Mode Setting
     */
    fun setUnityMode( isUnity : Boolean ) {
        SSGamePatcher.setUnityMode(isUnity)
    }


    /**
     * [Unity함수] 업데이트 대상 파일 확인 재개
     */
    fun resumeCheckToBeUpdatedFile(jsonToBeFiltered:String) {
        SSGamePatcher.resumeCheckToBeUpdatedFile(jsonToBeFiltered)
    }
}
