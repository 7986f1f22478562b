/*
 * Client for a remote event service: it checks a player's count for an event, applies to events
 * and lists the events to show. Each call builds a URL from apiUrl and the player's keys and
 * passes it to SSServiceApi.createHttpRequestTask with the companion's application context. It
 * then turns the (succ, body) reply into a listener callback. Check and apply replies count as
 * success only when the JSON has "success" true; otherwise the listener gets false and 0. Apply
 * and list requests carry the device's time zone offset in seconds. initialize must run before any
 * request, since context is lateinit, and only the first call takes effect.
 */
package kr.co.sysavan.ssserviceapi

import android.content.Context
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

class SSSApiEvent {

    private var apiUrl = SSSAPI_EVENT_URL

    @Synchronized
    fun setUrl(url: String) {
        apiUrl = url
    }

    interface OnSSSApiEventCheckListener {
        fun onSSSApiEventCheck(succ: Boolean, count: Int)
    }
    fun eventCheck(player: SSSApiPlayer, eventId: Int, listener: OnSSSApiEventCheckListener) {
        // Sends the player's public key in the query string; Locale.US keeps eventId in ASCII
        // digits.
        var url: String = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", apiUrl, eventId, player.publicKey)

        SSServiceApi.createHttpRequestTask(context, url, null, object : SSSApiHttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        var json = JSONObject(body)

                        // success
                        if (json.optBoolean("success", false)) {
                            // optInt yields 0 when "count" is missing or not numeric, so a success
                            // can report 0.
                            listener.onSSSApiEventCheck(true, json.optInt("count"))
                            return
                        }
                    } catch (e: Exception) {
                    }

                }

                // Reached on transport failure, a null body, unparsable JSON, "success" not true,
                // or an exception from the success callback; these exceptions are swallowed
                // without logging.
                listener.onSSSApiEventCheck(false, 0)
            }
        })
    }


    interface OnSSSApiEventApplyListener {
        fun onSSSApiEventApplied(succ: Boolean, count: Int)
    }
    fun recommendEventApply(player: SSSApiPlayer, eventId: Int, for_public_key: String?, for_name_key: String?, listener: OnSSSApiEventApplyListener) {
        var url: String = String.format("%s/event/apply/", apiUrl)

        var tz: TimeZone = TimeZone.getDefault()
        // rawOffset is in milliseconds and ignores daylight saving. For UTC+9, 32400000 / 1000 =
        // 32400, and %+d formats it as "+32400"; UTC-5 gives "-18000".
        var off: Int = tz.rawOffset / 1000

        var tzStr: String = String.format(Locale.US, "%+d", off)

        var formBuilder: FormBody.Builder = FormBody.Builder()
        formBuilder.add("tz_offset", tzStr)
        formBuilder.add("private_key", player.privateKey)
        formBuilder.add("event_id", String.format(Locale.US, "%d", eventId))

        // The optional target keys are added only when non-null, so a null one is left out of the
        // form entirely.
        if (for_public_key != null) {
            formBuilder.add("for_public_key", for_public_key)
        }

        if (for_name_key != null) {
            formBuilder.add("for_name_key", for_name_key)
        }

        // Posts the form to /event/apply/; eventApplyByEventId sends private_key, event_id and
        // tz_offset in the query with no form body.
        SSServiceApi.createHttpRequestTask(context, url, formBuilder.build(), object : SSSApiHttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        var json = JSONObject(body)

                        // success
                        if (json.optBoolean("success", false)) {
                            listener.onSSSApiEventApplied(true, json.optInt("count"))
                            return
                        }
                    } catch (e: Exception) {
                    }

                }

                listener.onSSSApiEventApplied(false, 0)
            }
        })
    }


    interface OnSSSApiEventListListener {
        fun onSSSApiEventList(succ: Boolean, jarr: JSONArray?)
    }

    fun eventList(player: SSSApiPlayer, showAll: Boolean, listener: OnSSSApiEventListListener) {
        var tz: TimeZone = TimeZone.getDefault()
        var off: Int = tz.rawOffset / 1000

        var tzStr: String = String.format(Locale.US, "%+d", off)

        // all is showAll as "true" or "false", and realm comes from player.getRealmName(). Values
        // are inserted without URL encoding.
        var url: String = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",
                apiUrl, player.publicKey, player.getRealmName(), tzStr, showAll.toString())

        SSServiceApi.createHttpRequestTask(context, url, null, object : SSSApiHttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        // Expects a top-level JSON array; an object body throws and ends in the
                        // failure callback.
                        var jarrTemp = JSONArray(body)
                        var jarr = JSONArray()

                        var len: Int = jarrTemp.length()
                        for (i in 0 until len) {
                            // optJSONObject returns null for non-object entries, which are
                            // dropped. An entry with allow_multiple false and applied_count 2 is
                            // hidden. One with no applied_count counts as 0 and is kept.
                            var json = jarrTemp.optJSONObject(i)
                            // 중복이벤트이거나, 완료하지 않았으면 이벤트리스트에 보여준다.
                            if (json != null && (json.optBoolean("allow_multiple", false) || json.optInt("applied_count", 0) == 0)) {
                                jarr.put(json)
                            }
                        }

                        listener.onSSSApiEventList(true, jarr)
                        return
                    } catch (e: Exception) {
                    }

                }

                listener.onSSSApiEventList(false, null)
            }
        })

    }

    fun eventApplyByEventId(player: SSSApiPlayer, eventId: Int, listener: OnSSSApiEventApplyListener) {
        var tz = TimeZone.getDefault()
        var off = tz.rawOffset / 1000

        var tzStr = String.format(Locale.US, "%+d", off)

        var url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s",
                apiUrl, player.privateKey, eventId, tzStr)

        SSServiceApi.createHttpRequestTask(context, url, null, object : SSSApiHttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        var json = JSONObject(body)

                        // success
                        if (json.optBoolean("success", false)) {
                            listener.onSSSApiEventApplied(true, json.optInt("count"))
                            return
                        }
                    } catch (e: Exception) {
                    }

                }

                listener.onSSSApiEventApplied(false, 0)
            }
        })
    }

    companion object {
        private const val TAG = "sssapi_event"
        const val SSSAPI_EVENT_URL = "https://api.sysavan.co.kr"

        private const val SSSAPI_EVENT_FOR_ANDROID_VERSION = 1

        internal lateinit var context: Context
        internal lateinit var instance: SSSApiEvent

        fun initialize(c: Context) {
            // Later calls keep the first context and skip both SSServiceApi.initialize and the
            // version update.
            if (!::context.isInitialized) {
                context = c.applicationContext

                SSServiceApi.initialize(context)

                val lastVersion = SSServiceApi.getLastVersionSSSApiForAndroid("event")
                // The stored version is only raised, never lowered.
                if (lastVersion < SSSAPI_EVENT_FOR_ANDROID_VERSION) {
                    SSServiceApi.setLastVersionSSSApiForAndroid("event", SSSAPI_EVENT_FOR_ANDROID_VERSION)
                }
            }
        }

        @Synchronized
        fun inst(): SSSApiEvent {
            // Synchronized, so concurrent first calls share a single instance.
            if (!::instance.isInitialized) {
                instance = SSSApiEvent()
            }

            return instance
        }
    }

}
