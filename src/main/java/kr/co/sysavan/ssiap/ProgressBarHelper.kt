/*
 * Shows one non-cancelable spinner dialog and saves its text in a Bundle, so handleOnCreate can
 * reshow it after the activity is recreated if handleOnSaveInstanceState ran first.
 */
package kr.co.sysavan.ssiap

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle

class ProgressBarHelper {
    /**
     * Non-empty only while a bar should show; handleIsShownProgressBar reads this, not pbVerify.
     */
    var pbText: String = ""
    var pbVerify: ProgressDialog? = null

    fun handleOnCreate(act: Activity, savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val pb_txt = savedInstanceState.getString("mPbText")
            if (pb_txt != null) pbText = pb_txt
            // Empty text means no bar was shown when the state was saved.
            if (pbText.isNotEmpty()) handleShowProgressBar(act, pbText)
        }
    }

    fun handleShowProgressBar(
        act: Activity,
        text: String
    ) {
        // Dismisses any earlier dialog so only one spinner stays on screen.
        pbVerify?.dismiss()
        pbVerify = null
        pbText = text

        pbVerify = ProgressDialog(act)
        pbVerify!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        pbVerify!!.setCancelable(false)
        pbVerify!!.setMessage(text)
        pbVerify!!.show()
    }

    fun handleHideProgressBar() {
        pbVerify?.dismiss()
        pbText = ""
    }

    fun handleIsShownProgressBar(): Boolean = pbText.isNotEmpty()

    fun handleOnSaveInstanceState(outState: Bundle) {
        outState.putString("mPbText", pbText)
    }
}
