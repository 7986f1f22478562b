/*
 * Flattens a billing Purchase into mutable fields, copying its values once at construction while
 * keeping the source object and the single SKU this record stands for.
 */
package kr.co.sysavan.ssiap.googlemarketv3

import com.android.billingclient.api.Purchase

class SSPurchase(itemType: String, sku: String, purchase: Purchase) {
    var itemType: String
    var orderId: String = ""
    var packageName: String = ""
    /**
     * Taken from the constructor argument rather than the purchase, because one purchase can list
     * several SKUs.
     */
    var sku: String
    var purchaseTime: Long = 0L
    var purchaseState: Int = 0
    var developerPayload: String = ""
    var purchaseToken: String = ""
    var quantity: Int = 0
    var purchase: Purchase // 원래 구매정보 객체
    var isAcknowledged: Boolean = false
    var signature: String = ""
    var originalJson: String = ""

    init {
        this.itemType = itemType
        this.purchase = purchase
        this.sku = sku
        orderId = purchase.orderId
        packageName = purchase.packageName
        purchaseTime = purchase.purchaseTime
        purchaseState = purchase.purchaseState
        developerPayload = purchase.developerPayload
        purchaseToken = purchase.purchaseToken
        quantity = purchase.quantity
        isAcknowledged = purchase.isAcknowledged
        signature = purchase.signature
        originalJson = purchase.originalJson
    }

    override fun toString(): String {
        // Prints the wrapped Purchase, so later edits to the copied fields do not show here.
        return "PurchaseInfo(type:$itemType):$purchase"
    }
}
