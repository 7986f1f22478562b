/*
 * Declares the storage operations that the purchase code relies on, and holds a shared timestamp
 * format and a far-future date.
 */
package kr.co.sysavan.ssiap.db

import java.text.SimpleDateFormat
import java.util.Date
import kr.co.sysavan.ssiap.PurchaseManager

abstract class DBBase {
    abstract fun close()
    abstract fun getPurchasedHistoryList(): Collection<PurchaseManager.PurchasedHistoryItem>
    abstract fun getPurchasedItemList(): Collection<PurchaseManager.PurchasedStoreItem>
    abstract fun updateEtcDataInPurchasedHistoryItem(item: PurchaseManager.PurchasedHistoryItem)

    companion object {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        // DBForGoogleV3 gives this date to every purchased item, because it stores no purchase
        // date per product.
        val maxDate: Date = Date(3000, 12, 31)
    }

    /**
     * Subclasses that do not override this inherit a default that always throws.
     */
    open fun getUnconsumedPurchaseItem(): ArrayList<PurchaseManager.UnconsumedPurchasedItem> {
        throw IllegalStateException("GetUnconsumedPurchaseItem() is not support")
    }
}
