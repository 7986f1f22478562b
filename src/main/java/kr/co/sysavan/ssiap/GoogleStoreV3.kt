/*
 * An Android activity that acts as the Google Play billing front end for PurchaseManager: it
 * registers itself with PurchaseManager when created, sets up its IabHelper on the first resume,
 * and then runs the purchase, restore and consume requests that PurchaseManager makes through the
 * IStoreActivity interface. Every request path ends in
 * PurchaseManager.onStoreActivityProcessingComplete with a ResultType. That call comes from an
 * IabHelper callback, from a runnable posted when setup has not succeeded, or from the timeout
 * runnable. Owned purchases are written into the DBForGoogleV3 database, and user-visible events
 * and errors are sent to SSWebLog as JSON. queryStoreItemInfo builds its own IabHelper from a
 * context and does not use the activity's helper.
 */
package kr.co.sysavan.ssiap

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.util.HashMap
import java.util.Locale
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem
import kr.co.sysavan.ssiap.PurchaseManager.ResultType
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfoFromStore
import kr.co.sysavan.ssiap.PurchaseManager.StringTable
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem
import kr.co.sysavan.ssiap.db.DBForGoogleV3
import kr.co.sysavan.ssiap.googlemarketv3.Consts
import kr.co.sysavan.ssiap.googlemarketv3.IabException
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper.OnConsumeMultiFinishedListener
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper.OnIabPurchaseFinishedListener
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper.OnIabSetupFinishedListener
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper.QueryInventoryFinishedListener
import kr.co.sysavan.ssiap.googlemarketv3.IabResult
import kr.co.sysavan.ssiap.googlemarketv3.Inventory
import kr.co.sysavan.ssiap.googlemarketv3.SSPurchase
import kr.co.sysavan.sspatcher.SSLog
import kr.co.sysavan.sspatcher.SSWebLog
import org.json.JSONException
import org.json.JSONObject

/**
 * PurchaseManager drives this activity. It holds the instance through setCurrentIStoreActivity and
 * learns of its end through onStoreActivityDestroy.
 */
class GoogleStoreV3 : Activity(), PurchaseManager.IStoreActivity {
    /**
     * Created in onCreate, then disposed and set to null in onDestroy. Every call goes through ?.,
     * so a request that arrives after destroy does nothing and reports no result.
     */
    var iabHelper: IabHelper? = null
    private var progressBar: ProgressBarHelper? = null
    /**
     * Assigned in onCreate by casting PurchaseManager's database. If that database is some other
     * type, the cast throws and onCreate fails.
     */
    lateinit var db: DBForGoogleV3

    /**
     * Set true in onStop and kept across recreation through the saved Bundle. onStart reads it to
     * tell a return from another screen, such as the store's purchase flow, from a first start.
     */
    var flagOnStop = false

    /**
     * Moves only forward: Ready on construction, StartSetup when onResume calls startSetup, and
     * Done in the setup callback. This lets startSetup run at most once per activity instance.
     */
    enum class SetupState {
        Ready,
        StartSetup,
        Done
    }

    var setupState = SetupState.Ready
    /**
     * Has meaning only once setupState is Done. Before then it stays false, so checkSetupSuccess
     * rejects requests.
     */
    var setupSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        SSLog.i("GoogleStoreV3", "onCreate $savedInstanceState")
        // The window feature is requested before super.onCreate and before any content is set,
        // because Android throws if a feature is requested after content exists.
        val window = window
        if (window != null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(null)
        }
        super.onCreate(savedInstanceState)
        // Registration comes before the helper and database exist, so PurchaseManager can reach
        // this activity as soon as onCreate starts.
        PurchaseManager.inst().setCurrentIStoreActivity(this)

        // Create the helper, passing it our context and the public key to verify signatures with
        iabHelper = IabHelper(this, StoreConfig.GoogleVendorPublicKey, savedInstanceState)

        iabHelper?.run {
            setOnIabPurchaseFinishedListener(purchaseFinishedListener)
            // enable debug logging (for a production application, you should set this to false).
            enableDebugLogging(SSLog.DEBUG)
        }

        db = PurchaseManager.inst().getDatabase() as DBForGoogleV3

        flagOnStop = false

        // The helper is given the saved Bundle so a progress bar that was showing can be restored
        // after recreation.
        progressBar = ProgressBarHelper().apply { handleOnCreate(this@GoogleStoreV3, savedInstanceState) }
        if (savedInstanceState != null) {
            flagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false)
            // The set-up state is not restored: the new IabHelper is not set up, so onResume sets
            // it up again.
        }
    }

    override fun onStart() {
        super.onStart()
        if (flagOnStop) {
            SSLog.i("GoogleStoreV3", "onStart")
            // Arms a 600000 ms (10 minute) timeout. Each onStart after a stop posts another copy.
            // callOnStoreActivityDestroy removes all pending copies of this runnable, since
            // removeCallbacks drops every post of the same object.
            handler.postDelayed(hideProgressBarWhenTimeOut, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET)
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard stops later resumes from starting setup again on the same helper.
        if (setupState == SetupState.Ready) {
            setupState = SetupState.StartSetup
            iabHelper?.startSetup(object : OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    SSLog.d("GoogleStoreV3", "Setup finished.")
                    setupState = SetupState.Done
                    setupSuccess = result.isSuccess()
                    // PurchaseManager is told that initialization is complete on both success and
                    // failure. Requests it sends afterward are still checked by checkSetupSuccess.
                    PurchaseManager.inst().onStoreActivityInitializeComplete()
                    if (!setupSuccess) {
                        SSLog.e("GoogleStoreV3", "Problem setting up in-app billing: $result")
                        try {
                            val jobj = JSONObject()
                            jobj.put("event", "err")
                            jobj.put("type", "failed_setting up")
                            jobj.put("msg1", result.message)
                            jobj.put("msg2", result.response)
                            jobj.put("time", SSWebLog.getStringTime())
                            SSWebLog.inst().addLog(jobj.toString())
                        } catch (e: JSONException) {
                            SSLog.e("GoogleStoreV3", "", e)
                        }
                    }
                }
            })
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        SSLog.i("GoogleStoreV3", "onConfigurationChanged $newConfig")
    }

    override fun onStop() {
        super.onStop()
        flagOnStop = true
    }

    private var calledOnStoreActivityDestroy = false
    /**
     * Called from onPause when finishing and from onDestroy, whichever comes first. The flag makes
     * sure the timeout is cancelled and PurchaseManager.onStoreActivityDestroy runs exactly once.
     */
    private fun callOnStoreActivityDestroy() {
        if (!calledOnStoreActivityDestroy) {
            calledOnStoreActivityDestroy = true
            handler.removeCallbacks(hideProgressBarWhenTimeOut)
            PurchaseManager.inst().onStoreActivityDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        SSLog.i("GoogleStoreV3", "onPause " + isFinishing)
        // Checking isFinishing here lets PurchaseManager learn of the close before onDestroy,
        // which can come later.
        if (isFinishing) {
            callOnStoreActivityDestroy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SSLog.i("GoogleStoreV3", "onDestory")

        // Disposing the helper before clearing the field releases its billing connection. Later ?.
        // calls then become no-ops.
        if (iabHelper != null) iabHelper!!.dispose()
        iabHelper = null
        callOnStoreActivityDestroy()
    }

    /**
     * Registered on the helper in onCreate and passed to launchPurchaseFlow. It maps the store
     * result to a ResultType that starts at ERROR_ETC and reports it to PurchaseManager once per
     * call.
     */
    private var purchaseFinishedListener =
        OnIabPurchaseFinishedListener { result, purchases ->
            var resultType = ResultType.ERROR_ETC
            SSLog.d("GoogleStoreV3", "Purchase finished: $result, purchase: $purchases")

            if (result.isFailure()) {
                SSLog.e("GoogleStoreV3", "Error purchasing: $result")
                when (result.response) {
                    // Both the helper's own cancel code and the store's cancel code map to
                    // ERROR_PURCHASE_CANCEL. An "lb_btn" event with the item uid is logged only
                    // when an item is being processed.
                    IabHelper.IABHELPER_USER_CANCELLED, IabHelper.USER_CANCELED -> {
                        // 사용자가 구매 중지
                        resultType = ResultType.ERROR_PURCHASE_CANCEL
                        try {
                            val item = PurchaseManager.inst().processingStoreItem
                            if (item != null) {
                                val jobj = JSONObject()
                                jobj.put("event", "lb_btn")
                                jobj.put("uid", item.itemUid)
                                jobj.put("time", SSWebLog.getStringTime())
                                SSWebLog.inst().addLog(jobj.toString())
                            }
                        } catch (e: JSONException) {
                            SSLog.e("GoogleStoreV3", "", e)
                        }
                    }
                    // The purchase is reported as already owned, and the receipt is written back
                    // to the database.
                    IabHelper.ITEM_ALREADY_OWNED -> {
                        resultType = ResultType.ERROR_PURCHASED_ALREADY

                        /**
                         * 영수증은 존재하지만 db에는 정보 삭제된 경우
                         * db동기화를 해서 상태를 복구 시킨다
                         */
                        try {
                            // A detailed inventory query for the single SKU runs in a callback.
                            // Only a purchase in PURCHASED state is written, so a pending one
                            // leaves the database as it is. Only IabException is caught here.
                            val skuList = ArrayList<String>()
                            val item = PurchaseManager.inst().processingStoreItem
                            if (item != null) {
                                val skuId = item.itemId
                                skuList.add(skuId)
                                iabHelper?.queryInventoryAsync(true, skuList, object : QueryInventoryFinishedListener {

                                    override fun onQueryInventoryFinished(result: IabResult, inv: Inventory) {
                                        val p = inv.getPurchase(skuId)
                                        if (null != p && p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            db.updatePurchase(
                                                p.orderId, p.sku,
                                                Consts.PurchaseState.PURCHASED, p.purchaseTime, p.developerPayload, p.originalJson, p.signature
                                            )
                                        }
                                    }
                                })
                            }
                        } catch (e: IabException) {
                            e.printStackTrace()
                        }
                    }
                    else -> {
                        // 에러
                        resultType = ResultType.ERROR_ETC
                    }
                }
            } else if (purchases != null) {
                // resultType becomes SUCCESS only if the list has at least one PURCHASED purchase
                // (a PENDING one is not paid yet). A null or empty list leaves ERROR_ETC.
                for (p in purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                    resultType = ResultType.SUCCESS
                    // A purchase can cover several SKUs. Each gets its own row, and all rows share
                    // the purchase's orderId.
                    for (skuId in p.getSkus()) {
                        db.updatePurchase(
                            p.orderId, skuId,
                            Consts.PurchaseState.PURCHASED, p.purchaseTime, p.developerPayload, p.originalJson, p.signature
                        )
                    }

                    // The processing item's transactionId becomes the order id. If several
                    // purchased entries arrive, the last one in the list decides the value.
                    val item = PurchaseManager.inst().processingStoreItem
                    if (item != null) {
                        val txId = p.orderId
                        item.transactionId = txId

                        try {
                            val jobj = JSONObject()
                            jobj.put("event", "rb_btn")
                            jobj.put("uid", item.itemUid)
                            jobj.put("tid", p.getOrderId())
                            jobj.put("sid", item.itemId)
                            jobj.put("time", SSWebLog.getStringTime())
                            SSWebLog.inst().addLog(jobj.toString())
                        } catch (e: JSONException) {
                            SSLog.e("GoogleStoreV3", "", e)
                        }
                    }
                }
            }
            // The receipt refresh runs for every outcome, including failures.
            StoreImplMain.refreshReceiptForPinkfongID(applicationContext)
            // Completion is reported first, and the purchased list is reloaded after it.
            PurchaseManager.inst().onStoreActivityProcessingComplete(resultType, "")

            // The list is reloaded for SUCCESS, ERROR_PURCHASE_CANCEL and ERROR_PURCHASED_ALREADY,
            // and skipped only for ERROR_ETC.
            if (resultType != ResultType.ERROR_ETC) {
                PurchaseManager.inst().loadPurchasedItemList()
            }
        }

    /**
     * Clears the whole table, then re-inserts only the purchases in PURCHASED state. The returned
     * count covers all purchases, whatever their state. For example, one pending purchase gives an
     * empty table and a return value of 1.
     */
    private fun refreshDB(inventory: Inventory): Int {
        db.deleteAll()
        val purchases = inventory.getAllPurchases()
        for (p in purchases) {
            SSLog.d("GoogleStoreV3", p.sku + " " + p.packageName + " " + p.purchaseState)
            if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                db.updatePurchase(
                    p.orderId, p.sku,
                    Consts.PurchaseState.PURCHASED, p.purchaseTime, p.developerPayload, p.originalJson, p.signature
                )
            }
        }
        return purchases.size
    }

    /**
     * Callback for restoreAll. On failure the database is left as it was and ERROR_ETC is
     * reported. On success the database is rebuilt from the inventory.
     */
    private var gotInventoryListener = QueryInventoryFinishedListener { result, inv ->
        SSLog.d("GoogleStoreV3", "Query inventory finished.")
        var resultType = ResultType.ERROR_ETC

        // Is it a failure?
        if (result.isFailure()) {
            SSLog.e("GoogleStoreV3", "Failed to query inventory: $result")
            try {
                val jobj = JSONObject()
                jobj.put("event", "err")
                jobj.put("type", "failed_to_query_inventory")
                jobj.put("msg1", result.message)
                jobj.put("msg2", result.response)
                jobj.put("time", SSWebLog.getStringTime())
                SSWebLog.inst().addLog(jobj.toString())
            } catch (e: JSONException) {
                SSLog.e("GoogleStoreV3", "", e)
            }
        } else {
            SSLog.d("GoogleStoreV3", "Query inventory was successful.")

            val purchaseCount = refreshDB(inv)
            // A count of 0 gives SUCCESS_BUT_NO_PURCHASED_ITEM. Any other count gives SUCCESS.
            resultType = if (purchaseCount == 0) {
                ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM
            } else {
                ResultType.SUCCESS
            }
        }
        StoreImplMain.refreshReceiptForPinkfongID(applicationContext)
        // 구매 정보가 없을 수도 있어서 체크
        if (resultType != ResultType.ERROR_ETC) {
            PurchaseManager.inst().loadPurchasedItemList()
        }
        // Here the list reload comes before completion, the reverse of the order used in
        // purchaseFinishedListener.
        PurchaseManager.inst().onStoreActivityProcessingComplete(resultType, "")
    }

    /**
     * True only after the setup callback has run and reported success. Each public request checks
     * this first.
     */
    private fun checkSetupSuccess(): Boolean {
        return (setupState == SetupState.Done) && setupSuccess
    }

    override fun purchase(itemInfo: ProcessingStoreItem, etcData: JSONObject) {
        if (!checkSetupSuccess()) {
            // The failure is posted rather than reported directly, so PurchaseManager always
            // receives the result after purchase returns, just as it does with a real store
            // callback.
            handler.post {
                PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, "")
            }
            return
        }
        // The payload carries the item uid, the store tag and etcData. If a put fails, the
        // exception is ignored and the payload may lack keys. The string is saved on itemInfo and
        // sent to the store.
        val developerPayload = JSONObject()
        try {
            developerPayload.put("uid", itemInfo.itemUid)
            developerPayload.put("store", "googlemarketv3")
            developerPayload.put("etcdata", etcData)
        } catch (e: Exception) {
            // ignore
        }
        itemInfo.developerPayload = developerPayload.toString()
        PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_purchase)
        // RC_REQUEST is the request code the helper uses to match the returned purchase flow
        // result.
        iabHelper?.launchPurchaseFlow(
            this,
            itemInfo.itemId,
            RC_REQUEST, purchaseFinishedListener, itemInfo.developerPayload
        )
    }

    /**
     * Restores by querying all owned purchases without SKU details, then rebuilding the database
     * in gotInventoryListener.
     */
    override fun restoreAll() {
        if (!checkSetupSuccess()) {
            handler.post {
                PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, "")
            }
            return
        }
        PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history)
        iabHelper?.queryInventoryAsync(false, emptyList(), gotInventoryListener)
    }

    /**
     * Consumes only the store purchases whose SKU appears among unconsumedItems. It rebuilds
     * PurchaseManager.completedConsumedItems from the consumes that succeed.
     */
    override fun consume(unconsumedItems: Collection<UnconsumedPurchasedItem>) {
        if (!checkSetupSuccess()) {
            handler.post {
                PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, "")
            }
            return
        }

        PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_consume)
        // Duplicate store item ids are kept, but they only affect the SKU filter below, so a
        // duplicate has no further effect.
        val checkList = ArrayList<String>()
        for (p in unconsumedItems) {
            checkList.add(p.storeItemId)
        }
        // With nothing to consume, the store is not contacted. The completed list is cleared and
        // SUCCESS is posted.
        if (checkList.isEmpty()) {
            SSLog.d("GoogleStoreV3", "consume -> checkList is empty skip")
            handler.post {
                PurchaseManager.inst().completedConsumedItems.clear()
                PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.SUCCESS, "")
            }
            return
        }
        SSLog.d("GoogleStoreV3", "consume -> queryInventoryAsync start")

        iabHelper?.queryInventoryAsync(true, checkList, object : QueryInventoryFinishedListener {
            override fun onQueryInventoryFinished(result: IabResult, inv: Inventory) {
                SSLog.d("GoogleStoreV3", "QueryInventory for consume finished.  result: $result")
                if (result.isSuccess()) {
                    // Only the purchases named in unconsumedItems are consumed.
                    iabHelper?.consumeAsync(inv.getAllPurchases().filter { it.sku in checkList }, object : OnConsumeMultiFinishedListener {

                        // purchases[i] is paired with results[i]. For each successful consume, the
                        // order id is recorded and that order's row is deleted from the database.
                        override fun onConsumeMultiFinished(purchases: List<SSPurchase>,
                                                            results: List<IabResult>) {
                            val consumedTID = HashSet<String>()
                            val size = purchases.size
                            for (i in 0 until size) {
                                val p = purchases[i]
                                val r = results[i]
                                SSLog.d(
                                    "GoogleStoreV3", "Consume Result: orderid: " + p.orderId + " name:"
                                            + p.packageName + " result:" + r
                                )
                                if (r.isSuccess()) {
                                    consumedTID.add(p.orderId)
                                    db.deletePurchase(p.orderId, p.sku)
                                }
                            }
                            // The completed list holds the unconsumedItems whose transactionId
                            // matches a consumed order id. For example, if one of two consumes
                            // fails, the list holds one item and the result is still SUCCESS.
                            PurchaseManager.inst().completedConsumedItems.clear()
                            for (p in unconsumedItems) {
                                if (consumedTID.contains(p.transactionId)) {
                                    PurchaseManager.inst().completedConsumedItems.add(p)
                                    try {
                                        val storeProduct: StoreItem? = PurchaseManager.inst()
                                            .getStoreItem(p.storeItemId)
                                        val jobj = JSONObject()
                                        jobj.put("event", "cb_btn")
                                        jobj.put("tid", p.transactionId)
                                        jobj.put("sid", p.storeItemId)
                                        // The uid is added only when PurchaseManager knows the
                                        // store item. The event is logged either way.
                                        if (storeProduct != null) jobj.put("uid", storeProduct.itemUid)
                                        jobj.put("time", SSWebLog.getStringTime())
                                        SSWebLog.inst().addLog(jobj.toString())
                                    } catch (e: JSONException) {
                                        SSLog.e("GoogleStoreV3", "", e)
                                    }
                                }
                            }

                            // SUCCESS is reported even when some or all consumes failed. Callers
                            // tell the outcomes apart through completedConsumedItems.
                            PurchaseManager.inst()
                                .onStoreActivityProcessingComplete(ResultType.SUCCESS, "")
                        }
                    })
                } else {
                    // A failed query reports ERROR_ETC and leaves completedConsumedItems
                    // unchanged.
                    PurchaseManager.inst()
                        .onStoreActivityProcessingComplete(ResultType.ERROR_ETC, "")
                }
            }
        })
    }

    /**
     * finish() leads to onPause with isFinishing true, which sends the destroy notice to
     * PurchaseManager.
     */
    override fun close() {
        finish()
    }

    override fun getOwnActivity(): Activity {
        return this
    }

    /**
     * The progress bar methods hand off to ProgressBarHelper. Before onCreate, when it is still
     * null, they do nothing, and isShownProgressBar returns false.
     */
    override fun showProgressBar(text: String) {
        progressBar?.handleShowProgressBar(this, text)
    }

    override fun hideProgressBar() {
        progressBar?.handleHideProgressBar()
    }

    override fun isShownProgressBar(): Boolean {
        return progressBar?.handleIsShownProgressBar() ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        SSLog.i("GoogleStoreV3", "onSaveInstanceState")
        progressBar?.handleOnSaveInstanceState(outState)
        // The key must match the one onCreate reads back for flagOnStop.
        outState.putBoolean("mFlagOnStop", flagOnStop)
        outState.putInt("mSetupState", setupState.ordinal)
        outState.putBoolean("mSetupSuccess", setupSuccess)
        // The helper saves its own state so the IabHelper built in the next onCreate can be given
        // it.
        iabHelper?.saveState(outState)
    }

    /**
     * Works without this activity: it builds a separate helper on the application context, sets it
     * up, and queries details for the given ids. The listener receives a map of only the SKUs with
     * details, which is empty if the query failed, or null if setup failed.
     */
    override fun queryStoreItemInfo(
        context: Context,
        storeItemIds: Collection<String>,
        listener: OnCompleteQueryStoreItemInfoListener
    ) {
        val applicationContext = context.applicationContext
        val vendorPublicKey: String = StoreConfig.GoogleVendorPublicKey
        val helper = IabHelper(applicationContext, vendorPublicKey, null)

        // enable debug logging (for a production application, you should set this to false).
        helper.enableDebugLogging(SSLog.DEBUG)
        val disposeHelper = Runnable { }
        helper.startSetup(object : OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                SSLog.d("GoogleStoreV3", "Setup finished. " + result.isSuccess())
                if (result.isSuccess()) {
                    // The ids are copied into a list, because the query takes a list and the loop
                    // below walks the same list.
                    val skuList = ArrayList(storeItemIds)
                    helper.queryInventoryAsync(true, skuList, object : QueryInventoryFinishedListener {

                        override fun onQueryInventoryFinished(result: IabResult, inv: Inventory) {
                            val infoMap = HashMap<String, StoreItemInfoFromStore>()
                            SSLog.e("GoogleStoreV3", "onQueryInventoryFinished: $result")
                            if (result.isSuccess()) {
                                for (sku in skuList) {
                                    var info: SkuDetails? = inv.getSkuDetails(sku)
                                    if (null != info) {
                                        Log.i("GoogleStoreV3", sku + " : " + info.title + " " + info.price)
                                        infoMap[sku] =
                                            StoreItemInfoFromStore(info.title, info.price, info.priceAmountMicros.toString(), info.priceCurrencyCode)
                                    } else {
                                        SSLog.e("GoogleStoreV3", "$sku : no info")
                                    }
                                }
                            }
                            // The listener is called exactly once on each path, with the query's
                            // success flag.
                            listener.onCompleteQueryStoreItemInfo(result.isSuccess(), infoMap)
                            disposeHelper.run()
                        }
                    })
                } else {
                    listener.onCompleteQueryStoreItemInfo(false, null)
                    disposeHelper.run()
                }
            }
        })
    }

    /**
     * The handler runs on the main looper and is shared by all instances. Each instance has its
     * own timeout runnable, so removing one instance's runnable leaves the others' posts in place.
     */
    companion object {
        private const val TAG = "GoogleStoreV3"
        const val RC_REQUEST = 10001
        /**
         * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
         */
        const val TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 10 * 60 * 1000L
        private val handler = Handler(Looper.getMainLooper())
    }

    /**
     * Runs when the store flow has not returned within the timeout. It logs a "timeout" error with
     * msg1 "timeout=600", hides the progress bar, and reports ERROR_TIMEOUT to PurchaseManager.
     */
    private var hideProgressBarWhenTimeOut = Runnable {
        try {
            val jobj = JSONObject()
            jobj.put("event", "err")
            jobj.put("type", "timeout")
            // timeout reported in seconds
            jobj.put(
                "msg1",
                String.format(Locale.US, "timeout=%d", TIMEOUT_RETURN_ACTIVITY_FROM_MARKET / 1000)
            )
            jobj.put("time", SSWebLog.getStringTime())
            SSWebLog.inst().addLog(jobj.toString())
        } catch (e: JSONException) {
            SSLog.e("GoogleStoreV3", "", e)
        }
        PurchaseManager.inst().hideProgressBar()
        PurchaseManager.inst()
            .onStoreActivityProcessingComplete(ResultType.ERROR_TIMEOUT, "")
    }
}
