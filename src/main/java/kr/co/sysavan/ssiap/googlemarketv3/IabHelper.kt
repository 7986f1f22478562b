/*
 * Wraps the Play Billing Library's BillingClient behind a callback API for connecting, buying,
 * listing owned items with product details, and consuming in-app items. Two flags shared by every
 * method drive it: setupDone, which is set once the connection succeeds and is checked by
 * checkSetupDone, and the single-slot async lock (asyncInProgress and asyncOperation), which
 * flagStartAsync takes and flagEndAsync releases. A purchase travels from launchPurchaseFlow
 * through a product-details lookup into the store UI, and its result comes back through
 * onPurchasesUpdated, which checks signatures, acknowledges or consumes, and reports to
 * purchaseListener. Inventory queries chain purchases, then product details, then optionally the
 * same for subscriptions, and deliver to the listener on the main thread. Callers must construct
 * the helper, call startSetup and wait for its callback before anything else.
 */
package kr.co.sysavan.ssiap.googlemarketv3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kr.co.sysavan.sspatcher.SSLog

import org.json.JSONException

/**
 * The constructor keeps only the application context and the public key, and restores saved fields
 * in init. Implementing PurchasesUpdatedListener lets startSetup register this object with the
 * BillingClient, so every finished purchase flow ends in onPurchasesUpdated.
 */
class IabHelper(ctx: Context, base64PublicKey: String, savedInstanceState: Bundle?) :
    PurchasesUpdatedListener {

    // Is setup done?
    var setupDone = false

    // Has this object been disposed of?
    var disposed = false

    // Are subscriptions supported?
    var subscriptionsSupported = false

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    var asyncInProgress = false

    // (for logging/debugging)
    // if asyncInProgress == true, what asynchronous operation is in progress?
    var asyncOperation = ""

    // Application context of the one we were passed during initialization
    var context: Context

    /**
     * logDebug writes when this flag or SSLog.DEBUG is true; logError and logWarn write
     * regardless.
     */
    var debugLog = false
    /**
     * Logcat tag shared by logDebug, logError and logWarn.
     */
    var debugTag = "IabHelper"

    /**
     * Passed as the first argument to Security.verifyPurchase together with each purchase's
     * originalJson and signature; a false result drops the purchase from inventory or ends the
     * purchase report with IABHELPER_VERIFICATION_FAILED.
     */
    var signatureBase64: String // Your app's public key encoded in base64
    /**
     * Receives every outcome handled in onPurchasesUpdated. The listener passed to
     * launchPurchaseFlow only hears failures that happen before the store UI opens, so this one
     * must be set to learn whether a purchase completed.
     */
    var purchaseListener: OnIabPurchaseFinishedListener? = null
    /**
     * Round-trips through saveState and loadState under the key mRequestCode.
     */
    var purchaseRequestCode = 0
    /**
     * Round-trips through saveState and loadState under the key mPurchasingItemType; null is
     * written as null and not restored.
     */
    var purchasingItemType: String? = null

    /**
     * Built in startSetup and set to null when the service disconnects; after that every
     * billingClient?. call in this class is skipped and no callback comes from it.
     */
    var billingClient: BillingClient? = null

    private fun checkNotDisposed() {}

    // Enables or disables debug logging through the Logcat mechanism.
    fun enableDebugLogging(enable: Boolean) {
        checkNotDisposed()
        debugLog = enable
    }

    /**
     * Same as the one-argument form, but also replaces the tag used by all three log helpers.
     */
    fun enableDebugLogging(enable: Boolean, tag: String) {
        checkNotDisposed()
        debugLog = enable
        debugTag = tag
    }

    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    /**
     * Callback for when a purchase is finished.
     */
    fun interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult, purchases: List<Purchase>?)
    }

    /**
     * Performs the initial setup. Must be called before the other methods. After the
     * setup procedure is done, listener.onIabSetupFinished(...) is invoked. The
     * listener can be null.
     */
    fun startSetup(listener: OnIabSetupFinishedListener?) {
        checkNotDisposed()
        // setupDone only becomes true on a successful connection, so after a failed setup this
        // check passes and startSetup can be called again, building a new client.
        if (setupDone) throw IllegalStateException("IAB helper is already set up.")
        logDebug("Starting in-app billing setup.")
        // setListener(this) routes purchase results to onPurchasesUpdated; the library refuses to
        // build a client without enablePendingPurchases.
        billingClient = BillingClient.newBuilder(context)
            .setListener(this).enablePendingPurchases().build()

        // startConnection returns at once and the callback arrives later, so startSetup returns
        // before setupDone is set; operations started before the listener fires fail in
        // checkSetupDone with IllegalStateException.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logDebug("Billing service connected.")
                try {
                    val packageName = context.packageName
                    logDebug("Checking for in-app billing 3 support.")
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            logDebug("In-app billing version 3 supported for $packageName")
                            // Subscription support is recorded only when the feature check answers
                            // OK; it gates launchSubscriptionPurchaseFlow and the subscription
                            // pass of the inventory query.
                            if (billingClient?.isFeatureSupported(
                                    BillingClient.FeatureType.SUBSCRIPTIONS
                                )
                                    ?.responseCode == BillingClient.BillingResponseCode.OK
                            ) subscriptionsSupported = true

                            // The flag is set before the listener runs so the listener can start
                            // other operations right away.
                            setupDone = true
                            listener?.onIabSetupFinished(IabResult(OK, "Setup successful."))
                        }
                        else -> {
                            // The library's response code is passed through unchanged as the
                            // IabResult code, and setupDone stays false.
                            listener?.onIabSetupFinished(
                                IabResult(
                                    billingResult.responseCode,
                                    "Error checking for billing v4 support."
                                )
                            )
                        }
                    }
                } catch (e: RemoteException) {
                    listener?.onIabSetupFinished(
                        IabResult(
                            IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."
                        )
                    )
                    e.printStackTrace()
                }
            }

            override fun onBillingServiceDisconnected() {
                logDebug("Billing client disconnected.")
                // Only the client reference is dropped; setupDone is not cleared here.
                billingClient = null
            }
        })
    }

    /**
     * Disposes of this object: marks it as disposed, clears the setup flag and
     * drops the purchase listener.
     */
    fun dispose() {
        // Only the helper's own flags and the listener change; billingClient keeps whatever value
        // it had.
        logDebug("Disposing.")
        setupDone = false
        disposed = true
        purchaseListener = null
    }

    /**
     * Reflects the feature check made in startSetup; false before setup completes.
     */
    fun subscriptionsSupported(): Boolean {
        checkNotDisposed()
        return subscriptionsSupported
    }

    @JvmOverloads
    fun launchPurchaseFlow(
        act: Activity,
        sku: String,
        requestCode: Int,
        listener: OnIabPurchaseFinishedListener,
        extraData: String = ""
    ) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData)
    }

    /**
     * Fixes the item type to ITEM_TYPE_SUBS; when setup found no subscription support the listener
     * gets IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE without contacting the store.
     */
    @JvmOverloads
    fun launchSubscriptionPurchaseFlow(
        act: Activity,
        sku: String,
        requestCode: Int,
        listener: OnIabPurchaseFinishedListener?,
        extraData: String? = ""
    ) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData)
    }

    /**
     * Must be set before the store UI returns, since onPurchasesUpdated reports only to this
     * field.
     */
    fun setOnIabPurchaseFinishedListener(purchaseListener: OnIabPurchaseFinishedListener) {
        this.purchaseListener = purchaseListener
    }

    /**
     * checkSetupDone runs before flagStartAsync, so a helper that is not set up throws without
     * taking the lock, while a second purchase during a running operation throws from
     * flagStartAsync. On success the lock stays held while the store UI is open and is released by
     * onPurchasesUpdated.
     */
    private fun launchPurchaseFlow(
        act: Activity,
        sku: String,
        itemType: String,
        requestCode: Int,
        listener: OnIabPurchaseFinishedListener?,
        extraData: String?
    ) {
        checkNotDisposed()
        checkSetupDone("launchPurchaseFlow")
        flagStartAsync("launchPurchaseFlow")
        // The lock is already taken at this point, so this early exit releases it before calling
        // the listener.
        if (itemType == ITEM_TYPE_SUBS && !subscriptionsSupported) {
            val r = IabResult(
                IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                "Subscriptions are not available."
            )
            flagEndAsync()
            listener?.onIabPurchaseFinished(r, null)
            return
        }
        try {
            logDebug("Constructing buy for $sku, item type: $itemType")
            // The details query asks for exactly one product, the requested sku.
            var skuList = ArrayList<String>()
            skuList.add(sku)
            var params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)

            billingClient?.querySkuDetailsAsync(
                params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                        billingResult: BillingResult,
                        skuDetails: MutableList<SkuDetails>?
                    ) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // With one sku requested, an empty or null list means the store does
                            // not know that product.
                            val details = skuDetails?.firstOrNull()
                            if (details != null) {
                                val flowParams =
                                    BillingFlowParams.newBuilder().setSkuDetails(details)
                                        .build()

                                // The result of this call is not inspected here; the purchase
                                // outcome arrives later through onPurchasesUpdated.
                                billingClient?.launchBillingFlow(act, flowParams)
                            } else {
                                // The store does not know the product.
                                flagEndAsync()
                                listener?.onIabPurchaseFinished(IabResult(ITEM_UNAVAILABLE, "Unable to buy item"), null)
                            }
                        } else {
                            // A failed details query passes the library's response code through to
                            // the listener.
                            val r =
                                IabResult(billingResult.responseCode, "Unable to buy item")
                            listener?.onIabPurchaseFinished(r, null)
                        }
                    }

                })
        } catch (e: RemoteException) {
            // Catches RemoteException and reports IABHELPER_REMOTE_EXCEPTION; the lock is released
            // before the listener runs so it can start a new operation.
            logError("RemoteException while launching purchase flow for sku $sku")
            e.printStackTrace()
            flagEndAsync()
            val r = IabResult(
                IABHELPER_REMOTE_EXCEPTION,
                "Remote exception while starting purchase flow"
            )
            listener?.onIabPurchaseFinished(r, null)
        } catch (e2: Exception) {
            // Any other exception from building the query maps to IABHELPER_UNKNOWN_ERROR, again
            // releasing the lock first.
            logError("RemoteException while launching purchase flow for sku $sku")
            e2.printStackTrace()
            flagEndAsync()
            val r = IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown exception while starting purchase flow")
            listener?.onIabPurchaseFinished(r, null)
        }
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     */
    fun interface QueryInventoryFinishedListener {
        /**
         * inv holds whatever purchases and product details were gathered before the chain ended,
         * even on failure.
         */
        fun onQueryInventoryFinished(result: IabResult, inv: Inventory)
    }

    /**
     * Takes the async lock for the whole chain: in-app purchases, then details for moreSkus, then
     * the same two steps for subscriptions when supported. The lock is released just before the
     * listener is posted to the main thread.
     */
    fun queryInventoryAsync(
        querySkuDetails: Boolean,
        moreSkus: List<String>,
        listener: QueryInventoryFinishedListener
    ) {
        checkNotDisposed()
        checkSetupDone("queryInventory")
        flagStartAsync("refresh inventory")
        queryInventoryPurchase(
            ITEM_TYPE_INAPP,
            moreSkus,
            listener = listener
        )
    }

    /**
     * Runs in a new IO coroutine and asks the client for owned purchases of itemType. The first
     * pass gets a fresh Inventory from the default argument; the subscription pass is handed the
     * same object, so both passes fill one inventory.
     */
    internal fun queryInventoryPurchase(
        itemType: String,
        moreSkus: List<String>,
        inv: Inventory = Inventory(),
        listener: QueryInventoryFinishedListener
    ) {
        // Handler on the main looper so the listener is called on the UI thread.
        var handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.IO).launch {
            // Stays the success result unless an IabException supplies another one.
            var result = IabResult(OK, "Inventory refresh successful.")

            try {
                billingClient?.queryPurchasesAsync(
                    itemType,
                    object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(
                            billingResult: BillingResult,
                            purchases: MutableList<Purchase>
                        ) {
                            // A non-OK response skips the loop but the chain still continues into
                            // the details query below.
                            if (billingResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                                for (purchase: Purchase in purchases) {
                                    // Pending or otherwise unfinished purchases are left out of
                                    // the inventory.
                                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                                        logDebug("Skipping purchase in state ${purchase.purchaseState}: ${purchase.skus}")
                                        continue
                                    }
                                    if (!Security.verifyPurchase(
                                            signatureBase64,
                                            purchase.originalJson,
                                            purchase.signature
                                        )
                                    ) {
                                        logWarn("Purchase signature verification failed. Not adding item: ${purchase.skus}")
                                        continue
                                    }
                                    // Only purchases that are PURCHASED and pass signature
                                    // verification reach the inventory.
                                    inv.addPurchase(ITEM_TYPE_INAPP, purchase)
                                }
                            }

                            // Chaining here, inside the callback, keeps the steps in order:
                            // details are requested only after the purchase list is in.
                            querySkuDetailsAsync(itemType, moreSkus, inv, listener)
                        }
                    })
            } catch (e: IabException) {
                // A non-null result carried by the exception replaces the default success result,
                // and the lock is released before the listener is notified.
                if (e.result != null) result = e.result
                flagEndAsync()
                launch(Dispatchers.Main) {
                    listener.onQueryInventoryFinished(result, inv)
                }

                handler.post {
                    listener.onQueryInventoryFinished(result, inv)
                }
            }

        }

    }

    /**
     * Queries product details for moreSkus of itemType into inv, then picks the next step. With
     * subscriptionsSupported true the chain is: in-app purchases, in-app details, subscription
     * purchases, subscription details, finish; with false it ends after in-app details.
     */
    internal fun querySkuDetailsAsync(
        itemType: String,
        moreSkus: List<String>,
        inv: Inventory,
        listener: QueryInventoryFinishedListener
    ) {
        var handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.IO).launch {
            var result = IabResult(OK, "Inventory refresh successful.")
            try {
                var params = SkuDetailsParams.newBuilder()
                // From the short queryInventoryAsync overloads moreSkus is an empty list.
                params.setSkusList(moreSkus).setType(itemType)
                billingClient?.querySkuDetailsAsync(
                    params.build(),
                    object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(
                            billingResult: BillingResult,
                            skuDetailsList: MutableList<SkuDetails>?
                        ) {
                            if (billingResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                                // Details are added only on an OK response; a failed lookup still
                                // lets the chain continue with the purchases already gathered.
                                skuDetailsList?.let {
                                    for (sd: SkuDetails in it) {
                                        inv.addSkuDetails(sd)
                                    }
                                }
                            }

                            // After the subscription pass itemType is ITEM_TYPE_SUBS, so this
                            // condition ends the recursion.
                            if (itemType == ITEM_TYPE_INAPP && subscriptionsSupported) {
                                queryInventoryPurchase(
                                    ITEM_TYPE_SUBS,
                                    moreSkus,
                                    inv = inv,
                                    listener
                                )
                            } else {
                                // The lock is released before posting so the listener may start
                                // another operation from the main thread.
                                flagEndAsync()
                                handler.post {
                                    listener.onQueryInventoryFinished(result, inv)
                                }
                            }
                        }

                    }
                )

            } catch (e: IabException) {
                // Same handling as in queryInventoryPurchase: the exception's result, if any,
                // replaces success, then the lock is released and the listener posted.
                if (e.result != null) result = e.result
                flagEndAsync()
                handler.post {
                    listener.onQueryInventoryFinished(result, inv)
                }
            }
        }
    }

    /**
     * Asynchronous wrapper for inventory query. This performs the inventory
     * query asynchronously and calls back the specified listener upon completion.
     * This method is safe to call from a UI thread.
     *
     * @param listener        The listener to notify when the refresh operation completes.
     */
    fun queryInventoryAsync(
        querySkuDetails: Boolean,
        listener: QueryInventoryFinishedListener
    ) {
        // Passes an empty list of extra skus to the three-argument form.
        queryInventoryAsync(querySkuDetails, emptyList(), listener)
    }

    /**
     * Shortcut with querySkuDetails true and no extra skus.
     */
    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        queryInventoryAsync(true, emptyList(), listener)
    }

    /**
     * Consumes a given in-app product. Consuming can only be done on an item
     * that's owned, and as a result of consumption, the user will no longer own it.
     *
     * @param itemInfo The PurchaseInfo that represents the item to consume.
     * @throws IabException if there is a problem during consumption.
     */
    @Throws(IabException::class)
    fun consume(itemInfo: SSPurchase) {
        // The checks below throw synchronously; the consumption itself is handed to the client's
        // consumeAsync, so this method returns before the store answers.
        checkNotDisposed()
        checkSetupDone("consume")
        // Only in-app items can be consumed; a subscription is rejected with
        // IABHELPER_INVALID_CONSUMPTION.
        if (itemInfo.itemType != ITEM_TYPE_INAPP) {
            throw IabException(
                IABHELPER_INVALID_CONSUMPTION,
                "Items of type '" + itemInfo.itemType + "' can't be consumed."
            )
        }
        try {
            var token = itemInfo.purchaseToken
            var itemId: String = itemInfo.sku

            // An empty purchase token is rejected with IABHELPER_MISSING_TOKEN before the client
            // is contacted.
            if (token == "") {
                logError("Can't consume " + itemId + ". No token.")
                throw IabException(
                    IABHELPER_MISSING_TOKEN,
                    "PurchaseInfo is missing token for sku: "
                            + itemId + " " + itemInfo
                )
            }
            logDebug("Consuming sku: " + itemId + ", token: " + token)

            val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
            // The store's answer arrives in this callback later, on the library's callback thread.
            billingClient?.consumeAsync(params,
                object : ConsumeResponseListener {
                    override fun onConsumeResponse(consumeResult: BillingResult, purchaseToken: String) {
                        if (consumeResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                            logDebug("Successfully consumed sku: $itemId")
                        } else {
                            logDebug("Error consuming consuming sku " + itemId + ". "
                                    + getResponseDesc(consumeResult.responseCode))

                            throw IabException(consumeResult.responseCode,
                                "Error consuming sku $itemId")
                        }
                    }

                })
        } catch (e: RemoteException) {
            // The RemoteException is kept as the cause of the IabException.
            throw IabException(
                IABHELPER_REMOTE_EXCEPTION,
                "Remote exception while consuming. PurchaseInfo: $itemInfo", e
            )
        }
    }

    /**
     * Callback that notifies when a consumption operation finishes.
     */
    interface OnConsumeFinishedListener {
        /**
         * Called on the main thread by consumeAsyncInternal with the single purchase and its
         * result.
         */
        fun onConsumeFinished(purchase: SSPurchase, result: IabResult)
    }

    /**
     * Callback that notifies when a multi-item consumption operation finishes.
     */
    interface OnConsumeMultiFinishedListener {
        /**
         * results is filled in the order of purchases.
         */
        fun onConsumeMultiFinished(purchases: List<SSPurchase>, results: List<IabResult>)
    }

    /**
     * Asynchronous wrapper to item consumption. Works like [.consume], but
     * performs the consumption in the background and notifies completion through
     * the provided listener. This method is safe to call from a UI thread.
     *
     * @param purchase The purchase to be consumed.
     * @param listener The listener to notify when the consumption operation finishes.
     */
    fun consumeAsync(purchase: SSPurchase, listener: OnConsumeFinishedListener) {
        // Wraps the single purchase in a one-element list so the shared consumeAsyncInternal can
        // handle it with the single-item listener.
        checkNotDisposed()
        checkSetupDone("consume")
        val purchases: MutableList<SSPurchase> = ArrayList()
        purchases.add(purchase)
        consumeAsyncInternal(purchases, listener, null)
    }

    /**
     * Same as [.consumeAsync], but for multiple items at once.
     *
     * @param purchases The list of PurchaseInfo objects representing the purchases to consume.
     * @param listener  The listener to notify when the consumption operation finishes.
     */
    fun consumeAsync(
        purchases: List<SSPurchase>,
        listener: OnConsumeMultiFinishedListener?
    ) {
        // Passes only the multi-item listener, so consumeAsyncInternal posts just the list
        // callback.
        checkNotDisposed()
        checkSetupDone("consume")
        consumeAsyncInternal(purchases, null, listener)
    }

    /**
     * Throws IllegalStateException naming the operation when setup has not completed; every public
     * operation calls this before touching the lock.
     */
    private fun checkSetupDone(operation: String) {
        if (!setupDone) {
            logError("Illegal state for operation ($operation): IAB helper is not set up.")
            throw IllegalStateException(
                "IAB helper is not set up. Can't perform operation: $operation"
            )
        }
    }

    /**
     * Reads RESPONSE_CODE from a bundle. A missing value counts as OK (0), an Int is returned as
     * is, a Long is narrowed, and e.g. 7L becomes 7; any other type throws RuntimeException.
     */
    private fun getResponseCodeFromBundle(b: Bundle): Int {
        val o = b[RESPONSE_CODE]
        if (o == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)")
            return OK
        } else if (o is Int) {
            return o
        } else if (o is Long) {
            return o.toInt()
        } else {
            logError("Unexpected type for bundle response code.")
            logError(o.javaClass.name)
            throw RuntimeException("Unexpected type for bundle response code: " + o.javaClass.name)
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead of Int
    private fun getResponseCodeFromIntent(i: Intent): Int {
        // An intent with no extras yields BILLING_RESPONSE_RESULT_UNKNOWN (9), while extras
        // without the key yield OK; Int and Long are handled as in getResponseCodeFromBundle.
        val extras = i.extras ?: return BILLING_RESPONSE_RESULT_UNKNOWN
        val o = extras[RESPONSE_CODE]
        if (o == null) {
            logError("Intent with no response code, assuming OK (known issue)")
            return OK
        } else if (o is Int) {
            return o
        } else if (o is Long) {
            return o.toInt()
        } else {
            logError("Unexpected type for intent response code.")
            logError(o.javaClass.name)
            throw RuntimeException("Unexpected type for intent response code: " + o.javaClass.name)
        }
    }

    /**
     * Single-slot lock: a second operation throws IllegalStateException naming both operations.
     * Every path that takes the lock has to reach flagEndAsync, or all later operations fail here.
     */
    private fun flagStartAsync(operation: String) {
        if (asyncInProgress) throw IllegalStateException(
            "Can't start async operation ("
                    + operation + ") because another async operation("
                    + asyncOperation + ") is in progress."
        )
        asyncOperation = operation
        asyncInProgress = true
        logDebug("Starting async operation: $operation")
    }

    /**
     * Clears the lock unconditionally; calling it when nothing is running only resets the fields.
     */
    internal fun flagEndAsync() {
        logDebug("Ending async operation: $asyncOperation")
        asyncOperation = ""
        asyncInProgress = false
    }

    @Throws(JSONException::class, RemoteException::class)
    fun queryPurchasesAsync(inv: Inventory, itemType: String): Int {
        // Query purchases
        logDebug("Querying owned items, item type: $itemType")
        logDebug("Package name: " + context.packageName)
        billingClient?.queryPurchasesAsync(
            itemType,
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>
                ) {
                    val response = billingResult.responseCode
                    if (response != OK) {
                        logDebug("getPurchases() failed: " + getResponseDesc(response))
                    }
                }
            })

        return BILLING_RESPONSE_RESULT_OK
    }

    /**
     * Takes the lock, then on a new thread calls consume for each purchase in order and collects
     * one result per purchase that succeeds or throws with a non-null result. An OK entry means
     * consume returned without throwing, which happens once the request has been handed to the
     * billing client.
     */
    private fun consumeAsyncInternal(
        purchases: List<SSPurchase>,
        singleListener: OnConsumeFinishedListener?,
        multiListener: OnConsumeMultiFinishedListener?
    ) {
        val handler = Handler(Looper.getMainLooper())
        flagStartAsync("consume")
        Thread(Runnable {
            val results: MutableList<IabResult> = ArrayList()
            for (purchase in purchases) {
                try {
                    consume(purchase)
                    results.add(
                        IabResult(
                            OK,
                            "Successful consume of sku " + purchase.sku
                        )
                    )
                } catch (ex: IabException) {
                    if (ex.result != null) {
                        results.add(ex.result)
                    }
                }
            }
            // The lock is released on the worker thread before the listeners are posted to the
            // main thread.
            flagEndAsync()
            // The single-item listener receives the first purchase and first result; the public
            // callers pass only one of the two listeners, so only one callback runs.
            handler.post(Runnable {
                if (singleListener != null) {
                    singleListener.onConsumeFinished(purchases[0], results[0])
                }
            })
            handler.post(Runnable {
                multiListener?.onConsumeMultiFinished(purchases, results)
            })
        }).start()
    }

    /**
     * Public so the anonymous billing callbacks and other callers can share the same debug switch.
     */
    fun logDebug(msg: String) {
        if (debugLog || SSLog.DEBUG) Log.d(debugTag, msg)
    }

    private fun logError(msg: String) {
        Log.e(debugTag, "In-app billing error: $msg")
    }

    private fun logWarn(msg: String) {
        Log.w(debugTag, "In-app billing warning: $msg")
    }

    /**
     * Writes the fields that loadState reads back in the constructor; meant to be called from the
     * host's saved-state hook.
     */
    fun saveState(outState: Bundle) {
        outState.putString("mAsyncOperation", asyncOperation)
        outState.putInt("mRequestCode", purchaseRequestCode)
        outState.putString("mPurchasingItemType", purchasingItemType)
    }

    /**
     * Missing keys keep the current values; for the request code the current value is the default
     * passed to getInt.
     */
    private fun loadState(savedInstanceState: Bundle?) {

        // Restore the state written by saveState.
        if (savedInstanceState != null) {
            val oas = savedInstanceState
                .getString("mAsyncOperation")
            if (oas != null) {
                asyncOperation = oas
            }

            val rc = savedInstanceState.getInt(
                "mRequestCode", purchaseRequestCode
            )
            purchaseRequestCode = rc

            val pit = savedInstanceState.getString("mPurchasingItemType")
            if (pit != null) {
                purchasingItemType = pit
            }
        }
    }

    companion object {
        // Billing response codes
        const val BILLING_RESPONSE_RESULT_OK = 0
        /**
         * Numeric codes returned by the billing service; getResponseDesc maps 0 to 8 to text.
         */
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
        const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
        const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
        const val BILLING_RESPONSE_RESULT_ERROR = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8
        const val BILLING_RESPONSE_RESULT_UNKNOWN = 9
        const val GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST"
        const val GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST"

        /**
         * Short aliases used as IabResult codes throughout the class.
         */
        const val BILLING_UNAVAILABLE = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
        const val ITEM_UNAVAILABLE = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
        const val USER_CANCELED = BILLING_RESPONSE_RESULT_USER_CANCELED
        const val ITEM_ALREADY_OWNED = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
        const val ITEM_NOT_OWNED = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
        const val DEVELOPER_ERROR = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
        const val ERROR = BILLING_RESPONSE_RESULT_ERROR
        const val OK = BILLING_RESPONSE_RESULT_OK

        /**
         * Bundle and intent key read by getResponseCodeFromBundle and getResponseCodeFromIntent.
         */
        const val RESPONSE_CODE = "RESPONSE_CODE"
        const val RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST"
        const val RESPONSE_BUY_INTENT = "BUY_INTENT"
        const val RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
        const val RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"
        const val RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"
        const val RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
        const val RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"
        const val INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN"
        /**
         * Product type strings passed to SkuDetailsParams.setType and queryPurchasesAsync, and
         * compared with SSPurchase.itemType in consume.
         */
        const val ITEM_TYPE_INAPP = "inapp"
        const val ITEM_TYPE_SUBS = "subs"
        /**
         * Helper codes count down from IABHELPER_ERROR_BASE, so the list index is the distance
         * from the base: -1003 gives index 3, "-1003:Purchase signature verification failed".
         * Service codes index iab_msgs directly: 4 gives "4:Item unavailable", while 9 and -1 fall
         * outside and read "9:Unknown" and "-1:Unknown".
         */
        fun getResponseDesc(code: Int): String {
            val iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                    "3:Billing Unavailable/4:Item unavailable/" +
                    "5:Developer Error/6:Error/7:Item Already Owned/" +
                    "8:Item not owned").split("/").toTypedArray()
            val iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                    "-1002:Bad response received/" +
                    "-1003:Purchase signature verification failed/" +
                    "-1004:Send intent failed/" +
                    "-1005:User cancelled/" +
                    "-1006:Unknown purchase response/" +
                    "-1007:Missing token/" +
                    "-1008:Unknown error/" +
                    "-1009:Subscriptions not available/" +
                    "-1010:Invalid consumption attempt").split("/").toTypedArray()
            return if (code <= IABHELPER_ERROR_BASE) {
                val index = IABHELPER_ERROR_BASE - code
                if (index >= 0 && index < iabhelper_msgs.size) iabhelper_msgs[index] else code.toString() + ":Unknown IAB Helper Error"
            } else if (code < 0 || code >= iab_msgs.size) code.toString() + ":Unknown" else iab_msgs[code]
        }

        /**
         * These small negative codes lie above IABHELPER_ERROR_BASE, so getResponseDesc treats
         * them as out-of-range service codes and prints e.g. "-2:Unknown".
         */
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_TIMEOUT = -3
        const val SERVICE_UNAVAILABLE = 2
        const val IABHELPER_USER_CANCELLED = -1005
        /**
         * Every helper code equals this base minus its position in iabhelper_msgs; -1007 sits at
         * index 7, "Missing token".
         */
        const val IABHELPER_ERROR_BASE = -1000
        const val IABHELPER_REMOTE_EXCEPTION = -1001
        const val IABHELPER_BAD_RESPONSE = -1002
        const val IABHELPER_VERIFICATION_FAILED = -1003
        const val IABHELPER_SEND_INTENT_FAILED = -1004
        const val IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006
        const val IABHELPER_MISSING_TOKEN = -1007
        const val IABHELPER_UNKNOWN_ERROR = -1008
        const val IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009
        const val IABHELPER_INVALID_CONSUMPTION = -1010
    }

    /**
     * Keeping the application context rather than the passed one means the helper holds no
     * Activity reference; saved state is restored before the first log line.
     */
    init {
        context = ctx.applicationContext
        signatureBase64 = base64PublicKey
        loadState(savedInstanceState)
        logDebug("IAB helper created.")
    }

    // Called by the billing client when purchases are updated
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // The lock taken by launchPurchaseFlow is released before any branch runs, so the listener
        // can start the next operation. The library's code is then mapped to a helper result and
        // reported to purchaseListener.
        checkNotDisposed()
        flagEndAsync()
        var result: IabResult
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                result = IabResult(OK, "Purchase success")
                logDebug("Successful resultcode from purchase activity.")
                logDebug("Purchase data: $purchases")


                try {
                    // On OK with a null list no listener is called at all.
                    purchases?.let {
                        for (purchase in purchases) {
                            val dataSignature = purchase.signature
                            logDebug("Data signature: $dataSignature")

                            // The first purchase that fails verification reports
                            // IABHELPER_VERIFICATION_FAILED and returns, so purchases after it in
                            // the list are neither acknowledged nor consumed, while earlier ones
                            // already were.
                            for (sku in purchase.skus) {
                                // Verify signature
                                if (!Security.verifyPurchase(
                                        signatureBase64,
                                        purchase.originalJson,
                                        dataSignature
                                    )
                                ) {
                                    logError("Purchase signature verification FAILED for sku $sku")
                                    result = IabResult(
                                        IABHELPER_VERIFICATION_FAILED,
                                        "Signature verification failed for sku $sku"
                                    )
                                    if (purchaseListener != null) purchaseListener!!.onIabPurchaseFinished(
                                        result,
                                        null
                                    )
                                    return
                                }
                            }

                            logDebug("PurchaseToken: ${purchase.purchaseToken}")
                            // Both consume and acknowledge run asynchronously, and their outcomes
                            // are only logged; purchaseListener is called below without waiting
                            // for either.
                            if (purchase.isAcknowledged) {
                                //일회성 결제 삭제
                                val consumeParams =
                                    ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                billingClient?.consumeAsync(
                                    consumeParams,
                                    object : ConsumeResponseListener {
                                        override fun onConsumeResponse(
                                            billingResult: BillingResult,
                                            purchaseToken: String
                                        ) {
                                            if (billingResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                                                logDebug("Purchase item consume success.")
                                            } else {
                                                logDebug("Purchase item consume fail.")
                                            }
                                        }
                                    })


                            } else {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                billingClient?.acknowledgePurchase(
                                    acknowledgePurchaseParams,
                                    object : AcknowledgePurchaseResponseListener {
                                        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                                            if (billingResult.responseCode == BILLING_RESPONSE_RESULT_OK) {
                                                logDebug("Acknowledge Purchase success.")

                                            } else {
                                                logDebug("Acknowledge Purchase fail.")
                                            }
                                        }
                                    })
                            }

                        }

                        logDebug("Purchase signature successfully verified.")
                        if (purchaseListener != null) {
                            // The full purchase list is reported with OK after every purchase
                            // passed verification.
                            purchaseListener!!.onIabPurchaseFinished(IabResult(OK, "Success"), purchases)
                        }
                    }

                } catch (e: JSONException) {
                    // A JSONException maps to IABHELPER_BAD_RESPONSE with no purchases.
                    logError("Failed to parse purchase data.")
                    e.printStackTrace()
                    result = IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.")
                    if (purchaseListener != null) purchaseListener!!.onIabPurchaseFinished(result, null)
                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                result = IabResult(USER_CANCELED, "User canceled.")
                if (purchaseListener != null) purchaseListener!!.onIabPurchaseFinished(result, null)
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                // Disconnection, service unavailable and billing unavailable all map to
                // BILLING_UNAVAILABLE; the purchases list is passed through and may be null.
                result = IabResult(BILLING_UNAVAILABLE, "Service or Billing Error.")
                purchaseListener?.onIabPurchaseFinished(result, purchases)
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                result = IabResult(ITEM_ALREADY_OWNED, "Item already owned")
                // The listener gets code ITEM_ALREADY_OWNED with the message "Success" plus
                // whatever list the library sent.
                if (purchaseListener != null) purchaseListener!!.onIabPurchaseFinished(
                    IabResult(
                        ITEM_ALREADY_OWNED,
                        "Success"
                    ), purchases
                )
            }

            else -> {
                // Any other library code, such as DEVELOPER_ERROR or ITEM_UNAVAILABLE, reaches the
                // listener as BILLING_RESPONSE_RESULT_UNKNOWN (9).
                result = IabResult(BILLING_RESPONSE_RESULT_UNKNOWN, "Unknown Error.")
                purchaseListener?.onIabPurchaseFinished(result, purchases)
            }

        }
    }
}
