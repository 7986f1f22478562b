package kr.co.sysavan.ssiap

import android.content.Context
import kr.co.sysavan.sspatcher.SSLog

/**
 * Picks the store implementation; the Google store is the only one in this tree.
 */
object StoreImplMain {
    @JvmStatic
    fun getStoreImpl(store: PurchaseManager.PublishingStore): IStoreImpl? =
        if (store == PurchaseManager.PublishingStore.GoogleStoreV3) GoogleStoreV3Impl() else null

    /**
     * Called after each purchase and restore. No receipt service is set up in this tree, so there is
     * nothing to send: the purchased list is already reloaded from the store's DB.
     */
    @JvmStatic
    fun refreshReceiptForPinkfongID(context: Context) {
        SSLog.d("StoreImplMain", "refreshReceipt: no receipt service")
    }
}
