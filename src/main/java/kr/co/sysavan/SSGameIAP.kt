/*
 * Connects native game code to the in-app purchase layer in PurchaseManager and reports every
 * outcome back through the external SSGameIAP_ functions. The host calls setApplication,
 * setActivity and setQueueMessage first, then initializeSSGameIAP or initIAP, which records
 * publishingStore and initializes PurchaseManager. After that, requestProducts, purchaseItem and
 * restoreNonConsumableItems forward requests to PurchaseManager. Their callbacks wrap the native
 * calls in Runnables and hand them to commonQueueMessage. A null publishingStore means the module
 * is not initialized: purchase and restore then report failure at once, and product queries do
 * nothing.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import java.util.Hashtable
import java.util.Locale

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssiap.PurchaseManager
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteStoreProcessListener
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfoFromStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single shared object, so all of these fields act as global state for every caller.
 */
object SSGameIAP {
    /**
     * This must be set before initIAP, because PurchaseManager.initialize only runs when app is
     * non-null.
     */
    var app: Application? = null
    var act: Activity? = null
    /**
     * Every result Runnable goes through this queue, and each call uses a safe call. While it is
     * null, results are silently dropped.
     */
    var commonQueueMessage: CommonGLQueueMessage? = null
    var publishingStore: PurchaseManager.PublishingStore? = null

    /**
     * Only the ordinal crosses to native code: None=0, Purchased=1, Restored=2, Failed=3.
     * Reordering the constants changes the values native code receives.
     */
    enum class SSGameIAPPurchaseType {
        PurchaseTypeNone,
        PurchaseTypePurchased,
        PurchaseTypeRestored,
        PurchaseTypeFailed,
        PurchaseTypeFailedByHack  // not used
    }

    /**
     * Native code passes these ordinals as itemType: Consumable=1, NonConsumable=2. Any other
     * value, including 0, matches no entry in purchaseItemInternal's map.
     */
    enum class SSGameIAPItemType {
        SSGameIAPItemTypeNone,
        SSGameIAPItemTypeConsumable,
        SSGameIAPItemTypeNonConsumable,
    }

    /**
     * The factories write their credentials into the global PurchaseManager.StoreConfig when the
     * Config is created, not when initialization runs.
     */
    class Config private constructor(var store: PurchaseManager.PublishingStore) {
        companion object {
            @JvmStatic
            fun createForGoogle(googlePublicKey: String): Config {
                // The key is stored here, and initializeSSGameIAP later passes an empty key.
                // Because of that, initIAP's isEmpty check leaves this value in place.
                return Config(PurchaseManager.PublishingStore.GoogleStoreV3).also {
                    PurchaseManager.StoreConfig.GoogleVendorPublicKey = googlePublicKey
                }
            }
            @JvmStatic
            fun createForAmazon(): Config {
                return Config(PurchaseManager.PublishingStore.AmazonStore)
            }
            @JvmStatic
            fun createForXiaomi(appid : String, appkey : String): Config {
                return Config(PurchaseManager.PublishingStore.Xiaomi).also {
                    PurchaseManager.StoreConfig.Xiaomi_AppId = appid
                    PurchaseManager.StoreConfig.Xiaomi_AppKey = appkey
                }
            }
            @JvmStatic
            fun createForAlipay(): Config {
                return Config(PurchaseManager.PublishingStore.Alipay)
            }
        }
    }
    /**
     * These are implemented in native code. This class calls them only from Runnables run through
     * commonQueueMessage or from the purchase callback's runnable.
     */
    @JvmStatic
    external fun SSGameIAP_ProductInfoResult(productId: String?, title: String?, readablePrice: String?, valuePrice: String?, currencyCode: String?, countryCode: String?)
    @JvmStatic
    external fun SSGameIAP_PurchaseProductResult(productId: String?, purchaseType: Int)
    @JvmStatic
    external fun SSGameIAP_RestoreProductResult(json: String?, restoreType: Int)

    @JvmStatic
    fun setApplication(app: Application?) {
        SSGameIAP.app = app
    }
    @JvmStatic
    fun setActivity(activity: Activity) {
        SSGameIAP.act = activity
    }
    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        commonQueueMessage = q
    }

    @JvmStatic
    fun initializeSSGameIAP(config: Config) {
        // The empty key means initIAP does not overwrite any key already set by
        // Config.createForGoogle.
        initIAP("", config.store)
    }
    @Deprecated("")
    @JvmStatic
    fun initIAP(publicKey: String) {
        initIAP(publicKey, PurchaseManager.PublishingStore.GoogleStoreV3)
    }
    @Deprecated("")
    @JvmStatic
    fun initIAP(publicKey: String, publishingStore: PurchaseManager.PublishingStore) {
        // These two store flags are reset to false on every initialization.
        PurchaseManager.StoreConfig.ConfirmBeforePurchase = false
        PurchaseManager.StoreConfig.TryRestoreWhenFirstPurchase = false
        if (!TextUtils.isEmpty(publicKey)) {
            PurchaseManager.StoreConfig.GoogleVendorPublicKey = publicKey
        }

        // publishingStore is assigned before the app check, so it is non-null even if
        // PurchaseManager.initialize is skipped.
        this.publishingStore = publishingStore

        this.app?.let {
            PurchaseManager.initialize(it, publishingStore)
            // The activity is registered only if setActivity was called before initialization.
            act?.let {
                PurchaseManager.inst().setCurrentActivity(it)
            }
            // Items registered before are cleared, so a re-initialization starts with an empty
            // item registry.
            PurchaseManager.inst().clearRegisteredStoreItems()
        }
    }
    /**
     * Expects a JSON array of product id strings, for example ["gem_100","gem_500"]. Malformed
     * JSON is caught and logged by the outer catch, and nothing is reported.
     */
    @JvmStatic
    fun requestProducts(storeItemIdsJson: String) {
        if (publishingStore == null) {
            return
        }

        try {
            val itemsJsonArray = JSONArray(storeItemIdsJson)
            val items: ArrayList<String> = ArrayList()
            val length = itemsJsonArray.length()
            for (i in 0 until length) {
                items.add(itemsJsonArray.getString(i))
            }

            PurchaseManager.inst().queryStoreItemProductInfo(items,
                    object : OnCompleteQueryStoreItemInfoListener {
                        override fun onCompleteQueryStoreItemInfo(success: Boolean, storeItemId2Info: MutableMap<String, StoreItemInfoFromStore>?) {
                            // If the query fails or the map is null, the Runnable does nothing, so
                            // native code gets no product callback at all.
                            val runnable = Runnable {
                                if (success && storeItemId2Info != null) {
                                    for (productId in storeItemId2Info.keys) {
                                        val info = storeItemId2Info[productId]
                                        info?.let {
                                            var currency = ""
                                            var price = ""
                                            if (info.itemPriceAmountMicros.isNotEmpty()) {
                                                try {
                                                    // Micros are divided by one million and formatted
                                                    // with two decimals: "1990000" becomes 1.99, then
                                                    // "1.99". If the value is not numeric, price stays
                                                    // "".
                                                    val pr: Double = info.itemPriceAmountMicros.toDouble() / 1000000.0
                                                    price = java.lang.String.format(Locale.US, "%.2f", pr)
                                                } catch (e: NumberFormatException) {
                                                    Log.e("SSGameIAP", "", e)
                                                }
                                            }
                                            if (!TextUtils.isEmpty(info.itemPriceCurrencyCode)) {
                                                currency = info.itemPriceCurrencyCode
                                            }
                                            // One native call is made per product. The country
                                            // code comes from the device's default locale, not
                                            // from the store.
                                            SSGameIAP_ProductInfoResult(productId, info.itemName, info.itemPrice, price, currency, Locale.getDefault().country)
                                        }
                                    }
                                }
                            }
                            commonQueueMessage?.run(runnable)
                        }
                    })

        } catch (e: Exception) {
            Log.e("SSGameIAP", "", e)
        }
    }
    @JvmStatic
    fun consumePrevItems(productId: String, title: String, price: String, itemType: Int) {

    }

    @JvmStatic
    fun purchaseItemInternal(productId: String, title: String, price: String, itemType: Int): Boolean {

        // Without initialization, a Failed result is queued and nothing reaches the store.
        if ( publishingStore == null) {
            val runnable = Runnable { SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal) }
            commonQueueMessage?.run(runnable)
            return false
        }

        var type : PurchaseManager.StoreItemType?
        var map = Hashtable<Int, PurchaseManager.StoreItemType>().also {
            it[SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal] = PurchaseManager.StoreItemType.COUNTABLE_ITEM
            it[SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal] = PurchaseManager.StoreItemType.SINGLE_PERMANENCY_ITEM
        }
        type = map[itemType]
        type?.let {
            // The product id is used as both identifiers of the StoreItem, and the item is
            // registered just before purchaseItem is called.
            PurchaseManager.inst().registerStoreItem(PurchaseManager.StoreItem(productId, productId, title, price, it))
            PurchaseManager.inst().purchaseItem(productId, object : OnCompleteStoreProcessListener{
                override fun onCompleteStoreProcess(result: PurchaseManager.ResultType): Boolean {

                    PurchaseManager.inst().closeStoreActivity()

                    val runnable = Runnable {

                        // Success means SUCCESS. For a non-consumable, ERROR_PURCHASED_ALREADY
                        // also counts as success, so buying it again is reported as Purchased.
                        val success = if (result == PurchaseManager.ResultType.SUCCESS) {
                            true
                        } else {
                            if (itemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal) {
                                if (result == PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY) {
                                    true
                                } else {
                                    false
                                }
                            }
                            else
                                false
                        }

                        // On success, Purchased is reported only after any pending unconsumed
                        // items are consumed. That report goes back through the queue from the
                        // main-thread handler.
                        if (success) {
                            doAfterConsumeAll(Runnable{
                                commonQueueMessage?.run(Runnable {
                                    SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal)
                                })
                            })
                        } else {
                            // A user cancel is reported as None (0). Every other failure is
                            // reported as Failed (3).
                            if (result == PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL) {
                                SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal)
                            }
                            else {
                                SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal)
                            }
                        }
                    }

                    commonQueueMessage?.run(runnable)

                    return false
                }

            }, JSONObject(), extraData)
            // true only means the purchase flow was started. The actual outcome arrives later
            // through SSGameIAP_PurchaseProductResult.
            return true
        }?:
            return false
    }

    /**
     * Passed to every purchaseItem call. getPurchaseValidationJson exposes it, returning "" while
     * it has no keys.
     */
    var extraData:JSONObject=JSONObject()
    /**
     * Bound to the main looper, so every doAfterConsumeAll body runs on the main thread.
     */
    var handler:Handler = Handler(Looper.getMainLooper())
    @JvmStatic
    fun getPurchaseValidationJson() : String {
        return if (extraData.length() == 0) "" else extraData.toString()
    }

    @JvmStatic
    fun doAfterConsumeAll(afterRun:Runnable)
    {
        handler.post(Runnable{
            // Only GoogleStoreV3 and AmazonStore have pending purchases consumed. Every other
            // store, and an uninitialized state, runs afterRun directly.
            if (publishingStore != PurchaseManager.PublishingStore.GoogleStoreV3 && publishingStore != PurchaseManager.PublishingStore.AmazonStore){
                afterRun.run()
            }
            else {
                val items = PurchaseManager.inst().unconsumedPurchaseItem
                if (items.isEmpty()) {
                    afterRun.run()
                }
                else {
                    // afterRun runs whether or not consumption succeeded, so the caller proceeds
                    // even if some items stay unconsumed.
                    PurchaseManager.inst().consumeItems(items, object : PurchaseManager.OnCompleteConsumeItemListener {
                        override fun onCompleteConsumeItem(success: Boolean, consumedItems: MutableCollection<PurchaseManager.UnconsumedPurchasedItem>, input: MutableCollection<PurchaseManager.UnconsumedPurchasedItem>): Boolean {
                            afterRun.run()
                            return true
                        }
                    })
                }
            }
        })

    }
    @JvmStatic
    fun purchaseItem(productId: String, title: String, price: String, itemType: Int): Boolean {
        // purchaseItemInternal's return value is discarded, so this always returns true. Any
        // failure reaches native code only through SSGameIAP_PurchaseProductResult.
        // A consumable is registered before the pending items are consumed, so one that an earlier
        // run left unconsumed is consumed first.
        if (publishingStore != null && itemType == SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal) {
            PurchaseManager.inst().registerStoreItem(PurchaseManager.StoreItem(productId, productId, title, price, PurchaseManager.StoreItemType.COUNTABLE_ITEM))
        }
        // purchaseItemInternal runs later on the main thread, after the consumption pass, not on
        // the calling thread.
        doAfterConsumeAll(Runnable{
            purchaseItemInternal(productId, title, price, itemType)
        })
        return true
    }
    @JvmStatic
    fun restoreNonConsumableItems() {
        // Without initialization, an empty list "[]" is reported with the Failed type.
        if (publishingStore ==null) {
            val runnable = Runnable { SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal) }
            commonQueueMessage?.run(runnable)
            return
        }

        PurchaseManager.inst().restoreAllItems(object : OnCompleteStoreProcessListener {
            override fun onCompleteStoreProcess(result: PurchaseManager.ResultType): Boolean {


                PurchaseManager.inst().closeStoreActivity()

                // The id list is built on the callback's thread before queuing. The Runnable then
                // only reads this JSON.
                val itemIdsJson = JSONArray()

                // SUCCESS_BUT_NO_PURCHASED_ITEM is treated like SUCCESS, so native code gets
                // Restored with whatever ids purchasedStoreItemIds holds, which may be "[]".
                if (result === PurchaseManager.ResultType.SUCCESS || result === PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {

                    for (productId in PurchaseManager.inst().purchasedStoreItemIds) {
                        itemIdsJson.put(productId)
                    }

                }
                val runnable = Runnable {
                    if (result === PurchaseManager.ResultType.SUCCESS || result === PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                        SSGameIAP_RestoreProductResult(itemIdsJson.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal)
                    } else {
                        // Any other result sends "[]" with Failed, even if some ids were known.
                        SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal)
                    }
                }
                commonQueueMessage?.run(runnable)

                return false
            }
        })
    }
}
