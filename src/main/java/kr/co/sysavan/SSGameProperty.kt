/*
 * Stores game settings through SSPreferrence, either as plain typed values or, in encrypt mode, as
 * strings whose keys and values pass through SSCrypto with the seed. In encrypt mode each typed
 * setter turns its value into text for setString, and each typed getter reads through getString
 * and parses the result, falling back to the default on failure. Mode and seed are shared state
 * read on every call, so set them before storing or reading, since changing them later changes the
 * key form and encoding used.
 */
package kr.co.sysavan

import android.app.Application
import kr.co.sysavan.sspatcher.SSCrypto
import kr.co.sysavan.ssutils.SSPreferrence
import kr.co.sysavan.ssutils.SSUtils

object SSGameProperty {
    private var encryptMode = false //암호화 사용할지
    private var defaultSeed = "PLACEHOLDER_SEED" //16자리 맞추기
    private val crypto = SSCrypto()

    @JvmStatic
    fun setEncryptMode(m: Boolean) {
        encryptMode = m
    }

    @JvmStatic
    fun setEncryptSeed(s: String) {
        defaultSeed = s
        // Longer seeds are cut to their first 16 characters, so an 18-character seed keeps only
        // the first 16; shorter seeds stay unchanged.
        if (defaultSeed.length > 16) {
            defaultSeed = defaultSeed.substring(0, 16)
        }
    }

    @JvmStatic
    fun setApplication(app: Application) {
        SSUtils.setApp(app)
    }

    @JvmStatic
    fun setString(key: String, value: String) {
        if (encryptMode) {
            try {
                // Line breaks and spaces are stripped from the derived key, and getString derives
                // it the same way so reads find what this wrote.
                val prefKey = SSCrypto.LegacySimpleCrypto.encrypt(defaultSeed, key)
                        .replace("\n", "").replace("\r", "").replace(" ", "")
                SSPreferrence.setPrefString(prefKey, crypto.encryptText(defaultSeed, value))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            SSPreferrence.setPrefString(key, value)
        }
    }

    @JvmStatic
    fun setBool(key: String, value: Boolean) {
        if (encryptMode) {
            setString(key, value.toString())
        } else {
            SSPreferrence.setPrefBoolean(key, value)
        }
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        if (encryptMode) {
            setString(key, Integer.toString(value))
        } else {
            SSPreferrence.setPrefInt(key, value)
        }
    }

    @JvmStatic
    fun setDouble(key: String, value: Double) {
        if (encryptMode) {
            setString(key, java.lang.Double.toString(value))
        } else {
            // Plain mode stores a Float, so the value is narrowed to float precision, while
            // encrypt mode keeps the full double text.
            SSPreferrence.setPrefFloat(key, value.toFloat())
        }
    }

    @JvmStatic
    fun getString(key: String, defVal: String): String {
        var ret = defVal
        if (encryptMode) {
            try {
                val prefKey = SSCrypto.LegacySimpleCrypto.encrypt(defaultSeed, key)
                        .replace("\n", "").replace("\r", "").replace(" ", "")
                val encStr = SSPreferrence.getPrefString(
                        prefKey, crypto.encryptText(defaultSeed, defVal))
                ret = crypto.decryptText(defaultSeed, encStr)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            ret = SSPreferrence.getPrefString(key, defVal)
        }
        return ret
    }

    @JvmStatic
    fun getBool(key: String, defVal: Boolean): Boolean {
        var ret = defVal
        if (encryptMode) {
            try {
                ret = java.lang.Boolean.parseBoolean(
                        getString(key, java.lang.Boolean.toString(defVal)))
            } catch (e: Exception) {
            }

        } else {
            ret = SSPreferrence.getPrefBoolean(key, defVal)
        }
        return ret
    }

    @JvmStatic
    fun getInt(key: String, defVal: Int): Int {
        var ret = defVal
        if (encryptMode) {
            try {
                // A stored string that is not a number, such as "abc", makes parseInt throw and
                // defVal is returned.
                ret = Integer.parseInt(getString(key, Integer.toString(defVal)))
            } catch (e: Exception) {
            }

        } else {
            ret = SSPreferrence.getPrefInt(key, defVal)
        }
        return ret
    }

    @JvmStatic
    fun getDouble(key: String, defVal: Double): Double {
        var ret = defVal
        if (encryptMode) {
            try {
                ret = java.lang.Double.parseDouble(
                        getString(key, java.lang.Double.toString(defVal)))
            } catch (e: Exception) {
            }

        } else {
            ret = SSPreferrence.getPrefFloat(key, defVal.toFloat()).toDouble()
        }
        return ret
    }

    @JvmStatic
    fun dump() {
        SSPreferrence.dump()
    }
}
