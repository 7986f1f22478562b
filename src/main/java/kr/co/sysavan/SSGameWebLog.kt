/*
 * Builds one JSON event per sendLog call: arguments queued by addLogArgs are merged with the event
 * id and time, passed to SSWebLog, then cleared.
 */
package kr.co.sysavan

import kr.co.sysavan.sspatcher.SSWebLog
import org.json.JSONException
import org.json.JSONObject
import java.util.Hashtable

object SSGameWebLog {

    private val mapLogs = Hashtable<String, String>()

    @JvmStatic
    fun addLogArgs(k: String, v: String) {
        mapLogs[k] = v
    }

    @JvmStatic
    fun sendLog(evtId: String) {
        try {
            val json = JSONObject().apply {
                put("event", evtId)
                put("time", SSWebLog.getStringTime())

                if (mapLogs.isEmpty() == false) {
                    mapLogs.forEach {
                        // A queued key named "event" or "time" overwrites the built-in field.
                        put(it.key, it.value)
                    }
                }
            }

            SSWebLog.inst().addLog(json.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Cleared even when building fails, so arguments never carry into the next event.
        mapLogs.clear()
    }
}
