/*
 * Wraps android.util.Log so that every call is dropped unless the shared DEBUG flag is true. Each
 * method forwards its tag, message and optional throwable to the Log method of the same letter.
 */
package kr.co.sysavan.sspatcher

import android.util.Log

object SSLog {
    @JvmField
    public var DEBUG = false;  //logs are written only when true

    @JvmStatic
    public fun e(TAG:String, msg:String) {
        if(DEBUG) Log.e(TAG, msg);
    }
    @JvmStatic
    public fun e(TAG:String, msg:String, e:Throwable) {
        if(DEBUG) Log.e(TAG, msg, e);
    }
    @JvmStatic
    public fun d(TAG:String, msg:String) {
        if(DEBUG) Log.d(TAG, msg);
    }
    @JvmStatic
    public fun d(TAG:String, msg:String, e:Throwable) {
        if(DEBUG) Log.d(TAG, msg, e);
    }
    @JvmStatic
    public fun i(TAG:String, msg:String) {
        if(DEBUG) Log.i(TAG, msg);
    }
    @JvmStatic
    public fun i(TAG:String, msg:String, e:Throwable) {
        if(DEBUG) Log.i(TAG, msg, e);
    }
    @JvmStatic
    public fun w(TAG:String, msg:String) {
        if(DEBUG) Log.w(TAG, msg);
    }
    @JvmStatic
    public fun v(TAG:String, msg:String) {
        if(DEBUG) Log.v(TAG, msg);
    }
}
