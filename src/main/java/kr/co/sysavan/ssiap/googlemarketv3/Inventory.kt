/*
 * Caches product details and owned purchases in two separate hash maps, both keyed by SKU.
 * Purchases enter through addPurchase, which splits one billing Purchase into one SSPurchase per
 * SKU, and the getters read entries back by SKU or by item type.
 */
package kr.co.sysavan.ssiap.googlemarketv3

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class Inventory {
    var skuMap: MutableMap<String, SkuDetails> = HashMap()
    var purchaseMap: MutableMap<String, SSPurchase> = HashMap()

    fun getSkuDetails(sku: String): SkuDetails? {
        return skuMap[sku]
    }

    fun getPurchase(sku: String): SSPurchase? {
        return purchaseMap[sku]
    }

    fun hasPurchase(sku: String): Boolean {
        return purchaseMap.containsKey(sku)
    }

    fun hasDetails(sku: String): Boolean {
        return skuMap.containsKey(sku)
    }

    fun erasePurchase(sku: String) {
        purchaseMap.remove(sku)
    }

    fun getAllOwnedSkus(): List<String> {
        // Returns a new list of the keys, so later changes to the map leave it unchanged.
        return purchaseMap.keys.toMutableList()
    }

    fun getAllOwnedSkus(itemType: String): List<String> {
        val ownedSkus = mutableListOf<String>()
        purchaseMap.values.forEach {
            if(it.itemType == itemType) {
                ownedSkus.add(it.sku)
            }
        }
        return ownedSkus
    }

    fun getAllPurchases(): List<SSPurchase> {
        return purchaseMap.values.toMutableList()
    }


    fun addSkuDetails(details: SkuDetails) {
        skuMap[details.sku] = details
    }

    fun addPurchase(itemType: String, purchase: Purchase) {
        // A purchase listing several SKUs gets one entry per SKU, all wrapping the same Purchase,
        // and any existing entry for that SKU is replaced.
        purchase.skus.forEach {
            purchaseMap[it] = SSPurchase(itemType, it, purchase)
        }
    }

}
