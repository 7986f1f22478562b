/*
 * Gives PurchaseManager the Google store's parts: a DBForGoogleV3 on the application context
 * (createDB needs a non-null context), the GoogleStoreV3 activity class, and no start-up work.
 */
package kr.co.sysavan.ssiap

import android.content.Context
import kr.co.sysavan.ssiap.db.DBBase
import kr.co.sysavan.ssiap.db.DBForGoogleV3

class GoogleStoreV3Impl : IStoreImpl {
    override fun createDB(context: Context?): DBBase? = DBForGoogleV3(context!!.applicationContext)
    override val publishingStore = PurchaseManager.PublishingStore.GoogleStoreV3
    override fun onInitializeFromApplicationStart(context: Context?) {}
    override fun getStoreActivityClass(context: Context?): Class<*>? = GoogleStoreV3::class.java
}
