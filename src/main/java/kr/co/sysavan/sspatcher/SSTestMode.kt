/*
 * Test mode is read through SSInterProcessDataProvider.queryTestMode for the given context, not
 * stored in this object.
 */
package kr.co.sysavan.sspatcher

import android.content.Context

object SSTestMode {

    const val SHAREDDATA_KEY_TEST_MODE:    String =    "TESTMODE.testmode"

    @JvmStatic
    fun isActivated(c: Context): Boolean{
        return SSInterProcessDataProvider.queryTestMode( c )
    }
}
