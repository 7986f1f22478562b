/*
 * Wraps one private SharedPreferences file, named by DefaultPrefConf, with typed getters and
 * setters for strings, booleans, ints and floats, plus a logging dump. Every call looks up
 * SSUtils.application first, so SSUtils.setApp must run before values are stored or read. Until
 * then, getters return defVal, and setters and dump do nothing.
 */
package kr.co.sysavan.ssutils

import android.util.Log

object SSPreferrence {
    /**
     * This is the name of the preferences file that all methods share; the mode 0 passed in each
     * lookup is private mode.
     */
    private val DefaultPrefConf = "SSPreferrence"

    @JvmStatic
    fun getPrefString(key: String, defVal: String): String {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            // A missing key yields defVal, but a null coming back from the store becomes an empty
            // string rather than defVal.
            return pref.getString(key, defVal) ?: ""
        }

        // This line is reached only when no application is registered.
        return defVal
    }

    @JvmStatic
    fun setPrefString(key: String, value: String?) {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            try {
                val editor = pref.edit()
                editor.putString(key, value)
                // apply() updates the in-memory values at once and writes to disk in the
                // background. Putting a null string removes the key, and any exception drops the
                // write without notice.
                editor.apply()
            } catch (e: Exception) {}
        }
    }

    @JvmStatic
    fun getPrefBoolean(key: String, defVal: Boolean): Boolean {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            return pref.getBoolean(key, defVal)
        }

        return defVal
    }

    @JvmStatic
    fun setPrefBoolean(key: String, value: Boolean) {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            try {
                val editor = pref.edit()
                editor.putBoolean(key, value)
                editor.apply()
            } catch (e: Exception) {}
        }
    }

    @JvmStatic
    fun getPrefInt(key: String, defVal: Int): Int {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            return pref.getInt(key, defVal)
        }

        return defVal
    }

    @JvmStatic
    fun setPrefInt(key: String, value: Int) {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            try {
                val editor = pref.edit()
                editor.putInt(key, value)
                editor.apply()
            } catch (e: Exception) {}
        }
    }

    @JvmStatic
    fun getPrefFloat(key: String, defVal: Float): Float {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            return pref.getFloat(key, defVal)
        }

        return defVal
    }

    @JvmStatic
    fun setPrefFloat(key: String, value: Float) {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            try {
                val editor = pref.edit()
                editor.putFloat(key, value)
                editor.apply()
            } catch (e: Exception) {}
        }
    }

    @JvmStatic
    fun dump() {
        SSUtils.application?.let { app ->
            val pref = app.getSharedPreferences(DefaultPrefConf, 0)
            try {
                val sb = StringBuilder()
                sb.append("Dumping shared preferences...\n")
                // Entries come back in no guaranteed order; for example, a stored int 7 under the
                // key count logs as (count)=(7)(Integer).
                for (entry in pref.all.entries) {
                    val (key, value) = entry
                    if (value == null) {
                        sb.append(String.format("(%s)=(null)%n", key))
                    } else {
                        sb.append(String.format("(%s)=(%s)(%s)%n", key, value.toString(), value.javaClass.simpleName))
                    }
                }
                sb.append("Dump complete\n")
                // The whole dump goes out as one debug log entry under the tag SSPreference.
                Log.d("SSPreference", sb.toString())
            } catch (e: Exception) {}
        }
    }
}
