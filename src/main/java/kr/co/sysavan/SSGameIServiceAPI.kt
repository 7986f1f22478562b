/*
 * Connects native game code to the SSApi server client. Each public method starts an asynchronous
 * SSApi request, and its listener posts a Runnable to the CommonGLQueueMessage given to
 * setQueueMessage. That Runnable then calls the matching external on... function. Meta values read
 * with success are cached, encrypted with LegacySimpleCrypto, in two in-memory tables: localMeta
 * for the own player and connectIdMeta for values fetched by Facebook or Kakao id. setActivity
 * passes the application to SSApi, and setQueueMessage supplies the queue. While no queue is set,
 * results are dropped and no native callback runs.
 */
package kr.co.sysavan

import android.app.Activity
import java.util.Hashtable
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.SSApi
import kr.co.sysavan.sspatcher.SSApi.OnSSApiConnectKakaoSendPaymentListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiCounterDetailGetListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiCounterDetailSetListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventApplyListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiEventListListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerClearMetaListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerGetMetaByConnectIdListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerGetMetaListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerRegisterListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerSetMetaExtensionListener
import kr.co.sysavan.sspatcher.SSApi.OnSSApiPlayerSetMetaListener
import kr.co.sysavan.sspatcher.SSCrypto
import kr.co.sysavan.ssutils.SSUtils
import org.json.JSONObject

object SSGameIServiceAPI {
    /**
     * setEncryptVal and getDecryptVal both use this seed, so a cached value decrypts only with the
     * seed it was encrypted with.
     */
    private const val defaultSeed = "PLACEHOLDER_SEED"
    /**
     * Keys are meta keys and values are encrypted strings. Entries are added only inside queued
     * Runnables after a successful read or set-extension, are read by playerGetLocalMetaByKey and
     * are removed only by clearLocalMeta.
     */
    private val localMeta = Hashtable<String, Any>()
    /**
     * Own player's meta comes from playerGetMetaByKey and playerSetMetaExtensionByKey. Values
     * fetched by Facebook or Kakao id go to connectIdMeta, so they never overwrite the own player's
     * entries.
     */
    private val connectIdMeta = Hashtable<String, Any>()
    private var activity: Activity? = null
    /**
     * Every listener reaches native code only through this queue via a safe call. While it is
     * null, the Runnable is never built and the on... callback is skipped.
     */
    private var queueMessage: CommonGLQueueMessage? = null

    /**
     * Declares no members of its own, so any implementation is a CommonGLQueueMessage and can be
     * passed to setQueueMessage.
     */
    interface SSGameIServiceAPIQueueMessage : CommonGLQueueMessage {

    }

    @JvmStatic
    fun setActivity(act: Activity) {
        SSGameIServiceAPI.activity = act
        SSApi.inst().setApplication(act.getApplication())
    }

    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage?) {
        SSGameIServiceAPI.queueMessage = q
    }

    @JvmStatic
    fun isLoggedIn(): Boolean {
        // Being logged in means only that SSApi holds a private key that SSUtils.isEmptyString
        // does not treat as empty; the server is not contacted.
        return !SSUtils.isEmptyString(SSApi.inst().getPrivateKey())
    }


    @JvmStatic
    fun setEncryptVal(k: String, v: String, info: Hashtable<String, Any>) {
        // Starts empty, so an encryption exception is printed and the key is stored with an empty
        // string instead of being left out.
        var r: String = ""
        try {
            r = SSCrypto.LegacySimpleCrypto.encrypt(defaultSeed, v)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Hashtable rejects null keys and values; r is never null here, but a null k would throw.
        info.put(k, r)
    }

    @JvmStatic
    fun getDecryptVal(k: String, info: Hashtable<String, Any>): String {
        // A missing key yields null, which skips decryption and falls through to the empty-string
        // return.
        val obj = info.get(k)
        if (obj != null) {
            val v: String = obj.toString()
            try {
                return SSCrypto.LegacySimpleCrypto.decrypt(defaultSeed, v)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Callers get an empty string both when the key was never cached and when decryption
        // threw, so the two cases cannot be told apart.
        return ""
    }


    @JvmStatic
    fun playerLogout(){
        SSApi.inst().playerLogout()
    }

    @JvmStatic
    fun getPlayerName():String{
        return SSApi.inst().getPlayerName()
    }

    @JvmStatic
    fun playerRegisterToFacebook(realm:String, userId:String, accToken:String, clientId:String) {
        SSApi.inst().playerRegisterToFacebook(realm, userId, accToken, clientId, object : OnSSApiPlayerRegisterListener {
            override fun onSSApiPlayerRegistered(succ: Boolean, isNew: Boolean) {
                // The listener may be called on whatever thread SSApi uses; posting through the
                // queue runs the native callback on the queue's thread instead.
                queueMessage?.run(Runnable {
                    onPlayerRegisterToFacebook(succ, isNew)
                });
            }
        })
    }

    @JvmStatic
    fun playerRegisterToKakao(realm:String, userId:String, accToken:String, clientId:String, sdkVer:String) {
        SSApi.inst().playerRegisterToKakao(realm, userId, accToken, clientId, sdkVer, object : OnSSApiPlayerRegisterListener {
            override fun onSSApiPlayerRegistered(succ: Boolean, isNew: Boolean) {
                queueMessage?.run(Runnable {
                    onPlayerRegisterToKakao(succ, isNew)
                });
            }
        })
    }

    @JvmStatic
    fun playerRegisterToRealm(realm: String){
        SSApi.inst().playerRegister(realm, object : OnSSApiPlayerRegisterListener {
            override fun onSSApiPlayerRegistered(succ: Boolean, isNew: Boolean) {
                queueMessage?.run(Runnable {
                    onPlayerRegisterToRealm(succ, isNew)
                });
            }
        })
    }

    // Reads the locally cached (encrypted) meta value for the key
    @JvmStatic
    fun playerGetLocalMetaByKey(key:String):String {
        return getDecryptVal(key, localMeta)
    }

    fun clearLocalMeta() {
        localMeta.clear()
    }

    @JvmStatic
    fun playerGetMetaByKey(key: String){
        SSApi.inst().playerGetMeta(key, object : OnSSApiPlayerGetMetaListener {
            override fun onSSApiPlayerGetMeta(succ: Boolean, obj: Any?) {
                // A null result becomes the text {} so native code always receives a string; when
                // succ is true this {} is also what gets cached.
                var objRet: String = obj?.toString() ?: "{}"
                queueMessage?.run(Runnable {
                    if (succ) {
                        // The cache is written before the native callback runs, so code in
                        // onPlayerGetMetaByKey can already read the new value with
                        // playerGetLocalMetaByKey.
                        SSGameIServiceAPI.setEncryptVal(key, objRet, localMeta)
                    }
                    onPlayerGetMetaByKey(succ, objRet)
                });

            }
        })
    }

    @JvmStatic
    fun playerSetMetaByKey(key: String, value:String){
        SSApi.inst().playerSetMeta(key, value, object : OnSSApiPlayerSetMetaListener {
            override fun onSSApiPlayerSetMeta(succ: Boolean) {
                queueMessage?.run(Runnable {
                    onPlayerSetMetaByKey(succ)
                });
            }
        })
    }

    @JvmStatic
    fun playerSetMetaExtensionByKey(key:String, value:String, tag:String, getKey:String, oper:String){
        SSApi.inst().playerSetMetaExtension(key, value, tag, getKey, oper, object: OnSSApiPlayerSetMetaExtensionListener {
            override fun onSSApiPlayerSetMetaExtension(succ: Boolean, obj: Any?, token: String) {
                // Same null-to-{} rule as playerGetMetaByKey; the token from the listener is
                // forwarded unchanged to native code.
                var objRet: String = obj?.toString() ?: "{}"
                queueMessage?.run(Runnable {
                    if (succ) {
                        // The value is cached under the getkey that was sent (getKey, or key when
                        // getKey is blank), so it is later read back with playerGetLocalMetaByKey.
                        SSGameIServiceAPI.setEncryptVal(if (getKey.trim { it <= ' ' }.isEmpty()) key else getKey, objRet, localMeta)
                    }
                    // The native side receives the token as its tag argument.
                    onPlayerSetMetaExtensionByKey(succ, objRet, token)
                })
            }
        })
    }

    @JvmStatic
    fun playerClearMetaByKey(key:String, tag:String){
        SSApi.inst().playerClearMeta(key, tag, object : OnSSApiPlayerClearMetaListener {
            override fun onSSApiPlayerClearMeta(succ: Boolean, tag: String) {
                queueMessage?.run(Runnable {
                    onPlayerClearMetaByKey(succ, tag)
                });
            }
        })
    }

    @JvmStatic
    fun sendPaymentToKakao(userId: String, clientId: String, platform: String, os: String, price: String, currency: String, countryIso: String){
        SSApi.inst().connectKakaoSendPayment(userId, clientId, platform, os, price, currency, countryIso, object : OnSSApiConnectKakaoSendPaymentListener {
            override fun onSSApiConnectkakaoSendPayment(succ: Boolean) {
                queueMessage?.run(Runnable {
                    onSendPaymentToKakao(succ)
                });
            }
        })
    }

    // Reports success only if the server call succeeded and the result parses as JSON; the count
    // is its "value" field
    @JvmStatic
    private fun processCounter(succ:Boolean, key:String, obj:Any?) {
        // obj is converted before the null check the other methods use; a null obj becomes the
        // text null, which JSONObject cannot parse, so onCounter gets false and 0.
        var objTmp: String = obj.toString();
        queueMessage?.run(Runnable {
            var retSucc: Boolean = false;
            var count: Int = 0;
            try {
                // Example: the text {"value":5} gives count 5 and keeps succ. The text {} parses,
                // so count falls back to 0 while succ is still reported as true.
                var json  = JSONObject(objTmp)
                count = json.optInt("value", 0)
                retSucc = succ
            } catch (e: Exception) {

            }

            // The key passed on is the tag from the SSApi listener, not the key originally given
            // to counter.
            onCounter(retSucc, key, count)
        });
    }


    @JvmStatic
    fun counter(key: String, update: Boolean) {
        if(update) {
            // update true sends a set request with 1 and two empty strings; update false only
            // reads the counter. Both paths end in processCounter.
            SSApi.inst().counterDetailSet(key, 1, "", "", object :OnSSApiCounterDetailSetListener {
                override fun onSSApiCounterDetailSet(succ:Boolean, tag:String, obj:Any?) {
                    processCounter(succ, tag, obj)
                }
             })
        } else {
            SSApi.inst().counterDetailGet(key, object:OnSSApiCounterDetailGetListener{
                override fun onSSApiCounterDetailGet(succ:Boolean, tag:String, obj:Any?) {
                    processCounter(succ, tag, obj);
                }
            })

        }


    }


    @JvmStatic
    fun playerGetMetaByFacebookId(userId: String, clientId: String, key:String, tag:String){
        SSApi.inst().playerGetMetaByFacebookId(userId, clientId, key, tag, object : OnSSApiPlayerGetMetaByConnectIdListener {
            override fun onSSApiPlayerGetMetaByConnectId(succ: Boolean, obj: Any?, tag: String) {
                // Handles null the same way playerGetMetaByKey does; the tag sent with the request
                // comes back through the listener and is passed on.
                var objRet: String = obj?.toString() ?: "{}"
                queueMessage?.run(Runnable {
                    if (succ) {
                        // Stored in connectIdMeta, so another player's meta never shadows the own
                        // player's value in localMeta.
                        SSGameIServiceAPI.setEncryptVal(key, objRet, connectIdMeta)
                    }
                    onPlayerGetMetaByFacebookId(succ, objRet, tag)
                });
            }
        })
    }

    @JvmStatic
    fun playerGetMetaByKakaoId(userId: String, clientId: String, key: String, tag: String){
        SSApi.inst().playerGetMetaByKakaoId(userId, clientId, key, tag, object: OnSSApiPlayerGetMetaByConnectIdListener {
            override fun onSSApiPlayerGetMetaByConnectId(succ: Boolean, obj: Any?, tag: String) {
                var objRet: String = obj?.toString() ?: "{}"
                queueMessage?.run(Runnable {
                    if (succ) {
                        // Cached under the requested key with no user id in it, so a later fetch
                        // of the same key for another Kakao or Facebook user overwrites this
                        // entry.
                        SSGameIServiceAPI.setEncryptVal(key, objRet, connectIdMeta)
                    }
                    onPlayerGetMetaByKakaoId(succ, objRet, tag)
                });
            }
        })
    }

    @JvmStatic
    fun eventList(showAll: Boolean){
        SSApi.inst().eventList(showAll, object : OnSSApiEventListListener {
            override fun onSSApiEventList(succ: Boolean, obj: Any?) {
                // The event list is passed through as text and is not cached.
                var objRet: String = obj?.toString() ?: "{}"
                queueMessage?.run(Runnable {
                    onEventList(succ, objRet)
                });
            }
        })
    }

    @JvmStatic
    fun eventApply(eventId: Int){
        SSApi.inst().eventApplyByEventId(eventId, object : OnSSApiEventApplyListener {
            override fun onSSApiEventApplied(succ: Boolean, tag: Int) {
                queueMessage?.run(Runnable {
                    // eventId is captured from the call, so native code learns which event the
                    // result is for; the listener's tag goes to the parameter named count.
                    onEventApply(succ, eventId, tag)
                });
            }
        })
    }






    /**
     * Native functions resolved through JNI. Each is called only from a Runnable run by the queue,
     * with the success flag first.
     */
    @JvmStatic
    external fun onPlayerRegisterToFacebook(isSucc:Boolean, isNew:Boolean);
    @JvmStatic
    external fun onPlayerRegisterToKakao(isSucc:Boolean, isNew:Boolean);
    @JvmStatic
    external fun onPlayerRegisterToRealm(isSucc:Boolean, isNew:Boolean);
    @JvmStatic
    external fun onPlayerGetMetaByKey(isSucc:Boolean, res:String);
    @JvmStatic
    external fun onPlayerSetMetaByKey(isSucc:Boolean);
    @JvmStatic
    external fun onPlayerSetMetaExtensionByKey(isSucc:Boolean, res:String, tag:String);
    @JvmStatic
    external fun onPlayerClearMetaByKey(isSucc:Boolean, tag:String?);
    @JvmStatic
    external fun onPlayerGetMetaByFacebookId(isSucc:Boolean, res:String, tag:String?);
    @JvmStatic
    external fun onPlayerGetMetaByKakaoId(isSucc:Boolean, res:String, tag:String?);
    @JvmStatic
    external fun onCounter(isSucc:Boolean, key:String, count:Int)
    @JvmStatic
    external fun onSendPaymentToKakao(isSucc:Boolean);
    @JvmStatic
    external fun onEventList(isSucc:Boolean, res:String);
    @JvmStatic
    external fun onEventApply(isSucc:Boolean, eventId:Int, count:Int);
}
