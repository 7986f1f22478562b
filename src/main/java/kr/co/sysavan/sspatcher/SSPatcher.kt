/*
 * Runs an app's start-up patch flow and the server-configured event popups from one shared
 * SSPatcher instance. setApplication and setConfig or setConfigWithVariant must run before
 * startPatch. startPatch then drives commandDispatcher, which posts one PatchState step at a time
 * to the main-thread handler: splash dialog, network check, version and list download tasks, list
 * diff through a listener, file downloads and the end step. getVersionInfoFromJSon turns the
 * version JSON into a VersionConfig whose events are filtered by device timezone, language and
 * country. checkEvents later shows the first event whose isAvailable passes, either as an
 * AlertDialog or as an image overlay, and each event's exposure history lives in the "event" table
 * of the SQLite database.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.text.Charsets

import kr.co.sysavan.sspatcher.popup.ImagePopupView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so the only instance comes from inst(), and every field below is
 * shared by all callers in the process.
 */
class SSPatcher private constructor() {
    companion object {

        const val TAG = "sspatcher"

        /**
         * Both keys are read by getLinkedPopupEvent and cleared by LinkedEvent.unset. The first
         * holds an event id prefix, and the second holds an expiry time in epoch milliseconds,
         * stored as a string.
         */
        const val APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX = "sspatcher_linked_popup_event_id_prefix"
        const val APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME = "sspatcher_linked_popup_expired_time"

        /**
         * Keys inside the "sspatcher" SharedPreferences file that getSharedPreferences returns.
         */
        private const val prefKeyFirstLaunchedTimeMillis = "info_first_launched_time_millis"
        private const val prefKeyLatestListDataFile = "info_latest_list_data_file"

        internal var instance: SSPatcher? = null
        /**
         * Creates the instance on the first call, and each later call returns that same object.
         */
        @JvmStatic
        fun inst(): SSPatcher {
            if (instance == null) {
                instance = SSPatcher()
            }
            return instance!!
        }

        fun urlWithUTMFromEvent(c: Context, url: String, event: Event): String {
            var useUrl = url
            // 마켓 링크에 referrer가 없으면 UTM 정보를 붙인다
            if (!url.contains("referrer=") && url.startsWith("market://details?id=")) {
                val utmParams = SSMarket.UTMParams()
                utmParams.utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName(c)
                utmParams.utmMedium = "evtpopup"
                utmParams.utmCampaign = event.eventId
                useUrl = url + "&referrer=" + Uri.encode(SSMarket.UTMParams.getAsReferrerValue(c, utmParams))
            }
            return useUrl
        }
    }

    /**
     * Call this first. dbHelper is lateinit, so getSSPatcherDB, resetEventHistory and every event
     * history read throw before it runs. setConfigWithVariant also skips the web-log defaults, the
     * version lookup and versionUrl while application is still null.
     */
    fun setApplication(app: Application) {
        application = app
        SSSharedAppContext.initialize(app.applicationContext)
        dbHelper = SSPatcherDBHelper(app)
    }

    val CMSID: String
        get() = cmsID

    /**
     * Same as setConfigWithVariant with an empty variant string.
     */
    fun setConfig(cmsId: String, appStoreId: String) {
        setConfigWithVariant(cmsId, appStoreId, "")
    }

    /**
     * Stores the CMS and store ids, derives localAppVersion from the package versionName and picks
     * versionUrl. When there is no application, versionName keeps "0.0" and versionUrl stays
     * empty.
     */
    fun setConfigWithVariant(appCmsId: String, storeId: String, variant: String) {
        var versionName = "0.0"
        val buf = String.format("CMSID:%s", appCmsId)
        SSLog.d(SSPatcher.TAG, buf)
        cmsID = appCmsId
        this.appStoreID = storeId

        if (application != null) {
            SSWebLog.inst().setDefaultInfo(application!!, cmsID, this.appStoreID, variant)
        }

        try {
            if (application != null) {
                val info = application!!.packageManager.getPackageInfo(application!!.packageName, 0)
                if (info != null && info.versionName != null) versionName = info.versionName
            }
        } catch (e: PackageManager.NameNotFoundException) {
            SSLog.e(TAG, e.message ?: "")
        }

        // A versionName that parseDouble rejects, such as "1.2.3", leaves 0.0 here, and the repair
        // block below then gets a chance.
        var parsedVersion = 0.0
        try {
            parsedVersion = java.lang.Double.parseDouble(versionName)
        } catch (nfe: NumberFormatException) { //versionName -> 0.0 채용
        }

        this.localAppVersion = parsedVersion

        //버전이 0.0 인 경우
        if (this.localAppVersion == 0.0) {
            // Keeps the first dot and drops the later ones. For example, "1.2.3" gives index1 1
            // and index2 3, front "1" and rear ".2.3", so "1.23" becomes 1.23. "1,5" turns into
            // "1.5", but index1 equals index2, so the value stays 0.0. Any exception leaves 0.0 as
            // well.
            try {
                versionName = versionName.replace(",", ".")
                val index1 = versionName.indexOf(".")
                val index2 = versionName.lastIndexOf(".")
                if (index1 > 0 && index2 > 0 && index1 != index2) {
                    val front = versionName.substring(0, index1)
                    val rear = versionName.substring(index1)
                    val replaceRear = rear.replace(".", "")
                    versionName = front + "." + replaceRear
                    this.localAppVersion = java.lang.Double.parseDouble(versionName)
                }
            } catch (e: Exception) {
            }

        }

        // The host depends on SSTestMode. The path joins the CMS id and the SSWebLog variant, and
        // uses "unknown" when no variant is known.
        if (application != null) {
            if (!SSTestMode.isActivated(application!!.applicationContext)) {
                versionUrl = String.format("https://files.patch-host.example/app/version/%s_%s",
                        appCmsId, SSWebLog.inst().getVariant("unknown"))
            } else {
                versionUrl = String.format("https://test.patch-host.example/version/%s_%s",
                        appCmsId, SSWebLog.inst().getVariant("unknown"))
            }
        }
    }

    /**
     * Null until setApplication. Most methods check it and do nothing, or return a default, while
     * it is null.
     */
    internal var application: Application? = null
    private lateinit var dbHelper: SSPatcherDBHelper

    /**
     * When true, StateDiffList hands the list data only to checkToBeUpdatedFileUnityListener.
     */
    private var unityMode: Boolean = false
    internal var parentActivity: Activity? = null
    /**
     * Set by setConfigWithVariant. processDefaultOnPatchComplete uses it when the current
     * versionName does not parse.
     */
    internal var localAppVersion: Double = 0.0

    // version configuration
    var versionUrl: String = ""
    /**
     * Name of the version JSON file in private storage. loadLastestVerConfigsAndListConfigForSafe,
     * hasLatestDownloadedVersionConfigAndListData and
     * writeVersionConfigAndListDataForFirstWithoutNetwork all resolve it through
     * SSFileHelper.getPrivateLocalFile.
     */
    internal val versionConfigLocalFileName: String = "version.json"
    /**
     * The private getNetworkMode returns only Wifi, ThreeG or None.
     */
    enum class NetworkMode { None, Airplane, Wifi, ThreeG, }

    /**
     * When true, Event.isAvailable hides events whose URL opens another app until six hours after
     * firstLaunchedTimeMillis.
     */
    var isKidsForFamilyMode: Boolean = false
    /**
     * Zero until startPatch calls initFirstLaunchedTimeMillis, which loads it from preferences or
     * stores it there.
     */
    private var firstLaunchedTimeMillis: Long = 0

    private val isShownPopup: Boolean
        get() = shownPopup
    /**
     * Set to true only when processDefaultOnPatchComplete shows the forced-update dialog.
     * startPatch and the optional-update path reset it to false.
     */
    private var shownPopup: Boolean = false

    /**
     * Records the last state handed to commandDispatcher. It is set right after the step is
     * posted, before the step runs.
     */
    private var currState: PatchState = PatchState.StateNone

    private var cmsID: String = ""
    private var appStoreID: String = ""

    val versionConfig: VersionConfig? get() = latestVerConfig
    /**
     * Set through setStartableWithoutVersionInfo and read by the other patch classes.
     */
    internal var startableWithoutVersionInfo: Boolean = false
    /**
     * Filled by the version step or by loadLastestVerConfigsAndListConfigForSafe. While it is
     * null, checkEvents returns false and processDefaultOnPatchComplete returns true.
     */
    internal var latestVerConfig: VersionConfig? = null
    internal var latestListConfig: ListConfig? = null

    val listConfig: ListConfig? get() = latestListConfig

    /**
     * The list data from before the current download. StateDiffList passes its data as
     * prevJsonData, or "" when it is null.
     */
    internal var prevListConfig: ListConfig? = null

    //UI
    internal var updateDialog: ProgressDialog? = null
    /**
     * The full-screen layer that holds the current image popup. hideEventDialog removes it, so
     * only one such layer is tracked at a time.
     */
    private var eventDialog: RelativeLayout? = null

    private var patchStartTime: Long = System.currentTimeMillis()

    /**
     * Bound to the main looper, so every patch step and the Toast in startPatch run on the UI
     * thread, in the order they were posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * startPatch replaces it with a new list, which also clears its duplicate-detection set.
     */
    var downloadList = DownloadList()
        private set
    /**
     * Read outside this class. Set through setChecksumEnabled.
     */
    internal var checksumEnabled = true
    private var showSplashWindow = true
    /**
     * Read by the patch classes to decide whether processDefaultOnPatchComplete runs when patching
     * ends.
     */
    internal var processDefaultOnPatchComplete = true
    private var splashWindowType = SplashWindowType.ProgressBarType
    internal var boostDownloadMode = true

    //Listener
    internal var patchCompleteListener: OnPatchCompleteListener? = null
    internal var firstTimeAppInstallListener: OnFirstTimeAppInstallListener? = null
    internal var eventPopupClosedListener: OnEventPopupClosedListener? = null
    internal var downloadStatusListener: OnDownloadStatusListener? = null
    private var checkToBeUpdatedFileListener: OnCheckToBeUpdatedFileListener? = null
    private var checkToBeUpdatedFileByGLThreadListener: OnCheckToBeUpdatedFileByGLThreadListener? = null
    private var checkToBeUpdatedFileUnityListener: OnCheckToBeUpdatedFileUnityListener? = null
    private var customCheckEventListener: OnCustomCheckEventListener? = null

    fun setShowSplashWindow(b: Boolean) {
        showSplashWindow = b
    }

    fun setSplashWindowType(swt: SplashWindowType) {
        splashWindowType = swt
    }

    fun setChecksumEnabled(b: Boolean) {
        checksumEnabled = b
    }

    /**
     * Needed for the splash dialog, the alert and image popups, and requestKillProcess. Without it
     * createImagePopupView returns null.
     */
    fun setParentActivity(act: Activity?) {
        parentActivity = act
    }

    fun setStartableWithoutVersionInfo(b: Boolean) {
        startableWithoutVersionInfo = b
    }

    fun setProcessDefaultOnPatchComplete(b: Boolean) {
        processDefaultOnPatchComplete = b
    }

    fun setOnCheckToBeUpdatedFileListener(l: OnCheckToBeUpdatedFileListener?) {
        checkToBeUpdatedFileListener = l
    }

    fun setOnPatchCompleteListener(l: OnPatchCompleteListener?) {
        patchCompleteListener = l
    }

    fun setOnCheckToBeUpdatedFileByGLThreadListener(l: OnCheckToBeUpdatedFileByGLThreadListener?) {
        checkToBeUpdatedFileByGLThreadListener = l
    }

    fun setOnFirstTimeAppInstallListener(l: OnFirstTimeAppInstallListener?) {
        firstTimeAppInstallListener = l
    }

    fun setOnDownloadStatusListener(l: OnDownloadStatusListener?) {
        downloadStatusListener = l
    }

    fun setOnCustomCheckEventListener(l: OnCustomCheckEventListener?) {
        customCheckEventListener = l
    }

    fun setOnEventPopupClosedListener(l: OnEventPopupClosedListener?) {
        eventPopupClosedListener = l
    }

    fun setBoostDownloadMode(boostMode: Boolean) {
        boostDownloadMode = boostMode
    }

    /**
     * Used only when setUnityMode(true) has been called. See StateDiffList.
     */
    fun setOnCheckToBeUpdatedFileUnityListener(l: OnCheckToBeUpdatedFileUnityListener) {
        checkToBeUpdatedFileUnityListener = l
    }

    fun setUnityMode(b: Boolean) {
        unityMode = b
    }

    /**
     * commandDispatcher walks these roughly in declaration order. StateNone matches its empty else
     * branch, so dispatching it only updates currState.
     */
    enum class PatchState {
        StateNone,
        StateBegin,
        StateCheckAirplainMode,
        StateCheckNetwork,
        StateDownloadVersion,
        StateDownloadList,
        StateDiffList,
        StateCheckFileAndDownload,
        StateEnd
    }

    // default is ProgressBarType
    enum class SplashWindowType { ProgressBarType, SpinType }


    /**
     * Receives true after OK, called before the event URL is opened. Receives false after close,
     * Back or dialog cancel.
     */
    interface OnEventPopupClosedListener {
        fun onClosed(willBeLaunchOtherApp: Boolean)
    }

    interface OnDownloadStatusListener {
        fun onDownloadStatus(downloadFileIndex: Int, downloadTotalCount: Int)
    }

    /**
     * After this call, commandDispatcher does not advance. resumeOnCheckToBeUpdatedFileByGLThread
     * adds the event images and moves on to StateCheckFileAndDownload.
     */
    interface OnCheckToBeUpdatedFileByGLThreadListener {
        fun onCheck(jsonData: String, prevJsonData: String, listToUpdate: DownloadList): Boolean
    }

    /**
     * Gets the latest and the previous list data strings and may add entries to listToUpdate.
     * commandDispatcher ignores the returned Boolean and continues to StateCheckFileAndDownload.
     */
    interface OnCheckToBeUpdatedFileListener {
        fun onCheck(jsonData: String, prevJsonData: String, listToUpdate: DownloadList): Boolean
    }

    /**
     * Gets only the two list data strings. The shown dispatcher does not advance after calling it,
     * and ignores its result.
     */
    interface OnCheckToBeUpdatedFileUnityListener {
        fun onCheck(jsonData: String, prevJsonData: String): Boolean
    }

    interface OnPatchCompleteListener {
        fun onComplete()
    }

    interface OnFirstTimeAppInstallListener {
        fun onFirstTime()
    }

    /**
     * Called at the start of every checkEvents pass, after any old overlay has been hidden.
     */
    interface OnCustomCheckEventListener {
        fun onCustomCheckEvent(inoutParams: CustomCheckEventParams)
    }

    @Suppress("unused")
    class CustomCheckEventParams {
        var inActivity: Activity? = null
        var inRootLayout: ViewGroup? = null
        var outSkipSSPatcherEvent = false
        var outCheckEventReturnValueIfSkipped = true
    }

    /**
     * data holds the "data" string of the list JSON. loadLastestVerConfigsAndListConfigForSafe
     * extracts it with FieldData.
     */
    class ListConfig {
        var data: String = ""

        companion object {
            const val FieldData: String = "data"
        }
    }

    class VersionConfig {

        @JvmField var eventList: ArrayList<Event>? = null
        @JvmField var listDataUrl: String = ""
        @JvmField var listDataHash: String = ""
        @JvmField var listDataLocalPath: String = ""

        @JvmField var appInfoNotice: String = ""
        /**
         * The default of -1 becomes -1000 in processDefaultOnPatchComplete's ×1000 comparison, so
         * without app_info.version no update dialog appears for any non-negative app version.
         */
        @JvmField var appInfoVer: Double = -1.0
        @JvmField var appInfoForceUpdate: Boolean = false

        companion object {
            const val FieldListData = "listdata"
            const val FieldUrl = "url"
            const val FieldChecksum = "checksum"
            const val FieldLocalPath = "localpath"

            const val FieldAppInfo = "app_info"
            const val FieldNotice = "notice"
            const val FieldVersion = "version"
            const val FieldForceUpdate = "force_update"

            const val FieldEvent = "event"
        }
    }

    /**
     * Each lookup tries "name.languageCode" before "name". For example, with "ko" the key
     * "notice.ko" wins over "notice". If the localized key exists but has the wrong type, the opt
     * methods return their fallback instead of falling back to the plain key. The get methods
     * throw JSONException when neither key exists.
     */
    inner class LocalizedJSONObject(private val jsonObject: JSONObject, private val languageCode: String) {

        @Throws(JSONException::class)
        operator fun get(name: String): Any {
            val languageField = String.format("%s.%s", name, languageCode)
            return (if (jsonObject.has(languageField)) jsonObject[languageField] else jsonObject[name])

        }

        @Throws(JSONException::class)
        fun getBoolean(name: String): Boolean {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.getBoolean(languageField)
            else
                jsonObject.getBoolean(name)
        }

        @Throws(JSONException::class)
        fun getDouble(name: String): Double {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.getDouble(languageField)
            else
                jsonObject.getDouble(name)
        }

        @Throws(JSONException::class)
        fun getInt(name: String): Int {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.getInt(languageField)
            else
                jsonObject.getInt(name)
        }

        @Throws(JSONException::class)
        fun getJSONArray(name: String): JSONArray {
            val languageField = String.format("%s.%s", name, languageCode)
            return (if (jsonObject.has(languageField)) jsonObject.getJSONArray(languageField) else jsonObject.getJSONArray(name))
        }

        /**
         * The nested object is wrapped with the same languageCode, so its own fields are localized
         * too.
         */
        @Throws(JSONException::class)
        fun getJSONObject(name: String): LocalizedJSONObject {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                LocalizedJSONObject(jsonObject.getJSONObject(languageField), languageCode)
            else
                LocalizedJSONObject(jsonObject.getJSONObject(name), languageCode)
        }

        @Throws(JSONException::class)
        fun getLong(name: String): Long {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.getLong(languageField)
            else
                jsonObject.getLong(name)
        }

        @Throws(JSONException::class)
        fun getString(name: String): String {
            val languageField = String.format("%s.%s", name, languageCode)
            return (if (jsonObject.has(languageField)) jsonObject.getString(languageField) else jsonObject.getString(name))
        }

        /**
         * A missing value yields a new Any() instead of null, so callers cannot detect absence by
         * a null check.
         */
        fun opt(name: String): Any {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.opt(languageField) ?: Any()
            else
                jsonObject.opt(name) ?: Any()
        }

        fun optBoolean(name: String, fallback: Boolean): Boolean {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.optBoolean(languageField, fallback)
            else
                jsonObject.optBoolean(name, fallback)
        }

        fun optDouble(name: String, fallback: Double): Double {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.optDouble(languageField, fallback)
            else
                jsonObject.optDouble(name, fallback)
        }

        fun optInt(name: String, fallback: Int): Int {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.optInt(languageField, fallback)
            else
                jsonObject.optInt(name, fallback)
        }

        fun optLong(name: String, fallback: Long): Long {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.optLong(languageField, fallback)
            else
                jsonObject.optLong(name, fallback)
        }

        fun optString(name: String, fallback: String): String {
            val languageField = String.format("%s.%s", name, languageCode)
            return (if (jsonObject.has(languageField)) jsonObject.optString(languageField, fallback) else jsonObject.optString(name, fallback))
        }

        /**
         * A missing or non-array value yields an empty JSONArray, which lets callers loop over
         * length() with no null checks.
         */
        fun optJSONArray(name: String): JSONArray {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                jsonObject.optJSONArray(languageField) ?: JSONArray()
            else
                jsonObject.optJSONArray(name) ?: JSONArray()
        }

        @Throws(JSONException::class)
        fun optJSONObject(name: String): LocalizedJSONObject {
            val languageField = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(languageField))
                LocalizedJSONObject(jsonObject.optJSONObject(languageField) ?: JSONObject(), languageCode)
            else if (jsonObject.has(name))
                LocalizedJSONObject(jsonObject.optJSONObject(name) ?: JSONObject(), languageCode)
            else
                LocalizedJSONObject(JSONObject(), languageCode)
        }
    }

    /**
     * How Event.exposeValue is read: a show count for Times, a number of hours for Period, and
     * nothing for UntilOk.
     */
    enum class EventExposeType { Times, Period, UntilOk }

    enum class EventDialogType { Alert, Image }

    /**
     * Alert fields feed createTextPopupDialog. Image fields feed createImagePopupView, the
     * download list and the click areas in checkEventsInternal.
     */
    class EventDialog {
        @JvmField var type = EventDialogType.Image

        // basically for alert type
        @JvmField var title: String = ""
        @JvmField var message: String = ""
        @JvmField var okBtn: String = ""
        @JvmField var closeBtn: String = ""

        // basically for image type
        @JvmField var imageLocalPath: String = ""
        @JvmField var imageUrl: String = ""
        @JvmField var imageChecksum: String = ""
        @JvmField var imageOk: Rect? = null
        @JvmField var imageClose: Rect? = null
    }

    /**
     * Open so that LinkedEvent can change onShow. isAvailable may rewrite url, so the same object
     * carries that change into onClickOk.
     */
    open class Event {
        @JvmField var eventId: String = ""
        @JvmField var startDate: String = ""
        @JvmField var endDate: String = ""
        @JvmField var url: String = ""
        @JvmField var exposeType = EventExposeType.Times
        @JvmField var exposeValue: Int = 0
        @JvmField var urlInApp: Boolean = false

        @JvmField var dialog = EventDialog()

        /**
         * conditionCheckScheme is a URL probed with queryIntentActivities.
         * conditionCheckSchemeInstalled and conditionPaid are compared case-insensitively against
         * "both", "installed" and "paid".
         */
        @JvmField var conditionCheckScheme: String = ""
        @JvmField var conditionCheckSchemeInstalled: String = "" //방어코딩
        @JvmField var conditionRunInstalledApp: Boolean = true
        @JvmField var conditionPaid: String = "" //방어코딩

        constructor() {}

        /**
         * Copies every field. dialog is a reference copy, so the copy and src share the same
         * EventDialog object.
         */
        constructor(src: Event) {
            this.eventId = src.eventId
            this.startDate = src.startDate
            this.endDate = src.endDate
            this.url = src.url

            this.exposeType = src.exposeType
            this.exposeValue = src.exposeValue

            this.urlInApp = src.urlInApp

            this.dialog = src.dialog

            this.conditionCheckScheme = src.conditionCheckScheme
            this.conditionCheckSchemeInstalled = src.conditionCheckSchemeInstalled
            this.conditionPaid = src.conditionPaid
            this.conditionRunInstalledApp = src.conditionRunInstalledApp
        }

        companion object {
            const val FieldEventId = "event_id"
            const val FieldStartDate = "start_date"
            const val FieldEndDate = "end_date"
            const val FieldUrl = "url"
            const val FieldUrlInApp = "url_in_app"
            const val FieldTitle = "title"
            const val FieldMessage = "message"
            const val FieldTimeZone = "timezone"
            const val FieldLanguage = "language"

            const val FieldDialog = "dialog"
            const val FieldDialogType = "type"
            const val FieldDialogTypeImage = "image"
            const val FieldDialogTypeAlert = "alert"
            const val FieldDialogCloseBtn = "close_btn"
            const val FieldDialogOkRect = "ok_rect"
            const val FieldDialogOkBtn = "ok_btn"

            const val FieldDialogCloseRect = "close_rect"

            const val FieldokBtn = "ok_btn"
            const val FieldCloseBtn = "close_btn"


            const val FieldExpose = "expose"
            const val FieldExposeType = "type"
            const val FieldExposeTypePeriod = "period"
            const val FieldExposeTypeTimes = "times"
            const val FieldExposeTypeUntilOk = "until_ok"
            const val FieldExposeValue = "value"

            const val FieldCondition = "condition"
            const val FieldCondition_CheckScheme = "check_scheme"
            const val FieldCondition_CheckSchemeInstalled = "installed"
            const val FieldCondition_RunInstalledApp = "run_installed_app"
            const val FieldCondition_Paid = "paid"

            const val FieldCondition_RestrictedCountry = "restricted_country"
            const val FieldCondition_AllowedCountry = "allowed_country"

            // 이 앱 자신이 처리하는 URL 스킴인지 확인
            private fun isMyUrlScheme(url: String): Boolean {
                try {
                    val appContext = SSSharedAppContext.sharedInstance()
                    val packageName = appContext.packageName
                    val queryIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    queryIntent.setPackage(packageName)
                    val appList = appContext.packageManager.queryIntentActivities(queryIntent, 0)
                    for (info in appList) {
                        if (packageName == info.activityInfo.packageName) {
                            return true
                        }
                    }
                } catch (ex: Exception) {
                    SSLog.e(SSPatcher.TAG, "", ex)
                }
                return false
            }
        }

        /**
         * Checks run in this order: scheme condition, paid condition, date window, forceShow, kids
         * mode, then the stored history. Any failing check returns false right away, and forceShow
         * skips only the last two.
         */
        fun isAvailable(utcNow: Long, forceShow: Boolean): Boolean {
            // 조건
            val applicationContext = SSSharedAppContext.sharedInstance()
            // An empty scheme skips this block, whatever conditionCheckSchemeInstalled says.
            var installedConditionCheckApp = false
            if (conditionCheckScheme.isNotEmpty()) {
                try {
                    val pm = applicationContext.packageManager
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(conditionCheckScheme))
                    val appList = pm.queryIntentActivities(intent, 0)
                    installedConditionCheckApp = !appList.isEmpty()
                    SSLog.d(SSPatcher.TAG, "CheckUrlScheme : " + conditionCheckScheme + " -> installed : " + installedConditionCheckApp)

                    // "both" accepts either state. "installed" needs the app present, and any
                    // other value (the parser defaults to "not") needs it absent. For example,
                    // with "not" and a handler found, true != false, so the event is hidden.
                    if (!"both".equals(conditionCheckSchemeInstalled, ignoreCase = true)) {
                        if ("installed".equals(conditionCheckSchemeInstalled, ignoreCase = true) != installedConditionCheckApp)
                        //설치 여부 조건 불일치
                            return false
                    }

                    // url is rewritten on the event itself. That lets onClickOk tell a scheme
                    // launch from a URL launch by comparing url with conditionCheckScheme.
                    if (installedConditionCheckApp) {
                        if (conditionRunInstalledApp) {
                            //체크하는 앱이 설치되어 있으면 해당 스킴으로 이동
                            url = conditionCheckScheme
                        }
                    }
                } catch (ex: Exception) {
                    SSLog.e(SSPatcher.TAG, "CheckUrlScheme Exception", ex)
                }

            }

            // Same rule for payment: "both" or empty skips the check, "paid" needs
            // SSAppProperty.isPaidUser to be true, and any other value needs it to be false.
            if (conditionPaid.isNotEmpty()) {
                if (!conditionPaid.equals("both", ignoreCase = true)) {
                    //결제 여부 조건
                    if (conditionPaid.equals("paid", ignoreCase = true) != SSAppProperty.isPaidUser(applicationContext)) {
                        return false
                    }
                }
            }

            // Builds local time as a 14-digit number, year then month, day, hour, minute and
            // second, so numeric order matches time order. startDate and endDate must use the same
            // form, because parseLong failures are not caught here.
            val cal = Calendar.getInstance()
            val nowBuf = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", cal[Calendar.YEAR],
                    cal[Calendar.MONTH] + 1, cal[Calendar.DATE], cal[Calendar.HOUR_OF_DAY],
                    cal[Calendar.MINUTE], cal[Calendar.SECOND])
            val now = java.lang.Long.parseLong(nowBuf)
            val start = java.lang.Long.parseLong(startDate)
            // Both bounds are inclusive: now equal to start or to end still passes.
            if (now < start || java.lang.Long.parseLong(endDate) < now) {
                return false //이벤트 기간 외
            }

            if (forceShow) {
                //링크
                return true
            }
            // pts is the time since firstLaunchedTimeMillis. An event whose URL is non-empty and
            // not handled by this app stays hidden while pts is under 6 hours, or 21,600,000 ms.
            // For example, with pts at 2 hours, it is hidden.
            if (SSPatcher.inst().isKidsForFamilyMode) {
                val pts = System.currentTimeMillis() - SSPatcher.inst().firstLaunchedTimeMillis

                if (!url.isEmpty() && !isMyUrlScheme(url)) {
                    if (pts < 6 * DateUtils.HOUR_IN_MILLIS) {
                        return false
                    }
                }
            }

            // exposeType 조건 서버제어
            var isShow = false
            var _data = ""
            var _time = ""
            var db_count: Long = 0
            var attime: Long = 0

            // Reads the single history row keyed by this event id. _data and _attime are stored as
            // text, and an empty result leaves both strings "".
            val buf = String.format("SELECT %s, %s, %s FROM %s WHERE %s=?",
                    "_event_id", "_data", "_attime", "event",
                    "_event_id")
            val database = SSPatcher.inst().getSSPatcherDB(true)
            val c = database.rawQuery(buf, arrayOf(this.eventId))
            if (c.count != 0) {
                c.moveToFirst()
                _data = c.getString(1) // string
                _time = c.getString(2) // time
            }
            c.close()
            database.close()

            // If either parse fails, db_count falls back to 0. If _data is the one that fails,
            // attime also stays 0.
            try {
                db_count = java.lang.Long.parseLong(_data)
                attime = java.lang.Long.parseLong(_time)
            } catch (nfe: NumberFormatException) {
                db_count = 0
            }

            // With no stored row, or either column empty, the event counts as never shown and is
            // shown.
            if (_data.isNotEmpty() && _time.isNotEmpty()) {
                //최소 1시간 이상 지나도록 세팅
                if (attime + DateUtils.HOUR_IN_MILLIS >= utcNow) {
                    return false
                }

                when {
                    // Period stores an expiry in the 14-digit form and shows once now is past it.
                    // Times stores the remaining count and shows while it is above 0. UntilOk
                    // shows while the value is 0, and onClickOk writes 1.
                    this.exposeType == EventExposeType.Period -> //기간 제한
                        isShow = now > db_count
                    this.exposeType == EventExposeType.Times -> //횟수 제한
                        isShow = db_count > 0
                    this.exposeType == EventExposeType.UntilOk -> //OK 클릭할때까지 무한노출
                        isShow = db_count == 0L
                }
            } else {
                //DB 기록 없는 경우에만 Show
                isShow = true
            }

            return isShow
        }

        open fun onShow() {
            //Show가 될때에만 DB업데이트 하도록.
            onShow(true)
        }

        /**
         * Writes the next history value for this exposeType through updateData. Passing false
         * skips the write, so _attime is also left unchanged.
         */
        fun onShow(updateDB: Boolean) {
            if (!updateDB) {
                return
            }

            var _data: String? = null
            // The first show stores exposeValue - 1, and later shows subtract one. For example,
            // with exposeValue 3 the values are 2, 1 and 0, so isAvailable allows three shows in
            // total.
            if (this.exposeType == EventExposeType.Times) {
                //횟수 제한
                val buf = String.format("SELECT %s, %s, %s FROM %s WHERE %s=?",
                        "_event_id", "_data", "_attime", "event",
                        "_event_id")
                val database = SSPatcher.inst().getSSPatcherDB(true)
                val c = database.rawQuery(buf, arrayOf(this.eventId))
                if (c.count != 0) {
                    c.moveToFirst()
                    _data = c.getString(1)
                }
                c.close()
                database.close()

                if (_data == null) {
                    _data = (this.exposeValue - 1).toString() //첫기록
                } else {
                    val count = java.lang.Long.parseLong(_data)
                    _data = (count - 1).toString() //카운트 감소
                }
            } else if (this.exposeType == EventExposeType.Period) {
                //기간 제한
                // 노출기간정보를 setexpire로 환산
                val cal = Calendar.getInstance()
                // Adds exposeValue hours to the current local time. For example, 24 stores the
                // same clock time on the next day, and isAvailable hides the event until then.
                cal.add(Calendar.HOUR_OF_DAY, this.exposeValue)//노출기간 만큼 시간으로 환산
                val expire = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", cal[Calendar.YEAR],
                        cal[Calendar.MONTH] + 1, cal[Calendar.DATE], cal[Calendar.HOUR_OF_DAY],
                        cal[Calendar.MINUTE], cal[Calendar.SECOND])
                _data = expire
            } else if (this.exposeType == EventExposeType.UntilOk) {
                //OK 클릭할때까지 무한노출
                _data = 0.toString()
            }

            // Every EventExposeType value assigns _data above, so the non-null assertion holds.
            updateData(_data!!)
        }

        /**
         * For UntilOk, storing 1 makes isAvailable's db_count == 0 check fail on every later call.
         * All types log the OK click, as "scheme" or "url".
         */
        fun onClickOk() {
            if (this.exposeType == EventExposeType.UntilOk) {
                //OK 클릭할때까지 무한노출
                updateData(1.toString())
            }
            SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok")

            if (url.equals(this.conditionCheckScheme, ignoreCase = true)) {
                SSWebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "scheme")
            } else {
                SSWebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "url")
            }
        }

        fun onClose() {
            SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close")
        }

        /**
         * Upserts the history row keyed by eventId. The first query decides between UPDATE and
         * INSERT, _attime gets the current epoch ms that isAvailable's one-hour rule reads, and
         * the same writable database serves both statements before it is closed.
         */
        private fun updateData(_data: String) {

            val nowTime = System.currentTimeMillis()

            //데이터 기록
            var buf = String.format("SELECT %s, %s, %s FROM %s WHERE %s=?",
                    "_event_id", "_data", "_attime", "event",
                    "_event_id")
            val database = SSPatcher.inst().getSSPatcherDB(false)
            val c = database.rawQuery(buf, arrayOf(this.eventId))
            val hasRecord = if (c.count == 0) false else true
            c.close()
            val bindArgs: Array<Any>
            if (hasRecord) //존재
            {
                buf = String.format(Locale.US, "UPDATE %s SET %s = ?, %s = ? WHERE %s=?",
                        "event", "_data", "_attime", "_event_id")
                bindArgs = arrayOf(_data, nowTime.toString(), this.eventId)
            } else //신규
            {
                buf = String.format(Locale.US, "INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                        "event", "_event_id", "_data", "_attime")
                bindArgs = arrayOf(this.eventId, _data, nowTime.toString())
            }

            database.execSQL(buf, bindArgs)
            database.close()
        }
    }

    /**
     * Wraps an event chosen through the linked-popup app properties. onShow passes false, so a
     * linked showing leaves the stored count, expiry and _attime unchanged.
     */
    private class LinkedEvent(src: Event) : Event(src) {

        override fun onShow() {
            super.onShow(false) //링크를 통해서만 노출되고 데이터는 업데이트 하지 않는다.
        }

        companion object {
            /**
             * Clears both linked-popup properties. The id prefix becomes "" and the expiry becomes
             * "0", so getLinkedPopupEvent returns null until they are set again. Nothing happens
             * without an application.
             */
            fun unset() {
                val applicationContext = SSPatcher.inst().application?.baseContext ?: return
                run {
                    SSAppProperty.setAppProperty(applicationContext, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "")
                    SSAppProperty.setAppProperty(applicationContext, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0")
                }
            }
        }
    }

    /**
     * Parses the version JSON into a VersionConfig. Only events that pass the timezone, language
     * and country checks are kept.
     */
    internal fun getVersionInfoFromJSon(jsonString: String): VersionConfig {
        val configData = VersionConfig()

        //기기 정보 지역/언어
        val varLocale = Locale.getDefault()
        var language = varLocale.language.lowercase(Locale.US)
        val country = varLocale.country.uppercase(Locale.US)
        // Locale reports Hebrew as "iw" and Indonesian as "in". Mapping them to "he" and "id" lets
        // them match the localized keys and the language lists.
        if ("iw" == language)//히브리어는 언어코드가 다름
        {
            language = "he"
        } else if ("in" == language)//인도네시아도 언어코드 다름
        {
            language = "id"
        }

        //기기 정보 시스템 TimeZone
        val timezone = TimeZone.getDefault()
        // The offset in seconds, without daylight saving. For example, UTC+9 gives 32400, so the
        // timezone lists must hold whole seconds.
        val timezoneValue = timezone.rawOffset / 1000

        // A JSONException anywhere below stops parsing. Fields set so far are kept, eventList
        // stays null, and one malformed kept event therefore drops every event.
        try {
            //JSON 이중언어,파트너 분리
            val jsonObject = JSONObject(jsonString)
            val loJsonObject = LocalizedJSONObject(jsonObject, language)

            //파일정보
            val listDataJSON = loJsonObject.getJSONObject(VersionConfig.FieldListData)
            configData.listDataUrl = listDataJSON.optString(VersionConfig.FieldUrl, "")
            configData.listDataHash = listDataJSON.optString(VersionConfig.FieldChecksum, "")
            configData.listDataLocalPath = listDataJSON.optString(VersionConfig.FieldLocalPath, "")

            //버전체크,공지사항
            val appInfoJSON = loJsonObject.getJSONObject(VersionConfig.FieldAppInfo)
            configData.appInfoNotice = appInfoJSON.optString(VersionConfig.FieldNotice, "")
            configData.appInfoVer = appInfoJSON.optDouble(VersionConfig.FieldVersion, -1.0)
            val forceUpdate = appInfoJSON.optInt(VersionConfig.FieldForceUpdate, 0)
            // Only the integer 1 means a forced update. 0, other numbers or a missing key mean
            // optional.
            configData.appInfoForceUpdate = forceUpdate == 1

            //이벤트
            val eventJArray = loJsonObject.optJSONArray(VersionConfig.FieldEvent)
            configData.eventList = null

            //이벤트 처리
            val eventList = ArrayList<Event>()
            for (i in 0 until eventJArray.length()) {
                val joEvent = eventJArray.getJSONObject(i)
                val loJoEvent = LocalizedJSONObject(joEvent, language)

                //노출조건(이벤트 시간, 국가, 언어 => 디바이스 정보랑 비교하는 부분
                val jaTimeZone = loJoEvent.optJSONArray("timezone")
                val jaLanguage = loJoEvent.optJSONArray("language")

                // 통과한 조건 수 (타임존, 언어, 국가)
                // if (nCheckJoEvent == 3) then show
                var nCheckJoEvent = 0

                // 타임존 체크
                if (jaTimeZone.length() == 0) {
                    //없으면 ok
                    nCheckJoEvent++
                } else {
                    for (j in 0 until jaTimeZone.length()) {
                        if (jaTimeZone.getInt(j) == timezoneValue) {
                            //있으면 ok
                            nCheckJoEvent++
                            break
                        }
                    }
                }

                // 언어 체크
                if (jaLanguage.length() == 0) {
                    //없으면 ok
                    nCheckJoEvent++
                } else {
                    for (j in 0 until jaLanguage.length()) {
                        val tempLang = jaLanguage.getString(j)
                        if (tempLang.compareTo(language, ignoreCase = true) == 0) {
                            //있으면 ok
                            nCheckJoEvent++
                            break
                        }
                    }
                }

                // 국가 체크 RC, AC 동시 적용
                if (isPermittedCountry(loJoEvent, country)) {
                    nCheckJoEvent++
                }

                if (nCheckJoEvent == 3) {
                    val item = Event()

                    // event_id, start_date and end_date are required, and a missing one throws
                    // into the catch above.
                    item.eventId = loJoEvent.getString(Event.FieldEventId)
                    item.startDate = loJoEvent.getString(Event.FieldStartDate)
                    item.endDate = loJoEvent.getString(Event.FieldEndDate)
                    item.url = loJoEvent.optString(Event.FieldUrl, "")
                    item.urlInApp = loJoEvent.optBoolean(Event.FieldUrlInApp, false)
                    // These defaults match the opt fallbacks below, so a missing condition object,
                    // which gives an empty wrapper, leaves them in place.
                    item.conditionCheckScheme = ""
                    item.conditionCheckSchemeInstalled = "not"
                    item.conditionRunInstalledApp = false
                    item.conditionPaid = "both"

                    val conditionJson = loJoEvent.optJSONObject(Event.FieldCondition)
                    item.conditionCheckScheme = conditionJson.optString(Event.FieldCondition_CheckScheme, "")
                    item.conditionCheckSchemeInstalled = conditionJson.optString(Event.FieldCondition_CheckSchemeInstalled, "not")
                    item.conditionRunInstalledApp = conditionJson.optBoolean(Event.FieldCondition_RunInstalledApp, false)
                    item.conditionPaid = conditionJson.optString(Event.FieldCondition_Paid, "both")

                    //이벤트 Dialog
                    val loDialog = loJoEvent.getJSONObject(Event.FieldDialog)
                    val dialogType = loDialog.getString(Event.FieldDialogType)
                    item.dialog = EventDialog()

                    // Any type other than "image", compared ignoring case, is treated as an alert.
                    if (dialogType.compareTo(Event.FieldDialogTypeImage, ignoreCase = true) == 0) {
                        item.dialog.type = EventDialogType.Image

                        // The image object and its localpath, checksum and url are required.
                        // close_rect is required too, while ok_rect may be absent.
                        val image = loDialog.getJSONObject("image")
                        item.dialog.imageLocalPath = image.getString("localpath")
                        item.dialog.imageChecksum = image.getString("checksum")
                        item.dialog.imageUrl = image.getString("url")

                        val jaOkRect = loDialog.optJSONArray(Event.FieldDialogOkRect)
                        val jaCloseRect = loDialog.getJSONArray(Event.FieldDialogCloseRect)

                        // JSON rects are [x, y, width, height] and become Rect(left, top, right,
                        // bottom). For example, [10, 20, 100, 50] becomes Rect(10, 20, 110, 70),
                        // in the popup view's coordinates. Without ok_rect the image has no OK area.
                        item.dialog.imageOk = if (jaOkRect.length() == 0) null else Rect(jaOkRect.getInt(0), jaOkRect.getInt(1)
                                , jaOkRect.getInt(0) + jaOkRect.getInt(2)
                                , jaOkRect.getInt(1) + jaOkRect.getInt(3))
                        item.dialog.imageClose = Rect(jaCloseRect.getInt(0), jaCloseRect.getInt(1)
                                , jaCloseRect.getInt(0) + jaCloseRect.getInt(2)
                                , jaCloseRect.getInt(1) + jaCloseRect.getInt(3))
                    } else {
                        // title, message and close_btn are required. An empty ok_btn makes
                        // createTextPopupDialog leave out the OK button.
                        item.dialog.type = EventDialogType.Alert

                        item.dialog.title = loDialog.getString(Event.FieldTitle)
                        item.dialog.message = loDialog.getString(Event.FieldMessage)
                        item.dialog.okBtn = loDialog.optString(Event.FieldDialogOkBtn, "")
                        item.dialog.closeBtn = loDialog.getString(Event.FieldDialogCloseBtn)
                    }

                    //노출기간
                    val loExpose = loJoEvent.getJSONObject(Event.FieldExpose)
                    val exposeType = loExpose.getString(Event.FieldExposeType)
                    // An unrecognized type keeps the default Times. expose.value is required for
                    // every type.
                    if (exposeType.compareTo(Event.FieldExposeTypePeriod, ignoreCase = true) == 0) {
                        item.exposeType = EventExposeType.Period
                    } else if (exposeType.compareTo(Event.FieldExposeTypeTimes, ignoreCase = true) == 0) {
                        item.exposeType = EventExposeType.Times
                    } else if (exposeType.compareTo(Event.FieldExposeTypeUntilOk, ignoreCase = true) == 0) {
                        item.exposeType = EventExposeType.UntilOk
                    }
                    item.exposeValue = loExpose.getInt(Event.FieldExposeValue)

                    //정상.
                    eventList.add(item)
                }
            }
            configData.eventList = eventList
        } catch (je: JSONException) {
            // JSON 이상하게 오는 경우 우회처리
        }

        return configData
    }

    @Throws(org.json.JSONException::class)
    private fun isPermittedCountry(joEvent: LocalizedJSONObject, country: String): Boolean {
        val loConditionJson = joEvent.optJSONObject(Event.FieldCondition)

        // RC 검증
        val restrictedCountryJson = loConditionJson.optJSONArray(Event.FieldCondition_RestrictedCountry)
        if (restrictedCountryJson.length() != 0) {    // restricted_country가 존재
            val restrictedCountryList = ArrayList<String>()
            for (j in 0 until restrictedCountryJson.length()) {
                var rcTemp = restrictedCountryJson.getString(j)
                rcTemp = rcTemp.uppercase(Locale.US)
                restrictedCountryList.add(rcTemp)
            }

            if (restrictedCountryList.contains(country)) {
                return false
            }
        }

        // AC 검증
        val allowedCountryJson = loConditionJson.optJSONArray(Event.FieldCondition_AllowedCountry)
        return if (allowedCountryJson.length() > 0) {        // allowed_country가 존재
            val allowedCountryList = ArrayList<String>()
            for (k in 0 until allowedCountryJson.length()) {
                var acTemp = allowedCountryJson.getString(k)
                acTemp = acTemp.uppercase(Locale.US)
                allowedCountryList.add(acTemp)
            }
            allowedCountryList.contains(country)
        } else
            true        // allowed_country가 존재하지 않음.

    }

    /**
     * Gives focus back to the view saved in the layer's tag, then detaches the layer from its
     * parent and clears eventDialog.
     */
    fun hideEventDialog(legacyParent: ViewGroup) {
        if (eventDialog != null) {
            if (eventDialog!!.tag is View) {
                val previousFocus = eventDialog!!.tag as View
                try {
                    previousFocus.requestFocus()
                } catch (ignored: Throwable) {
                    Log.e(TAG, "", ignored)
                }
            }
            eventDialog!!.visibility = View.GONE
            eventDialog!!.removeAllViews()
            (eventDialog!!.parent as ViewGroup).removeView(eventDialog)
        }
        eventDialog = null
    }

    @JvmOverloads
    fun checkEvents(containerParent: ViewGroup? = null): Boolean = this.checkEventsInternal(containerParent, forceExpose = false)

    /**
     * Deletes every row of the event table, so every event counts as never shown at the next
     * check.
     */
    fun resetEventHistory() {
        val database = dbHelper.writableDatabase
        database.delete("event", null, null)
        database.close()
    }

    /**
     * Returns true when a popup was shown. When the custom listener asks to skip, it returns that
     * listener's chosen value instead.
     */
    private fun checkEventsInternal(containerParent: ViewGroup?, forceExpose: Boolean): Boolean {
        if (this.latestVerConfig == null) {
            return false
        }

        if (this.latestVerConfig!!.eventList == null) {
            return false
        }

        // Uses the given container, or the decor root view of parentActivity. If neither exists,
        // no overlay can be attached.
        val rootLayout = containerParent ?: this.parentActivity?.window?.decorView?.rootView as ViewGroup?
        if (rootLayout != null) {
            // Removes any overlay from an earlier call before a new one can be added.
            hideEventDialog(rootLayout)
        }

        if (customCheckEventListener != null) {
            try {
                val iniParams = CustomCheckEventParams()
                iniParams.inActivity = parentActivity
                iniParams.inRootLayout = containerParent
                customCheckEventListener!!.onCustomCheckEvent(iniParams)

                // A skip request stops the check before any built-in event is chosen or recorded.
                if (iniParams.outSkipSSPatcherEvent) {
                    return iniParams.outCheckEventReturnValueIfSkipped
                }
            } catch (ignored: Throwable) {
                SSLog.e(SSPatcher.TAG, "", ignored)
            }

        }

        val event = getEventToShow(forceExpose)

        val nowUTC = System.currentTimeMillis()

        // The chosen event's conditions are checked again here with the caller's forceExpose
        // value; a linked event is always forced, as in getEventToShow.
        if (event != null && event.isAvailable(nowUTC, forceExpose || event is LinkedEvent)) {
            // The alert dialog is shown first, then onShow records the exposure.
            if (event.dialog.type == EventDialogType.Alert) {
                val dialog = createTextPopupDialog(event)
                dialog.show()
                event.onShow()

            } else {
                // If the image file is missing or cannot be decoded, false is returned and no
                // history is written.
                val themePopupView = createImagePopupView(event) ?: return false

                //클릭 이벤트 처리
                val strUrl = event.url
                // OK runs in this order: record the click, notify the listener with true, open the
                // URL with UTM data, then remove the overlay.
                val onOkClickListener = View.OnClickListener {
                    // Ok 버튼
                    event.onClickOk()

                    if (eventPopupClosedListener != null) {
                        eventPopupClosedListener!!.onClosed(true)
                    }

                    application?.let { app ->
                        val useUrl = urlWithUTMFromEvent(app, strUrl, event)
                        openUrlSafe(useUrl)
                    }

                    if (rootLayout != null) {
                        hideEventDialog(rootLayout)
                    }
                }
                val onCloseClickListener = View.OnClickListener {
                    //Close 버튼
                    event.onClose()

                    if (rootLayout != null) {
                        hideEventDialog(rootLayout)
                    }

                    if (eventPopupClosedListener != null) {
                        eventPopupClosedListener!!.onClosed(false)
                    }
                }

                //클릭 설정
                if (event.dialog.imageOk != null) {
                    themePopupView.addClickArea(event.dialog.imageOk!!, onOkClickListener)
                }
                if (event.dialog.imageClose != null) {
                    themePopupView.addClickArea(event.dialog.imageClose!!, onCloseClickListener)
                }

                //팝업 표시.
                val previousFocus = parentActivity?.currentFocus
                // A full-screen, mostly opaque black layer (alpha 0xaf of 0xff) centres the popup
                // view and sits above the app content.
                val layer = RelativeLayout(parentActivity)
                layer.setBackgroundColor(Color.argb(0xaf, 0x00, 0x00, 0x00))

                val popupLayoutParams = themePopupView.layoutParams as RelativeLayout.LayoutParams
                popupLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                layer.addView(themePopupView, popupLayoutParams)
                // The layer takes focus so that its key listener gets Back. The tag keeps the
                // earlier focus for hideEventDialog.
                layer.isFocusableInTouchMode = true
                layer.isFocusable = true
                layer.requestFocus()
                layer.tag = previousFocus
                // A no-op click listener consumes taps on the backdrop, so they do not reach the
                // views beneath.
                layer.setOnClickListener {
                    // 배경 클릭은 무시
                }
                // Back is consumed on both key down and key up. The close action runs only on
                // ACTION_UP, so it happens once per press.
                layer.setOnKeyListener { _, keyCode, keyEvent ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (keyEvent.action == KeyEvent.ACTION_UP) {
                            event.onClose()

                            if (rootLayout != null) {
                                hideEventDialog(rootLayout)
                            }

                            if (eventPopupClosedListener != null) {
                                eventPopupClosedListener!!.onClosed(false)
                            }
                        }
                        return@setOnKeyListener true
                    }
                    false
                }

                // Without a rootLayout the layer is stored but never attached, and onShow below
                // still records the show.
                eventDialog = layer
                if (rootLayout != null) {
                    rootLayout.addView(eventDialog, RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT))
                }

                event.onShow()
            }

            return true
        } else {
            return false
        }
    }

    /**
     * Returns a LinkedEvent for the first event id that starts with the stored prefix. For
     * example, prefix "spring" matches "spring_01". The properties are cleared once a match is
     * found or the link has expired.
     */
    private fun getLinkedPopupEvent(utcNow: Long): Event? {
        val applicationContext: Context = application ?: return null
        val targetEventIdPrefix = SSAppProperty.getAppProperty(applicationContext, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "").trim()
        val expiredMillis = SSAppProperty.getAppProperty(applicationContext, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0").trim()
        if (targetEventIdPrefix.isEmpty()) {
            return null
        }

        // If the expiry cannot be parsed, the value stays Long.MAX_VALUE and the link does not
        // expire.
        var targetExpiredMillis: Long = Long.MAX_VALUE
        try {
            targetExpiredMillis = java.lang.Long.parseLong(expiredMillis)
        } catch (err: NumberFormatException) {
            SSLog.e(TAG, "", err)
        }

        if (utcNow > targetExpiredMillis) {
            LinkedEvent.unset()
            return null
        }

        val eventInfoList = this.latestVerConfig?.eventList
        if (eventInfoList != null) {
            for (ev in eventInfoList) {
                // The link is cleared as soon as it matches, so it is used up even if isAvailable
                // later rejects the event.
                if (ev.eventId.startsWith(targetEventIdPrefix)) {
                    LinkedEvent.unset()
                    return LinkedEvent(ev)
                }
            }
        }

        return null
    }

    /**
     * Returns the first event, in server order, whose isAvailable passes. A linked event replaces
     * the whole list, so if it fails its scheme, paid or date checks, nothing is returned.
     */
    fun getEventToShow(forceExpose: Boolean): Event? {
        var forceExpose = forceExpose
        val utcNow = System.currentTimeMillis()
        
        if (this.latestVerConfig != null) {
            var eventInfoList: ArrayList<Event> = this.latestVerConfig!!.eventList ?: ArrayList()

            val linkedEvent = getLinkedPopupEvent(utcNow)
            if (linkedEvent != null) {
                forceExpose = true // linked popup event is always showing
                eventInfoList = ArrayList(1)
                eventInfoList.add(linkedEvent)
            }

            for (i in eventInfoList.indices) {
                val ev = eventInfoList[i]
                if (ev.isAvailable(utcNow, forceExpose)) {
                    return ev
                }
            }
        }
        return null
    }

    /**
     * Builds, but does not show, an AlertDialog on parentActivity. OK mirrors the image popup's OK
     * path without hiding an overlay, and close and cancel both count as a close.
     */
    fun createTextPopupDialog(event: Event): Dialog {

        val strUrl = event.url
        val dialogBuilder = AlertDialog.Builder(this.parentActivity)
        dialogBuilder.setMessage(event.dialog.message)
        dialogBuilder.setTitle(event.dialog.title)


        val okBtnLength = event.dialog.okBtn.length
        if (okBtnLength > 0) {
            dialogBuilder.setPositiveButton(event.dialog.okBtn) { _, _ ->
                event.onClickOk()

                if (eventPopupClosedListener != null) {
                    eventPopupClosedListener!!.onClosed(true)
                }

                application?.let { app ->
                    val useUrl = urlWithUTMFromEvent(app, strUrl, event)
                    openUrlSafe(useUrl)
                }
            }
        }

        if (event.dialog.closeBtn.length > 0) {
            dialogBuilder.setNegativeButton(event.dialog.closeBtn) { _, _ ->
                SSLog.d(TAG, "close")
                event.onClose()

                if (eventPopupClosedListener != null) {
                    eventPopupClosedListener!!.onClosed(false)
                }
            }
        }

        // Cancel covers Back and touches outside the dialog. It records a close and reports false,
        // just like the close button.
        dialogBuilder.setOnCancelListener { _ ->
            // dialog cancel시도 닫기 처리
            SSLog.d(TAG, "cancel")
            event.onClose()

            if (eventPopupClosedListener != null) {
                eventPopupClosedListener!!.onClosed(false)
            }
        }


        return dialogBuilder.create()
    }

    /**
     * Loads the event image from private storage through SSFileHelper. Returns null when the file
     * is missing, decoding throws, or parentActivity is null.
     */
    fun createImagePopupView(event: Event): ImagePopupView? {
        val realImageLocalPath = SSFileHelper.getPrivateLocalFile(event.dialog.imageLocalPath)
        if (!realImageLocalPath.exists()) //해당 파일 확인용
        {
            return null
        }

        // image 팝업.
        val bitmap: Bitmap
        try {
            bitmap = BitmapFactory.decodeFile(realImageLocalPath.absolutePath)
        } catch (ex: Throwable) {
            SSLog.e(SSPatcher.TAG, "", ex)
            return null
        }

        if (parentActivity != null) {
            return ImagePopupView(parentActivity!!, bitmap)
        }
        return null
    }

    @Suppress("unused")
    fun readListDataFromFile(dataFileFromWeb: ByteArray?): String {
        val loadedJson: String
        if (dataFileFromWeb != null) {
            loadedJson = String(dataFileFromWeb, Charsets.UTF_8)
        } else {
            loadedJson = readListDataFromLocalFile(latestVerConfig?.listDataLocalPath ?: "")
        }

        if (loadedJson.isNotEmpty() && loadedJson[0] == '\ufeff') {
            return loadedJson.substring(1)
        }
        return loadedJson
    }

    /**
     * Returns "" when SSFileHelper cannot read the file.
     */
    fun readListDataFromLocalFile(path: String): String {
        val loadedJson = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(path))

        if (loadedJson == null) {
            return ""
        }
        return loadedJson
    }

    /**
     * Continues a patch paused in StateDiffList. It queues the image popups that have a local path
     * and a checksum, then starts StateCheckFileAndDownload.
     */
    fun resumeOnCheckToBeUpdatedFileByGLThread() {
        // enum all event image
        if (this.latestVerConfig != null) {
            val eventList = latestVerConfig!!.eventList
            if (eventList != null) {
                for (item in eventList) {
                    if (item.dialog.type == EventDialogType.Image
                            && item.dialog.imageLocalPath.isNotEmpty()
                            && item.dialog.imageChecksum.isNotEmpty()) {
                        downloadList.addDownloadElement(item.dialog.imageUrl, item.dialog.imageChecksum, item.dialog.imageLocalPath, true)
                    }
                }
            }
        }

        commandDispatcher(PatchState.StateCheckFileAndDownload)
    }

    /**
     * Each state posts one runnable to the main-thread handler. The runnables call
     * commandDispatcher again, so the flow moves one message at a time, and the version, list,
     * download and end steps run in the helper runnables that get this instance.
     */
    fun commandDispatcher(nextState: PatchState) {
        when (nextState) {
            // The splash dialog needs both application and parentActivity. The progress-bar type
            // starts at 0 of 1, and StateDiffList sets it to 1 once the list is ready.
            PatchState.StateBegin -> {
                handler.post(Runnable {
                    if (showSplashWindow) {
                        if (splashWindowType === SplashWindowType.SpinType) {
                            if (application != null) {
                                val app = application
                                updateDialog = ProgressDialog(parentActivity)
                                updateDialog!!.setMessage(app!!.getString(R.string.sspatcher_check_update))
                            }
                        } else if (splashWindowType === SplashWindowType.ProgressBarType) {
                            if (application != null) {
                                val app = application
                                updateDialog = ProgressDialog(parentActivity)
                                updateDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                                updateDialog!!.max = 1
                                updateDialog!!.progress = 0
                                updateDialog!!.setMessage(app!!.getString(R.string.sspatcher_check_update))
                            }
                        }

                        if (updateDialog != null) {
                            updateDialog!!.setCanceledOnTouchOutside(false)
                            updateDialog!!.show()
                        }
                    }

                    commandDispatcher(PatchState.StateCheckAirplainMode)
                })
            }
            // This step makes no airplane-mode check and goes straight to StateCheckNetwork.
            PatchState.StateCheckAirplainMode -> handler.post(Runnable { commandDispatcher(PatchState.StateCheckNetwork) })
            PatchState.StateCheckNetwork -> handler.post(Runnable {
                // With no connected network the version, list and download steps are skipped, and
                // the flow jumps to StateEnd.
                if (!isNetworkAvailable())
                {
                    commandDispatcher(PatchState.StateEnd)
                } else {
                    commandDispatcher(PatchState.StateDownloadVersion)
                }
            })
            PatchState.StateDownloadVersion -> handler.post(VersionCheckTask(this))
            PatchState.StateDownloadList -> handler.post(ListCheckTask(this))
            // Clears the download queue before listeners refill it. downloadUrlLocalpathSet stays
            // as it is, so an entry added earlier to this DownloadList is still skipped.
            PatchState.StateDiffList -> handler.post(Runnable {
                // step downloading
                downloadList.downloadCnt = 0
                downloadList.list.clear()
                downloadList.listDelete.clear()

                // Only one path runs. The unity mode listener comes first, then the GL-thread
                // listener, then the default path. With unityMode on but no listener set, this
                // step posts nothing further.
                if (unityMode) {
                    if (checkToBeUpdatedFileUnityListener != null) {
                        if (updateDialog != null) {
                            if (splashWindowType === SplashWindowType.ProgressBarType) {
                                updateDialog!!.setProgress(1)
                            }
                        }

                        if (checkToBeUpdatedFileUnityListener != null) {
                            val latestListData = this@SSPatcher.latestListConfig?.data ?: ""
                            val prevListData = this@SSPatcher.prevListConfig?.data ?: ""
                            checkToBeUpdatedFileUnityListener!!.onCheck(latestListData, prevListData)
                        }
                    }
                } else if (checkToBeUpdatedFileByGLThreadListener != null) {
                    if (updateDialog != null) {
                        if (splashWindowType === SplashWindowType.ProgressBarType) {
                            updateDialog!!.setProgress(1)
                        }
                    }

                    if (checkToBeUpdatedFileByGLThreadListener != null) {
                        val latestListData = this@SSPatcher.latestListConfig?.data ?: ""
                        val prevListData = this@SSPatcher.prevListConfig?.data ?: ""
                        checkToBeUpdatedFileByGLThreadListener!!.onCheck(latestListData, prevListData, downloadList)
                    }
                } else {
                    // step checking resource
                    if (checkToBeUpdatedFileListener != null) {
                        SSLog.d(SSPatcher.TAG, "latestListConfig != null && mPrevListConfig != null")
                        if (updateDialog != null) {
                            if (splashWindowType === SplashWindowType.ProgressBarType) {
                                updateDialog!!.setProgress(1)
                            }
                        }

                        if (checkToBeUpdatedFileListener != null) {
                            val latestListData = this@SSPatcher.latestListConfig?.data ?: ""
                            val prevListData = this@SSPatcher.prevListConfig?.data ?: ""
                            checkToBeUpdatedFileListener!!.onCheck(latestListData, prevListData, downloadList)
                        }
                    }

                    // enum all event image
                    if (this@SSPatcher.latestVerConfig != null) {
                        val eventList = latestVerConfig!!.eventList
                        if (eventList != null) {
                            for (item in eventList) {
                                // Unlike resumeOnCheckToBeUpdatedFileByGLThread, this path also
                                // requires a non-empty imageUrl.
                                if (item.dialog.type == EventDialogType.Image
                                        && item.dialog.imageUrl.isNotEmpty()
                                        && item.dialog.imageLocalPath.isNotEmpty()
                                        && item.dialog.imageChecksum.isNotEmpty()) {
                                    downloadList.addDownloadElement(item.dialog.imageUrl, item.dialog.imageChecksum, item.dialog.imageLocalPath, true)
                                }
                            }
                        }
                    }

                    commandDispatcher(PatchState.StateCheckFileAndDownload)
                }
            }) // end
            PatchState.StateCheckFileAndDownload -> handler.post(DownloadRunnable(this))
            // The update check and completion run in PatchCheckRunnable: no completion after a
            // forced-update or connection-failed dialog.
            PatchState.StateEnd -> handler.post(PatchCheckRunnable(this))
            else -> {
            }
        }
        currState = nextState
    }

    /**
     * Wi-Fi gives Wifi. Mobile gives ThreeG only when its subtype is known, and everything else,
     * including no active network, gives None.
     */
    private fun getNetworkMode(context: Context): NetworkMode {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        if (netInfo != null) {
            val netType = netInfo.type
            val netSubType = netInfo.subtype
            if (netType == ConnectivityManager.TYPE_WIFI) {
                // Wifi
                return NetworkMode.Wifi
            } else if (netType == ConnectivityManager.TYPE_MOBILE && netSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                // 3G
                return NetworkMode.ThreeG
            } else {
                return NetworkMode.None
            }
        } else {
            return NetworkMode.None
        }
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    fun isNetworkAvailable(c: Context): Boolean {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return if (netInfo != null) {
            netInfo.isConnected
        } else false
    }

    fun isNetworkAvailable(): Boolean {
        return application != null && isNetworkAvailable(application as Context)
    }

    fun getNetworkMode(): NetworkMode {
        return if (application != null) getNetworkMode(application!!.applicationContext) else NetworkMode.None
    }

    /**
     * The download queue for one startPatch run. The download step reads it, and the diff
     * listeners fill it.
     */
    inner class DownloadList {
        var downloadCnt: Int = 0
        var list = ArrayList<DownloadElement>() // DownloadElement
        var downloadUrlLocalpathSet = HashSet<String>() // preventing duplicate elements
        var listDelete = ArrayList<String>() // DeleteElement

        /**
         * An empty localPath is replaced by the url. The key joins url and path, so adding the
         * same pair twice keeps only the first, with its hash and delete flag.
         */
        fun addDownloadElement(url: String, hash: String, localPath: String, deleteLocalFileIfInvalid: Boolean) {
            val localpath = if (localPath.isNotEmpty()) localPath else url
            val urlLocalpathSetKey = url + localpath

            if (this.downloadUrlLocalpathSet.contains(urlLocalpathSetKey)) {
                return
            }

            this.downloadUrlLocalpathSet.add(urlLocalpathSetKey)
            val element = DownloadElement()
            element.url = url
            element.hash = hash
            element.localPath = localpath
            element.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid
            this.list.add(element)
        }

        /**
         * Paths are added without any duplicate check.
         */
        fun addRemoveElement(localPath: String) {
            // 삭제에는 local 수행
            this.listDelete.add(localPath)
        }
    }

    inner class DownloadElement {
        var url: String = ""
        var hash: String = ""
        var localPath: String = ""
        var deleteLocalFileIfInvalid: Boolean = true
    }

    /**
     * Only the progress-bar splash type shows progress. The message switches to the updating text,
     * and progress and max become the current file index and the total.
     */
    internal fun changeProgressBarStatus(downloadFileIndex: Int, downloadTotalCount: Int) {
        if (splashWindowType === SplashWindowType.ProgressBarType) {
            if (updateDialog != null) {
                val app = application
                if (app != null) {
                    updateDialog!!.setMessage(app.getString(R.string.sspatcher_patcher_updating_now))
                }

                updateDialog!!.progress = downloadFileIndex
                updateDialog!!.max = downloadTotalCount
            }
        }
    }

    /**
     * Shows the update dialog when the installed version is below app_info.version. It returns
     * false only when the forced dialog is shown, which ends in requestKillProcess.
     */
    internal fun processDefaultOnPatchComplete(curActivity: Activity): Boolean {
        val thisVersion = this.latestVerConfig ?: return true

        var versionName: String
        try {
            val app = application
            versionName = if (app != null) {
                app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "0.0"
            } else {
                "0.0"
            }
        } catch (e: Exception) {
            versionName = "0.0"
        }

        //업데이트
        //소수점 3자리까지만 사용한다(999)
        val nAppVersion: Double = try {
            java.lang.Double.parseDouble(versionName)
        } catch (e: NumberFormatException) {
            this.localAppVersion
        }
        // Both versions are scaled by 1000 and truncated, so three decimals count. For example,
        // 1.25 gives 1250 and a server 1.5 gives 1500, so an update is offered. Unparsable names
        // use localAppVersion instead.
        val origNAppVersion = (nAppVersion * 1000).toInt() // display version

        //PatchData 체크
        val checkMyAppVersion: Int = (thisVersion.appInfoVer * 1000).toInt() // check version

        if (origNAppVersion < checkMyAppVersion) {

            // Forced when force_update is 1, or when a list URL exists but no list config loaded.
            // loadLastestVerConfigsAndListConfigForSafe leaves a non-null ListConfig even on a
            // read failure.
            if (thisVersion.appInfoForceUpdate || thisVersion.listDataUrl.isNotEmpty() && this.latestListConfig == null) {
                // case 1. forceupdate == 1
                // case 2. forceupdate == 0   and list data not loaded

                //강제 업데이트 메세지 출력
                val builder = AlertDialog.Builder(curActivity)
                        .setTitle(R.string.sspatcher_notice_dlg_title)
                        .setMessage(thisVersion.appInfoNotice)
                        .setPositiveButton(R.string.sspatcher_dlg_update) { _, _ ->
                            SSWebLog.inst().addEventLog("patcher_update", "button", "ok")
                            moveToAppStore()
                        }
                        .setCancelable(true)
                        .setOnCancelListener {
                            // 취소 시 별도 처리 없음
                        }

                val dialog = builder.create()
                // Any dismissal, whether after the update button or after a cancel, ends the
                // process.
                dialog.setOnDismissListener {
                    requestKillProcess(curActivity)
                }
                dialog.show()

                shownPopup = true
                return false
            } else if (!thisVersion.appInfoForceUpdate) {
                // case1. forceupdate == 0

                //앱 업데이트 팝업
                val builder = AlertDialog.Builder(curActivity).setTitle(R.string.sspatcher_notice_dlg_title).setMessage(thisVersion.appInfoNotice).setPositiveButton(R.string.sspatcher_dlg_update) { _, _ ->
                    SSWebLog.inst().addEventLog("patcher_update", "button", "ok")
                    moveToAppStore()
                }.setNegativeButton(R.string.sspatcher_dlg_cancel, CancelClickListener).setOnCancelListener(CancelDialogListener).setCancelable(true)

                builder.show()
                shownPopup = false
            }
        }

        return true
    }


    /**
     * Does nothing without parentActivity. Otherwise it sends the task to the back, finishes the
     * activity and kills this process.
     */
    fun requestKillProcess(context: Context) {
        if (this.parentActivity != null) {
            this.parentActivity!!.moveTaskToBack(true)
            this.parentActivity!!.finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * Picks the market from cmsID. The three markets in the first branch are opened with the
     * package name, and the others with appStoreID. A null market or a failed launch is logged as
     * "update_method_unsupported".
     */
    fun moveToAppStore() {
        var bOpenPlay: Boolean? = false
        if (application != null) {
            val pname = application!!.packageName
            val result = SSMarket.findMarketFromCMSID(cmsID)
            if (result == null) {
                Log.e(TAG, "moveToAppStore findMarketFromCMSID return null")
            } else {
                when (result) {
                    SSMarket.MARKET.GOOGLEPLAY, SSMarket.MARKET.SAMSUNG, SSMarket.MARKET.AMAZON -> bOpenPlay = SSMarket.launchMarket(application!!, result, pname, true, false)
                    else -> {
                        bOpenPlay = SSMarket.launchMarket(application!!, result, appStoreID, true, false)
                    }
                }
            }

            if (bOpenPlay == null || !bOpenPlay) {
                // 마켓 이동 실패 기록
                SSWebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported")
            }
        }
    }

    /**
     * Resets the per-run state (popup flag, a new DownloadList, start time, first-launch time) and
     * starts the flow at StateBegin. The test-mode Toast is posted so it shows on the main thread.
     */
    fun startPatch() {
        val isTest = application?.let { SSTestMode.isActivated(it) } ?: false
        handler.post {
            if (isTest) {
                Toast.makeText(application, "TestMode Activated", Toast.LENGTH_SHORT).show()
            }
        }
        shownPopup = false
        downloadList = DownloadList()
        patchStartTime = System.currentTimeMillis()
        initFirstLaunchedTimeMillis()
        commandDispatcher(PatchState.StateBegin)
    }

    /**
     * On the first run it stores the current time. It moves that time one day earlier when the
     * "flag_skipped_first_check_event" key exists, so the six-hour kids-mode window has already
     * passed. Later runs read the stored value.
     */
    private fun initFirstLaunchedTimeMillis() {
        val pref = getSharedPreferences() ?: return
        if (!pref.contains(prefKeyFirstLaunchedTimeMillis)) {
            firstLaunchedTimeMillis = System.currentTimeMillis()
            if (pref.contains("flag_skipped_first_check_event")) {
                firstLaunchedTimeMillis -= DateUtils.DAY_IN_MILLIS
            }
            val editor = pref.edit()
            editor.putLong(prefKeyFirstLaunchedTimeMillis, firstLaunchedTimeMillis)
            editor.apply()
        } else {
            firstLaunchedTimeMillis = pref.getLong(prefKeyFirstLaunchedTimeMillis, System.currentTimeMillis())
        }
    }

    /**
     * Returns "" when there is no application or no stored name.
     */
    internal fun getLatestListDataFile(): String {
        val pref = getSharedPreferences()
        return pref?.getString(prefKeyLatestListDataFile, "") ?: ""
    }

    internal fun setLatestListDataFile(filename: String) {
        val editor = getSharedPreferences()?.edit()
        if (editor != null) {
            editor.putString(prefKeyLatestListDataFile, filename)
            editor.apply()
        }
    }

    /**
     * Fills latestVerConfig and latestListConfig from the saved files only when they are missing
     * in memory. A missing list file or malformed list JSON still leaves a ListConfig with empty
     * data.
     */
    fun loadLastestVerConfigsAndListConfigForSafe() {
        if (this.latestVerConfig == null) {
            val versionText = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(versionConfigLocalFileName)) ?: ""
            if (versionText.isNotEmpty()) {
                this.latestVerConfig = getVersionInfoFromJSon(versionText)
            }
        }
        if (this.latestVerConfig != null) {
            val curListConfig = this.latestListConfig
            if (curListConfig != null && curListConfig.data.isNotEmpty()) {
                return
            }
            val newListConfig = ListConfig()
            this.latestListConfig = newListConfig
            val listText = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(this.latestVerConfig?.listDataLocalPath ?: "")) ?: ""
            if (listText.isNotEmpty()) {
                try {
                    newListConfig.data = JSONObject(listText).optString(ListConfig.FieldData, "")
                } catch (e: JSONException) {
                    SSLog.d(TAG, e.toString())
                }
            }
        }
    }

    /**
     * True only when the saved version file and the list file it names both have content. It
     * parses the version text only to find the list path.
     */
    fun hasLatestDownloadedVersionConfigAndListData(): Boolean {
        val versionText = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(versionConfigLocalFileName)) ?: ""
        if (versionText.isNotEmpty()) {
            val listText = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(getVersionInfoFromJSon(versionText).listDataLocalPath)) ?: ""
            if (listText.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Seeds both files only when no downloaded pair exists, so an install can start offline with
     * bundled data. The list path comes from the given version text.
     */
    fun writeVersionConfigAndListDataForFirstWithoutNetwork(versionText: String, listDataText: String) {
        if (!hasLatestDownloadedVersionConfigAndListData()) {
            SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(versionConfigLocalFileName), versionText)
            SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(getVersionInfoFromJSon(versionText).listDataLocalPath), listDataText)
        }
    }

    private fun getSharedPreferences(): SharedPreferences? {
        return application?.getSharedPreferences("sspatcher", Context.MODE_PRIVATE)
    }

    /**
     * Each call returns a database from dbHelper, and the callers above close it after use.
     */
    fun getSSPatcherDB(readonly: Boolean): SQLiteDatabase {
        return if (readonly) dbHelper.readableDatabase else dbHelper.writableDatabase
    }

    /**
     * Empty URLs are ignored. NEW_TASK is added because the activity starts from the application
     * context, and any failure, such as no matching activity, is only logged.
     */
    internal fun openUrlSafe(url: String) {
        if (url.isNotEmpty()) {
            try {
                val app = application
                if (app != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    app.startActivity(intent)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        }
    }
}
