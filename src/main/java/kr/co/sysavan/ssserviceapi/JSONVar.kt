/*
 * Wraps a single JSON value together with its text: a JSONObject, a JSONArray or a bare value such
 * as a string, number, boolean or null. Instances come only from the companion factories.
 * Factories that take text parse it through convertToObject, while the object and array factories
 * store the instance directly and use its toString as the text. The typed getters cast the stored
 * value and throw when its type differs.
 */
package kr.co.sysavan.ssserviceapi

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JSONVar {

    /**
     * This is null when parsing failed; valueObject then throws.
     */
    private var obj: Any? = null
    var jsonString: String = ""
        private set

    val isArray: Boolean
        get() = obj is JSONArray

    val isObject: Boolean
        get() = obj is JSONObject

    /**
     * Throws when the value is not a JSONObject, including when it is null.
     */
    val jsonObject: JSONObject
        get() = obj as JSONObject

    val jsonArray: JSONArray
        get() = obj as JSONArray

    val valueObject: Any
        get() = obj!!

    /**
     * Value covers strings, numbers, booleans, JSONObject.NULL and a failed parse.
     */
    val objType: ObjType
        get() =
            if (obj is JSONObject) {
                ObjType.JsonObject
            } else if (obj is JSONArray) {
                ObjType.JsonArray
            } else
                ObjType.Value

    private constructor(jString: String?) {
        // A null argument is stored as empty text, but String.format turns it into the text null,
        // so obj becomes JSONObject.NULL.
        this.jsonString = jString ?: ""
        this.obj = convertToObject(jString)
    }

    private constructor(jArr: JSONArray) {
        this.jsonString = jArr.toString()
        this.obj = jArr
    }

    private constructor(jObj: JSONObject) {
        this.jsonString = jObj.toString()
        this.obj = jObj
    }

    override fun toString(): String {
        return jsonString
    }

    enum class ObjType {
        JsonObject, JsonArray, Value
    }

    companion object {
        private val TAG = "sssapi"

        @JvmStatic
        fun parse(jsonString: String): JSONVar {
            return JSONVar(jsonString)
        }

        @JvmStatic
        fun valueOf(str: String): JSONVar {
            // quote adds the surrounding quotes and escapes the string, so parsing the text back
            // gives the same string.
            return JSONVar(JSONObject.quote(str))
        }

        @JvmStatic
        fun valueOf(v: Number): JSONVar? {
            try {
                // numberToString throws JSONException for NaN or infinite values, and this factory
                // then returns null.
                return JSONVar(JSONObject.numberToString(v))
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

        }

        @JvmStatic
        fun valueOf(v: Boolean): JSONVar {
            return JSONVar(if (v) "true" else "false")
        }

        @JvmStatic
        fun valueOf(jObj: JSONObject): JSONVar {
            return JSONVar(jObj)
        }

        @JvmStatic
        fun valueOf(jArr: JSONArray): JSONVar {
            return JSONVar(jArr)
        }

        // Wraps the value in an object so that bare values can be parsed as well
        @JvmStatic
        private fun convertToObject(jsonString: String?): Any? {
            try {
                // Example: 42 becomes { "k" : 42} and yields an Integer, while [1,2] yields a
                // JSONArray; text that is not valid JSON is logged and yields null.
                val js = String.format("{ \"k\" : %s}", jsonString)
                val jobj = JSONObject(js)
                return jobj.get("k")
            } catch (e: JSONException) {
                Log.e(TAG, "", e)
                return null
            }

        }
    }

}
