/*
 * Records app events as JSON strings, stores them in a local SQLite table named "weblog" and posts
 * them to a server in batches. Each event goes from addEventLog to addLog, which queues an INSERT
 * statement and calls sendLogToServer. That method first writes the queued inserts through
 * processPendingLogs. If the network is up and no batch is in flight, it reads the oldest stored
 * rows, marks them 'sending' and posts them on an IO coroutine. It then deletes the rows if the
 * post succeeded, or sets them back to 'queueing' if it failed. The object is used through the
 * inst() singleton, and setDefaultInfo must run before anything touches the database or
 * application. Until then, sends return early and inserts wait in memory. Separately, the TTS
 * methods add up the time during which at least one registered object is active and report it as a
 * "tts" event.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import android.text.format.DateUtils
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kr.co.sysavan.sspatcher.SSUDID.getSSUDID
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SSWebLog {
    private var cmsId: String
    private var appId: String
    private var apiUrl: String
    /**
     * Minimum number of stored rows needed before a batch is posted; 0 disables sending, and the
     * default of 1 means a single stored event is enough.
     */
    private var actionLogCntPerOnce: Int
    private var appVersion: String
    private var deviceId: String
    private var langCode: String
    private var timeZone: String
    private var os: String
    private var osVer: String
    private var deviceName: String
    private var deviceModelName: String
    private var variant: String

    private var countryCode: String

    /**
     * startTimeTTS marks when the current active span began, nextSendTTSTime is the earliest time
     * the next "tts" event may be emitted, and accumulatedTTSTime holds milliseconds of spans
     * ended before that time.
     */
    private var startTimeTTS: Long = 0
    private var nextSendTTSTime: Long = 0
    private var accumulatedTTSTime: Long = 0

    /**
     * True from the moment a batch is selected until its rows have been deleted or reset; while it
     * is true, further sends return at once.
     */
    var bSending = false

    private lateinit var dbHelper: SSWebLogDBHelper

    private lateinit var application: Application

    private var isInvalidVariant: Boolean = false

    /**
     * Returns the stored variant while isInvalidVariant is false, otherwise the caller's fallback.
     */
    @Synchronized
    fun getVariant(invalidVariant: String): String {
        return if (!isInvalidVariant) variant else invalidVariant
    }

    /**
     * Plain snapshot of the device and app fields, filled in at the end of setDefaultInfo.
     */
    class WebLogAppInfo {
        var ver: String = ""
        var langCode: String = ""
        var timeZone: String = ""
        var os: String = ""
        var osVer: String = ""
        var countryCode: String = ""
        var device: String = ""
        var deviceModel: String = ""
    }

    @Synchronized
    fun setServerUrl(url: String) {
        apiUrl = url
    }

    /**
     * Emits the "ubid" event at most once per install, guarded by a flag in the "ssweblog"
     * preferences; the flag is set once the event has been queued, not once it reaches the server,
     * and application must already be set by setDefaultInfo.
     */
    @Synchronized
    fun sendUBID() {
        val sp = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE)

        if (sp.getBoolean("sent_ubid", false)) {
            return
        }

        addEventLog("ubid")
        val e = sp.edit()
        e.putBoolean("sent_ubid", true)
        e.apply()
    }

    /**
     * Builds {"event", "time"} with local time from getStringTime; on JSONException the event is
     * logged and dropped.
     */
    fun addEventLog(evt: String) {
        try {
            val jo = JSONObject()
            jo.put("event", evt)
            jo.put("time", getStringTime())
            val jstr = jo.toString()
            addLog(jstr)
        } catch (e: JSONException) {
            val errLog = String.format("invalid json : event_id(%s)", evt)
            SSLog.d(TAG, errLog)
        }
    }

    /**
     * Extra keys are put after "event" and "time", so a key1 named "event" or "time" overwrites
     * those values.
     */
    fun addEventLog(evt: String, key1: String, value1: Any) {
        try {
            val jo = JSONObject()
            jo.put("event", evt)
            jo.put("time", getStringTime())
            jo.put(key1, value1)
            val jstr = jo.toString()
            addLog(jstr)
        } catch (e: JSONException) {
            val errLog = String.format("invalid json : event_id(%s)", evt)
            SSLog.d(TAG, errLog)
        }
    }

    fun addEventLog(
        evt: String,
        key1: String,
        value1: Any,
        key2: String,
        value2: Any
    ) {
        try {
            val jo = JSONObject()
            jo.put("event", evt)
            jo.put("time", getStringTime())
            jo.put(key1, value1)
            jo.put(key2, value2)
            val jstr = jo.toString()
            addLog(jstr)
        } catch (e: JSONException) {
            val errLog = String.format("invalid json : event_id(%s)", evt)
            SSLog.d(TAG, errLog)
        }
    }

    /**
     * Stores the JSON text as a quoted SQL literal; for example, the data it's becomes 'it''s'
     * inside the VALUES clause.
     */
    @Synchronized
    fun addLog(s: String) {
        // Quotes are doubled so the data stays inside the SQL string literal
        val query = String.format(
            "INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
            "weblog", s.replace("'", "''")
        )
        // The queue lives in the companion object, so inserts made before setDefaultInfo are kept
        // in memory and written on the first send after it.
        pendingQueries.add(query)

        sendLogToServer()
    }

    // Writes queued inserts to the DB; failed ones stay queued for the next call.
    @Synchronized
    fun processPendingLogs() {
        // The size is read once, and failures are gathered separately; the queue is then rebuilt
        // from those failures, keeping their order for the next attempt.
        var i = 0
        val size = pendingQueries.size
        val errQueries: MutableList<String> = ArrayList()

        while (i < size) {
            val query = pendingQueries[i]

            val st = String.format("insert :%s", query)
            SSLog.d(TAG, st)
            try {
                // The database is opened and closed for each query, so one failing insert does not
                // stop the others.
                val db = dbHelper.writableDatabase
                db.execSQL(query)
                db.close()
            } catch (e: SQLiteException) {
                errQueries.add(query)
                val et = String.format("addLog - SQLiteException : %s", e.message)
                SSLog.d(TAG, et)
            } catch (e: Exception) {
                errQueries.add(query)
                val et = String.format("addLog - Exception : %s", e.message)
                SSLog.d(TAG, et)
            }
            i += 1
        }
        pendingQueries.clear()
        pendingQueries.addAll(errQueries)
    }

    /**
     * Must run under the instance lock because it reads and sets bSending and shares the queue
     * with addLog.
     */
    @Synchronized
    fun sendLogToServer() {
        // Before setDefaultInfo there is no helper, so the queue cannot be flushed yet.
        if (!::dbHelper.isInitialized) {
            return
        }

        processPendingLogs()

        val patcher = SSPatcher.inst()
        val bNetwork = patcher.isNetworkAvailable(application)

        // A count of 0 turns sending off. Only one batch is in flight at a time: bSending stays
        // true until writing the request's outcome back to the table has been tried.
        if (actionLogCntPerOnce == 0 || !bNetwork || bSending) {
            return
        }

        bSending = true

        // Reads at most 50 rows, oldest rowid first. With a threshold of 10, seven stored rows
        // send nothing, while sixty rows send the first fifty.
        val query = String.format(
            "SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50",
            "weblog"
        )
        try {
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery(query, null)
            val size = cursor.count
            if (size < actionLogCntPerOnce) {
                bSending = false
                cursor.close()
                db.close()
                return
            }

            // Because rows come in ascending rowid order, the first and last ids bound the batch
            // that the later UPDATE and DELETE statements target.
            cursor.moveToFirst()
            var i: Int
            var firstRow = 0
            var lastRow = 0
            try {
                val jo = JSONObject()
                jo.putOpt("id", deviceId)
                jo.putOpt("cms_id", cmsId)
                jo.putOpt("app_id", appId)
                jo.putOpt("lang", langCode)
                jo.putOpt("timezone", timeZone)
                jo.putOpt("os", os)
                jo.putOpt("device", deviceName)
                jo.putOpt("model", deviceModelName)
                jo.putOpt("os_ver", osVer)
                jo.putOpt("app_ver", appVersion)
                jo.putOpt("country", countryCode)
                jo.putOpt("variant", variant)
                val ja = JSONArray()
                i = 0
                while (i < cursor.count) {
                    val log = cursor.getString(1)

                    if (i == 0) {
                        firstRow = cursor.getInt(0)
                    }

                    if (i == cursor.count - 1) {
                        lastRow = cursor.getInt(0)
                    }

                    // A row whose text is not valid JSON throws here; the catch below clears
                    // bSending and leaves the rows as they are.
                    val act = JSONObject(log)

                    ja.put(act)
                    cursor.moveToNext()
                    i += 1
                }
                jo.putOpt("log", ja)

                // Rows are marked 'sending' before the post starts; the select above does not
                // filter on _status.
                val upQuery = String.format(
                    Locale.US,
                    "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d",
                    "weblog", firstRow, lastRow
                )
                val db2 = dbHelper.writableDatabase
                db2.execSQL(upQuery)
                db2.close()

                // The coroutine runs after this method has returned and released the lock. jo,
                // firstRow and lastRow are captured for use once the response arrives.
                GlobalScope.async(Dispatchers.IO) {
                    val formBody = FormBody.Builder().add("data", jo.toString()).build()
                    val req = Request.Builder().url(apiUrl).post(formBody).build()

                    // Any exception, including a bad URL or network error, counts as failure, and
                    // the response is closed by use.
                    val isSuccessfulSending = try {
                        httpClient.newCall(req).execute().use { it.isSuccessful }
                    } catch (e: Throwable) {
                        SSLog.e(TAG, "", e)
                        false
                    }

                    // By default the batch goes back to 'queueing' so that a later send retries
                    // it; only a successful post replaces this with a DELETE.
                    var upQuery = String.format(
                        Locale.US,
                        "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
                        "weblog",
                        firstRow,
                        lastRow
                    )

                    if (isSuccessfulSending) {
                        upQuery = String.format(
                            Locale.US,
                            "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
                            "weblog",
                            firstRow,
                            lastRow
                        )
                    }

                    // Locks the singleton, which is the same monitor the @Synchronized methods use
                    // when this object is inst(). The table update and the reset of bSending
                    // therefore cannot interleave with addLog or another send.
                    synchronized(inst()) {
                        try {
                            val db2 = dbHelper.writableDatabase
                            db2.execSQL(upQuery)
                            db2.close()
                        } catch (e: SQLiteException) {
                            val et = String.format("sqliteexception in sendLogToServer : %s", e.message)
                            SSLog.d(TAG, et)
                        }

                        bSending = false
                    }
                }
            } catch (ignore: JSONException) {
                bSending = false
            } finally {
                cursor.close()
                db.close()
            }
        } catch (e: SQLiteException) {
            val et = String.format("sqliteexception in sendLogToServer : %s", e.message)
            SSLog.d(TAG, et)
            bSending = false
        }
    }

    /**
     * Tries a send right away, so a lowered threshold applies to rows already stored.
     */
    @Synchronized
    fun setActionLogCntPerOnce(n: Int) {
        actionLogCntPerOnce = n
        sendLogToServer()
    }

    @Synchronized
    fun setAppVer(s: String) {
        appVersion = s
    }

    @Synchronized
    fun setDefaultInfo(app: Application, cmsId: String, appId: String) {
        setDefaultInfo(app, cmsId, appId, "")
    }

    @Synchronized
    fun setDefaultInfo(app: Application, cmsId: String, appId: String, variant: String) {
        application = app
        this.cmsId = cmsId
        this.appId = appId
        appVersion = getVersionName(application)

        SSSharedAppContext.initialize(application)
        dbHelper = SSWebLogDBHelper(application)

        deviceId = getSSUDID(application)
        // Locale language codes are lowercased with Locale.US so the result does not depend on the
        // device locale's case rules.
        var langCode = Locale.getDefault().language.lowercase(Locale.US)
        // Map legacy language codes to their current ones
        if ("iw" == langCode) {
            langCode = "he"
        } else if ("in" == langCode) {
            langCode = "id"
        }

        this.langCode = langCode
        countryCode = Locale.getDefault().country.lowercase(Locale.US)

        val tz = TimeZone.getDefault()
        // Raw offset in seconds, which leaves out daylight saving; a zone at UTC+9 gives "32400".
        timeZone = (tz.rawOffset / 1000).toString()
        os = "android"
        osVer = Build.VERSION.RELEASE
        deviceName = Build.DEVICE
        deviceModelName = Build.MODEL
        // An explicit variant wins; otherwise it is chosen from screen size, with a warning if an
        // earlier call had set a different one.
        if (variant.isNotEmpty()) {
            this.variant = variant
        } else {
            val newVariant: String = if (isPad(application)) "galtab" else "gals"
            if (this.variant.isNotEmpty() && this.variant != newVariant) {
                val errorMsg = String.format(
                    "Previous Variant is %s and new Variant is %s. Check it!",
                    this.variant,
                    newVariant
                )
                SSLog.w(TAG, errorMsg)
            }
            this.variant = newVariant
        }

        this.appInfo.ver = appVersion
        this.appInfo.countryCode = this.countryCode
        this.appInfo.langCode = this.langCode
        this.appInfo.os = os
        this.appInfo.osVer = osVer
        this.appInfo.timeZone = timeZone
        this.appInfo.device = deviceName
        this.appInfo.deviceModel = deviceModelName
    }

    /**
     * Weak keys let a registered object that is garbage collected without logTTSEnd drop out of
     * the map.
     */
    private val activityTTSWeakHashMap: MutableMap<Any, Any?> = WeakHashMap<Any, Any?>()
    private val defaultObjectForTTS: Any = Object()

    /**
     * The start time is only taken when the map goes from empty to non-empty, so overlapping
     * objects count as one span.
     */
    fun logTTSBegin(activity: Any) {
        synchronized(activityTTSWeakHashMap) {
            if (activityTTSWeakHashMap.isEmpty()) {
                startTimeTTS = System.currentTimeMillis()
            }
            activityTTSWeakHashMap.put(activity, null)
        }
    }

    /**
     * dt is measured before taking the lock. An object that was never registered leaves the state
     * unchanged.
     */
    fun logTTSEnd(activity: Any) {
        val endTime = System.currentTimeMillis()
        val dt = endTime - startTimeTTS

        synchronized(activityTTSWeakHashMap) {
            val isEmpty: Boolean
            if (activityTTSWeakHashMap.containsKey(activity)) {
                activityTTSWeakHashMap.remove(activity)
                isEmpty = activityTTSWeakHashMap.isEmpty()
            } else {
                isEmpty = false
            }
            // When the last object ends after nextSendTTSTime, for example with dt 120000 ms and
            // nothing accumulated, it logs stime 120 and blocks the next report for 15 minutes. An
            // end inside that window, say with dt 30000, adds 30000 to accumulatedTTSTime instead.
            if (isEmpty) {
                startTimeTTS = endTime
                if (nextSendTTSTime < endTime) {
                    nextSendTTSTime = endTime + 15 * DateUtils.MINUTE_IN_MILLIS
                    val tmpTTSTime = (dt + accumulatedTTSTime) / 1000
                    // Totals of 0 seconds or of a full day or more are not logged, but the
                    // accumulation is still reset.
                    if (0 < tmpTTSTime && tmpTTSTime < 86400) {
                        addEventLog("tts", "stime", tmpTTSTime)
                    }
                    accumulatedTTSTime = 0
                } else {
                    accumulatedTTSTime += dt
                }
            }
        }
    }

    companion object {
        private var instance: SSWebLog? = null
        private val pendingQueries: MutableList<String> = ArrayList()
        private const val TAG = "ssweblog"

        /**
         * Creates the singleton lazily under the companion's lock.
         */
        @Synchronized
        @JvmStatic
        fun inst(): SSWebLog {
            if (instance == null) {
                instance = SSWebLog()
            }
            return instance!!
        }

        /**
         * Local wall-clock time as year-month-day hour:minute:second with zero padding. Calendar
         * months start at 0, hence the +1, and any exception yields an empty string.
         */
        @JvmStatic
        fun getStringTime(): String {
            return try {
                val calendar = Calendar.getInstance()
                String.format(
                    Locale.US,
                    "%04d-%02d-%02d %02d:%02d:%02d",
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH] + 1,
                    calendar[Calendar.DATE],
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    calendar[Calendar.SECOND]
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                ""
            }
        }

        /**
         * Width and height in pixels are both divided by xdpi to get a diagonal. For 1600x2560 at
         * 320 that is 5 by 8, giving about 9.43, which is at least 6.9, so the device counts as a
         * pad.
         */
        @JvmStatic
        fun isPad(context: Context): Boolean {
            val displayMetrics = context.resources.displayMetrics
            val x = displayMetrics.widthPixels / displayMetrics.xdpi
            val y = displayMetrics.heightPixels / displayMetrics.xdpi
            val d = sqrt((x * x + y * y).toDouble()).toFloat()
            return d >= 6.9f
        }

        @JvmStatic
        @Deprecated("", ReplaceWith("getSSUDID(c)", "kr.co.sysavan.sspatcher.SSUDID.getSSUDID"))
        @Synchronized
        fun getUDID(c: Context): String {
            return getSSUDID(c)
        }

        /**
         * Falls back to "0.0" when the package lookup throws.
         */
        @Synchronized
        fun getVersionName(c: Context): String {
            return try {
                val packageInfo = c.packageManager.getPackageInfo(c.packageName, 0)
                packageInfo.versionName
            } catch (e: Exception) {
                "0.0"
            }
        }
    }

    private val executor: ThreadPoolExecutor

    /**
     * The HTTP client is taken from SSOkHttpClient.httpClient rather than built here.
     */
    private val httpClient: OkHttpClient = SSOkHttpClient.httpClient

    init {
        cmsId = ""
        appId = ""
        apiUrl = "http://weblog.example/q.php"
        actionLogCntPerOnce = 1
        appVersion = ""
        deviceId = ""
        langCode = ""
        timeZone = ""
        os = ""
        osVer = ""
        deviceName = ""
        deviceModelName = ""
        variant = ""
        countryCode = ""

        executor = SSOneThreadExecutor("SSWebLog")
    }

    /**
     * Declared after init, so it is created once the init block has run and before any
     * setDefaultInfo call fills it in.
     */
    var appInfo = WebLogAppInfo()
}
