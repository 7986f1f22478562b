/*
 * Schedules and cancels local notifications identified by a string key, which is turned into an
 * integer request code by hashing. Each notification carries a badge count in a JSON payload.
 * setApplication must be called first, since with no Application every call does nothing.
 */
package kr.co.sysavan

import android.app.Application
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.JvmStatic
import kr.co.sysavan.sspush.SSLocalPush
import kr.co.sysavan.sspush.SSLocalPushItem
import org.json.JSONObject

object SSGameLocalPush {
    var app:Application? = null

    @JvmStatic
    fun setApplication(application: Application) {
        app = application
    }

    @JvmStatic
    private fun convertKeyToReqCode(k:String) : Int {
        // The same key always yields the same code, which lets remove and re-add target an earlier
        // registration.
        return k.hashCode()
    }

    @JvmStatic
    fun addLocalPush(key:String, date:String?, msg:String, badgeNumber:Int, picturePath:String) {
        val now = Calendar.getInstance()

        // The date is expected as 14 digits: year, month, day, hour, minute and second.
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        try{
            simpleDateFormat.parse(date)
        }catch (e: ParseException){
        }
        // parse fills the formatter's own calendar, and that calendar is used as the fire time.
        val target = simpleDateFormat.calendar

        // A time already past is dropped without registering anything.
        if(target.before(now)) {
            return
        }

        // Any earlier notification with this key is removed first, so adding it again replaces it.
        removeLocalPush(key)

        // Registered before returning, so a following remove finds it.
        val app = SSGameLocalPush.app
        if(app != null) {
            var jsonString = "{}"
            try {
                val jsonObject = JSONObject()
                // The badge count travels as JSON, and "{}" is used if building it fails.
                jsonObject.put("badge_cnt", badgeNumber)
                jsonString = jsonObject.toString()
            } catch (e: Exception) {
                jsonString = "{}"
            }

            val item = SSLocalPushItem(convertKeyToReqCode(key), target, msg, jsonString, picturePath, false)
            SSLocalPush.registerLocalPush(app, item)
        }
    }

    @JvmStatic
    fun removeLocalPush(key:String) {
        val app = SSGameLocalPush.app
        if(app != null) {
            val reqCode = convertKeyToReqCode(key)
            SSLocalPush.unregisterLocalPush(app, reqCode)
        }
    }

    @JvmStatic
    fun removeAllLocalPushes() {
        val app = SSGameLocalPush.app
        if(app != null) {
            // Each registered item is unregistered by its stored request code.
            for (item in SSLocalPush.getRegisteredLocalPushes(app)) {
                SSLocalPush.unregisterLocalPush(app, item.reqcode)
            }
        }
    }
}
