/*
 * Runs store work through a single operation slot shared by purchaseItem, restoreAllItems and
 * consumeItems. Each of these checks that the slot is NONE, records its listener and inputs, and
 * calls begin, which launches the store activity, waits for a closing one to go, or posts dispatch
 * to a ready one. The activity's side reports back through three calls.
 * onStoreActivityInitializeComplete dispatches the waiting operation.
 * onStoreActivityProcessingComplete frees the slot and calls the listener. onStoreActivityDestroy
 * either launches a fresh activity for a waiting operation or fails a running one. The ready,
 * closing and startAfterDestroy flags carry this state across activity instances. initialize must
 * run before inst.
 */
package kr.co.sysavan.ssiap

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.Date
import kr.co.sysavan.ssiap.db.DBBase
import kr.co.sysavan.sspatcher.SSLog
import org.json.JSONObject

/**
 * Keeps the registered store items and the purchased list, and runs one store operation at a
 * time (purchase, restore or consume) through the store's activity: it starts the activity, hands
 * the operation over once the activity is set up, and reports the result to the operation's
 * listener. Everything runs on the main thread.
 */
class PurchaseManager private constructor(private val app: Application, val publishingStore: PublishingStore) {
    enum class PublishingStore { GoogleStoreV3, AmazonStore, Xiaomi, Alipay }
    enum class StoreItemType { COUNTABLE_ITEM, SINGLE_PERMANENCY_ITEM }
    enum class ResultType { SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM, ERROR_PURCHASE_CANCEL, ERROR_PURCHASED_ALREADY, ERROR_TIMEOUT, ERROR_ETC }

    object StoreConfig {
        var GoogleVendorPublicKey: String = ""
        var Xiaomi_AppId: String = ""
        var Xiaomi_AppKey: String = ""
        var ConfirmBeforePurchase = false
        var TryRestoreWhenFirstPurchase = false
    }

    object StringTable {
        var MSG_processing_purchase = "Processing purchase..."
        var MSG_check_bought_history = "Checking purchase history..."
        var MSG_processing_consume = "Processing..."
    }

    /**
     * itemUid is the registration key; itemId is the store's product id that getStoreItem searches
     * by.
     */
    class StoreItem(val itemUid: String, val itemId: String, val itemName: String, val itemPrice: String, val itemType: StoreItemType)

    /**
     * Both fields start empty; fillValidationData finds the purchase's history row by
     * transactionId.
     */
    class ProcessingStoreItem(val itemUid: String, val itemId: String) {
        var transactionId = ""
        var developerPayload = ""
    }

    class StoreItemInfoFromStore(val itemName: String, val itemPrice: String, val itemPriceAmountMicros: String, val itemPriceCurrencyCode: String)

    class PurchasedHistoryItem(val transactionId: String, val storeItemId: String, var payloadData: String?, val marketPayload: String?, val signature: String?)

    class PurchasedStoreItem(val storeItemId: String, val quantity: Int, val purchaseDate: Date)

    class UnconsumedPurchasedItem(val historyItem: PurchasedHistoryItem) {
        val storeItemId: String get() = historyItem.storeItemId
        val transactionId: String get() = historyItem.transactionId
    }

    interface OnCompleteStoreProcessListener {
        /** Returns true to close the store activity. */
        fun onCompleteStoreProcess(result: ResultType): Boolean
    }

    interface OnCompleteConsumeItemListener {
        /** Returns true to close the store activity. */
        fun onCompleteConsumeItem(success: Boolean, consumedItems: MutableCollection<UnconsumedPurchasedItem>, input: MutableCollection<UnconsumedPurchasedItem>): Boolean
    }

    interface OnCompleteQueryStoreItemInfoListener {
        fun onCompleteQueryStoreItemInfo(success: Boolean, storeItemId2Info: MutableMap<String, StoreItemInfoFromStore>?)
    }

    /** The store's activity, as the manager drives it. */
    interface IStoreActivity {
        fun purchase(itemInfo: ProcessingStoreItem, etcData: JSONObject)
        fun restoreAll()
        fun consume(unconsumedItems: Collection<UnconsumedPurchasedItem>)
        fun close()
        fun getOwnActivity(): Activity
        fun showProgressBar(text: String)
        fun hideProgressBar()
        fun isShownProgressBar(): Boolean
        fun queryStoreItemInfo(context: Context, storeItemIds: Collection<String>, listener: OnCompleteQueryStoreItemInfoListener)
    }

    /**
     * NONE means the slot is free; any other value makes new requests fail until
     * onStoreActivityProcessingComplete resets it.
     */
    private enum class Operation { NONE, PURCHASE, RESTORE, CONSUME }

    private val handler = Handler(Looper.getMainLooper())
    private var storeImpl: IStoreImpl? = null
    private var db: DBBase? = null
    private var currentActivity: Activity? = null
    private var storeActivity: IStoreActivity? = null
    /**
     * storeActivityReady means the current activity has finished set-up and may be dispatched to.
     * storeActivityClosing means close was requested but destroy has not yet arrived.
     * startAfterDestroy means an operation is waiting for that destroy to launch a new activity,
     * and while it is set, results are ignored.
     */
    private var storeActivityReady = false
    private var storeActivityClosing = false
    private var startAfterDestroy = false
    private val storeItems = HashMap<String, StoreItem>()
    private var purchasedIds: List<String> = ArrayList()

    private var operation = Operation.NONE
    private var processListener: OnCompleteStoreProcessListener? = null
    private var consumeListener: OnCompleteConsumeItemListener? = null
    /**
     * consumeItems stores a copy of the caller's collection here, and the listener later gets this
     * same list back as input.
     */
    private var consumeInput: MutableCollection<UnconsumedPurchasedItem> = ArrayList()
    private var etcData = JSONObject()
    private var validationOut: JSONObject? = null

    var processingStoreItem: ProcessingStoreItem? = null
    /**
     * Emptied at each consume dispatch and copied when the consume result is reported.
     */
    val completedConsumedItems: MutableCollection<UnconsumedPurchasedItem> = ArrayList()
    val purchasedStoreItemIds: Collection<String> get() = purchasedIds
    /** The PURCHASED rows of registered consumable items. */
    val unconsumedPurchaseItem: ArrayList<UnconsumedPurchasedItem> get() = db?.getUnconsumedPurchaseItem() ?: ArrayList()

    /**
     * Used as the launch context for the store activity; when it is null, the application is used
     * with a new-task flag.
     */
    fun setCurrentActivity(a: Activity?) {
        currentActivity = a
    }

    /**
     * A new activity instance starts neither ready nor closing, so nothing is dispatched to it
     * until onStoreActivityInitializeComplete.
     */
    fun setCurrentIStoreActivity(a: IStoreActivity?) {
        storeActivity = a
        storeActivityReady = false
        storeActivityClosing = false
    }

    fun getDatabase(): DBBase? = db

    fun clearRegisteredStoreItems() {
        storeItems.clear()
    }

    /**
     * A second item with the same itemUid replaces the first.
     */
    fun registerStoreItem(item: StoreItem) {
        storeItems[item.itemUid] = item
    }

    /**
     * A linear search by store product id; with duplicates the first in map order wins, and an
     * unknown id gives null.
     */
    fun getStoreItem(id: String): StoreItem? = storeItems.values.firstOrNull { it.itemId == id }

    fun loadPurchasedItemList() {
        // Without a DB the list becomes empty.
        purchasedIds = db?.getPurchasedItemList()?.map { it.storeItemId } ?: ArrayList()
    }

    /** Asks the store for the items' info without starting its activity. */
    fun queryStoreItemProductInfo(ids: Collection<String>, l: OnCompleteQueryStoreItemInfoListener) {
        // Always posted, so the work runs after this call returns. The activity class is
        // instantiated directly, not launched, only so that its query can run.
        handler.post {
            val cls = storeImpl?.getStoreActivityClass(app)
            if (cls == null) {
                l.onCompleteQueryStoreItemInfo(false, null)
            } else {
                (cls.getDeclaredConstructor().newInstance() as IStoreActivity).queryStoreItemInfo(app, ids, l)
            }
        }
    }

    /** validationOut is cleared, and filled from the purchase's history row on success. */
    fun purchaseItem(itemUid: String, l: OnCompleteStoreProcessListener, etcData: JSONObject, validationOut: JSONObject) = onMain {
        val item = storeItems[itemUid]
        // Fails at once with ERROR_ETC, leaving the slot untouched, when another operation holds
        // it, when itemUid was never registered, or when no store implementation exists.
        if (operation != Operation.NONE || item == null || storeImpl == null) {
            l.onCompleteStoreProcess(ResultType.ERROR_ETC)
            return@onMain
        }
        // The keys are copied to a list first so that removing them does not disturb the
        // iteration. The caller's object is cleared in place and kept for fillValidationData.
        validationOut.keys().asSequence().toList().forEach { validationOut.remove(it) }
        processingStoreItem = ProcessingStoreItem(item.itemUid, item.itemId)
        processListener = l
        this.etcData = etcData
        this.validationOut = validationOut
        begin(Operation.PURCHASE)
    }

    fun restoreAllItems(l: OnCompleteStoreProcessListener) = onMain {
        if (operation != Operation.NONE || storeImpl == null) {
            l.onCompleteStoreProcess(ResultType.ERROR_ETC)
            return@onMain
        }
        processListener = l
        begin(Operation.RESTORE)
    }

    fun consumeItems(items: Collection<UnconsumedPurchasedItem>, l: OnCompleteConsumeItemListener) = onMain {
        if (operation != Operation.NONE || storeImpl == null) {
            // A rejected consume reports failure with no consumed items and a copy of the input.
            l.onCompleteConsumeItem(false, ArrayList(), ArrayList(items))
            return@onMain
        }
        consumeListener = l
        consumeInput = ArrayList(items)
        begin(Operation.CONSUME)
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs inline, so a rejection reaches the listener before the
        // public call returns; from any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /**
     * Takes the slot first, then acts on the activity's state. With no activity, one is launched
     * and dispatch waits for its set-up. With one closing, startAfterDestroy makes
     * onStoreActivityDestroy launch the next. With a ready one, dispatch is posted.
     */
    private fun begin(op: Operation) {
        operation = op
        when {
            storeActivity == null -> startStoreActivity()
            storeActivityClosing -> startAfterDestroy = true
            storeActivityReady -> handler.post { dispatch() }
            // else the activity dispatches once its set-up completes
        }
    }

    private fun startStoreActivity() {
        val from: Context = currentActivity ?: app
        val intent = Intent(from, storeImpl!!.getStoreActivityClass(app))
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (currentActivity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    private fun dispatch() {
        val sa = storeActivity ?: return
        // Checked again because the posted call runs later, when the activity may be gone, not yet
        // set up, or closing.
        if (!storeActivityReady || storeActivityClosing) return
        when (operation) {
            Operation.PURCHASE -> sa.purchase(processingStoreItem!!, etcData)
            Operation.RESTORE -> sa.restoreAll()
            Operation.CONSUME -> {
                completedConsumedItems.clear()
                sa.consume(consumeInput)
            }
            Operation.NONE -> {}
        }
    }

    fun closeStoreActivity() {
        // Does nothing without an activity. Otherwise the activity is marked closing, so begin
        // defers new work until onStoreActivityDestroy.
        storeActivity?.let {
            storeActivityClosing = true
            // An operation begun in the listener that closes it goes to the next activity.
            if (operation != Operation.NONE) startAfterDestroy = true
            it.close()
        }
    }

    fun showProgressBar(text: String) {
        storeActivity?.showProgressBar(text)
    }

    fun hideProgressBar() {
        storeActivity?.hideProgressBar()
    }

    fun onStoreActivityInitializeComplete() {
        storeActivityReady = true
        // The posted dispatch runs whatever operation has waited since begin, if there is one.
        handler.post { dispatch() }
    }

    /** Ends the current operation; a result with none pending (such as a second one) is ignored. */
    fun onStoreActivityProcessingComplete(result: ResultType, message: String) {
        // Ignored while startAfterDestroy is set, because that operation waits for the next
        // activity and a result from the closing one must not end it.
        if (operation == Operation.NONE || startAfterDestroy) return
        SSLog.d("PurchaseManager", "$operation -> $result $message")
        hideProgressBar()
        val op = operation
        // The slot is freed before the listener runs, so the listener may begin the next
        // operation. For example, a purchase listener calls restoreAllItems and returns true.
        // begin posts dispatch to the still-ready activity, close then sets closing and
        // startAfterDestroy, and the posted dispatch returns early because closing is set.
        operation = Operation.NONE
        val close = when (op) {
            Operation.PURCHASE -> {
                if (result == ResultType.SUCCESS) fillValidationData()
                processListener!!.onCompleteStoreProcess(result)
            }
            Operation.RESTORE -> processListener!!.onCompleteStoreProcess(result)
            // consumedItems is a snapshot of completedConsumedItems; input is the list that
            // consumeItems copied.
            Operation.CONSUME -> consumeListener!!.onCompleteConsumeItem(result == ResultType.SUCCESS, ArrayList(completedConsumedItems), consumeInput)
            Operation.NONE -> false
        }
        if (close) closeStoreActivity()
    }

    private fun fillValidationData() {
        // With no output object, no transaction id, no DB or no matching row, this returns early
        // and validationOut stays empty as purchaseItem left it. A null history field leaves its
        // key out, because JSONObject.put with null removes the key.
        val out = validationOut ?: return
        val tid = processingStoreItem?.transactionId ?: return
        val row = db?.getPurchasedHistoryList()?.firstOrNull { it.transactionId == tid } ?: return
        out.put("transactionId", row.transactionId)
        out.put("storeItemId", row.storeItemId)
        out.put("payloadData", row.payloadData)
        out.put("marketPayload", row.marketPayload)
        out.put("signature", row.signature)
    }

    /** The store activity is gone: a waiting operation starts the next one, a running one fails. */
    fun onStoreActivityDestroy() {
        storeActivity = null
        storeActivityReady = false
        storeActivityClosing = false
        // A waiting operation launches a new activity and keeps the slot. Otherwise a running
        // operation ends with ERROR_ETC, and its listener's return value has no effect because no
        // activity is left to close.
        if (startAfterDestroy) {
            startAfterDestroy = false
            startStoreActivity()
        } else if (operation != Operation.NONE) {
            onStoreActivityProcessingComplete(ResultType.ERROR_ETC, "store activity closed")
        }
    }

    companion object {
        private var instance: PurchaseManager? = null

        /** Opens the store's DB and loads the purchased list; the same app and store keep the manager. */
        @JvmStatic
        fun initialize(app: Application, store: PublishingStore) {
            val current = instance
            // The same Application instance and store keep the existing manager and its state.
            // Anything else builds a new manager, and inst then returns it without the old
            // registered items or operation state.
            if (current != null && current.app === app && current.publishingStore == store) return
            instance = PurchaseManager(app, store).apply {
                // For stores other than GoogleStoreV3, StoreImplMain returns null. That leaves db
                // null and the purchased list empty, and purchase, restore and consume are
                // rejected.
                storeImpl = StoreImplMain.getStoreImpl(store)
                storeImpl?.onInitializeFromApplicationStart(app)
                db = storeImpl?.createDB(app)
                loadPurchasedItemList()
            }
        }

        @JvmStatic
        fun inst(): PurchaseManager = instance ?: throw IllegalStateException("PurchaseManager.initialize() first")
    }
}
