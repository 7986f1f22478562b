/*
 * Does nothing on click; one shared instance serves wherever a listener is required.
 */
package kr.co.sysavan.sspatcher

import android.view.View

internal object EmptyClickListener: View.OnClickListener {
    override fun onClick(v: View?) {}
}
