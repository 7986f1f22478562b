/*
 * Keeps in-app purchase records in a local SQLite database with two tables: a history table with
 * one row per order id, and a purchased table with a quantity per product id. The quantity is
 * never written on its own. updatePurchase and deletePurchase first change a history row, then
 * recount that product's PURCHASED rows and store the count, or remove the product row when the
 * count is zero. The read methods turn cursor rows into PurchaseManager items and pick columns by
 * their position in HISTORY_COLUMNS or PURCHASED_COLUMNS. DatabaseHelper creates or migrates the
 * schema when init opens the writable database.
 */
package kr.co.sysavan.ssiap.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Date
import java.util.Locale
import kr.co.sysavan.ssiap.PurchaseManager
import kr.co.sysavan.ssiap.googlemarketv3.Consts
import kr.co.sysavan.sspatcher.SSLog

class DBForGoogleV3(context: Context) : DBBase() {
    private val databaseHelper: DatabaseHelper
    private val db: SQLiteDatabase

    /**
     * Opening the writable database here runs DatabaseHelper.onCreate or onUpgrade when needed, so
     * every later method sees the current schema.
     */
    init {
        databaseHelper = DatabaseHelper(context)
        db = databaseHelper.writableDatabase
    }

    /**
     * Closes the helper again when the garbage collector finalizes this object, whether or not
     * close was called.
     */
    @Throws(Throwable::class)
    protected fun finalize() {
        databaseHelper.close()
    }

    /**
     * Order id is the primary key, so replace overwrites an earlier row with the same order id
     * instead of adding a second one. The state is stored as its enum ordinal.
     */
    private fun insertOrder(
        orderId: String, productId: String,
        state: Consts.PurchaseState, purchaseTime: Long,
        developerPayload: String?, marketPayload: String?, signature: String?
    ) {
        val values = ContentValues()
        values.put(HISTORY_ORDER_ID_COL, orderId)
        values.put(HISTORY_PRODUCT_ID_COL, productId)
        values.put(HISTORY_STATE_COL, state.ordinal)
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime)
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload)
        values.put(HISTORY_MARKET_PAYLOAD_COL, marketPayload)
        values.put(HISTORY_SIGNATURE_COL, signature)
        db.replace(PURCHASE_HISTORY_TABLE_NAME, null, values)
    }

    private fun deleteOrder(orderId: String) {
        db.delete(
            PURCHASE_HISTORY_TABLE_NAME,
            "$HISTORY_ORDER_ID_COL=?", arrayOf(orderId)
        )
    }

    /**
     * Keeps zero counts out of the purchased table: 0 deletes the product row, and any other value
     * inserts or overwrites it.
     */
    private fun updatePurchasedItem(productId: String, quantity: Int) {
        if (quantity == 0) {
            db.delete(
                PURCHASED_ITEMS_TABLE_NAME,
                "$PURCHASED_PRODUCT_ID_COL=?", arrayOf(productId)
            )
        } else {
            val values = ContentValues()
            values.put(PURCHASED_PRODUCT_ID_COL, productId)
            values.put(PURCHASED_QUANTITY_COL, quantity)
            db.replace(PURCHASED_ITEMS_TABLE_NAME, null, values)
        }
    }

    /**
     * Records or changes one order and returns the product's new PURCHASED count. Example: three
     * history rows for a product, two PURCHASED and one in another state, give a return value of 2
     * and a stored quantity of 2. Synchronized so that concurrent calls on this instance cannot
     * interleave between the recount and the write.
     */
    @Synchronized
    fun updatePurchase(
        orderId: String, productId: String,
        purchaseState: Consts.PurchaseState, purchaseTime: Long,
        developerPayload: String, marketPayload: String, signature: String
    ): Int {
        insertOrder(
            orderId, productId, purchaseState, purchaseTime,
            developerPayload, marketPayload, signature
        )
        // Recount the purchased orders of this product and store the quantity
        var quantity = 0
        val c = db.query(
            PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS,
            "productId=?", arrayOf(productId),
            null, null, null, null
        )
        if (c != null) {
            // If reading the cursor throws, the exception is swallowed, the purchased table keeps
            // its old quantity, and the count reached so far is returned.
            try {
                while (c.moveToNext()) {
                    // Index 2 is the state column, following the order of HISTORY_COLUMNS.
                    val state = c.getInt(2)
                    if (Consts.PurchaseState.valueOf(state) == Consts.PurchaseState.PURCHASED) {
                        ++quantity
                    }
                }
                updatePurchasedItem(productId, quantity)
            } catch (e: Exception) {
            } finally {
                c.close()
            }
        }
        return quantity
    }

    /**
     * Recounts in the same way as updatePurchase. If no PURCHASED order is left, the product's
     * purchased row is deleted. Cursor exceptions are not caught here and reach the caller, but
     * the cursor is still closed.
     */
    @Synchronized
    fun deletePurchase(orderId: String, productId: String) {
        deleteOrder(orderId)
        var quantity = 0
        val c =
            db.query(
                PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS,
                "productId=?", arrayOf(productId),
                null, null, null, null
            )
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    val state = c.getInt(2)
                    if (Consts.PurchaseState.valueOf(state) == Consts.PurchaseState.PURCHASED) {
                        ++quantity
                    }
                }
                updatePurchasedItem(productId, quantity)
            } finally {
                c.close()
            }
        }
    }

    private fun queryAllPurchasedItems(): Cursor {
        return db.query(
            PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS,
            null, null, null, null, null
        )
    }

    /**
     * Every item gets DBBase.maxDate, because the purchased table holds only product id and
     * quantity.
     */
    override
    fun getPurchasedItemList(): Collection<PurchaseManager.PurchasedStoreItem> {
        val estimatedPurchaseDate: Date = DBBase.maxDate
        val result = ArrayList<PurchaseManager.PurchasedStoreItem>()
        val c = queryAllPurchasedItems()
        while (c.moveToNext()) {
            val productId = c.getString(0)
            val quantity = c.getInt(1)
            result.add(
                PurchaseManager.PurchasedStoreItem(
                    productId,
                    quantity,
                    estimatedPurchaseDate
                )
            )
        }
        c.close()
        return result
    }

    override
    fun getPurchasedHistoryList(): Collection<PurchaseManager.PurchasedHistoryItem> {
        val result = ArrayList<PurchaseManager.PurchasedHistoryItem>()
        val c = db.query(
            PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS,
            null, null, null, null, null
        )
        // Only PURCHASED orders are returned, and rows in any other state are skipped.
        while (c.moveToNext()) {
            val state = c.getInt(2)
            if (Consts.PurchaseState.valueOf(state) == Consts.PurchaseState.PURCHASED) {
                val transactionId = c.getString(0)
                val storeItemId = c.getString(1)
                // Indices 4 to 6 are the developer payload, the market payload and the signature.
                // The purchase time at index 3 is not read.
                val payload = c.getString(4)
                val marketPayload = c.getString(5)
                val signature = c.getString(6)
                val phi = PurchaseManager.PurchasedHistoryItem(
                    transactionId, storeItemId, payload, marketPayload, signature
                )
                result.add(phi)
            }
        }
        c.close()
        return result
    }

    /**
     * Overwrites only the developer payload of the history row whose order id equals the item's
     * transactionId. Nothing changes if no row matches.
     */
    override
    fun updateEtcDataInPurchasedHistoryItem(item: PurchaseManager.PurchasedHistoryItem) {
        val v = ContentValues()
        v.put(HISTORY_DEVELOPER_PAYLOAD_COL, item.payloadData)
        val selection = "$HISTORY_ORDER_ID_COL = ?"
        db.update(PURCHASE_HISTORY_TABLE_NAME, v, selection, arrayOf(item.transactionId))
    }

    /**
     * Empties both tables but keeps their schema.
     */
    fun deleteAll() {
        db.delete(PURCHASE_HISTORY_TABLE_NAME, null, null)
        db.delete(PURCHASED_ITEMS_TABLE_NAME, null, null)
    }

    /**
     * Keeps only purchased orders whose product PurchaseManager knows and whose type is
     * COUNTABLE_ITEM. Product ids it does not know are dropped.
     */
    override fun getUnconsumedPurchaseItem(): ArrayList<PurchaseManager.UnconsumedPurchasedItem> {
        val result: ArrayList<PurchaseManager.UnconsumedPurchasedItem> =
            ArrayList<PurchaseManager.UnconsumedPurchasedItem>()
        for (phi in getPurchasedHistoryList()) {
            val item = PurchaseManager.inst().getStoreItem(phi.storeItemId)
            if (item != null) {
                if (item.itemType === PurchaseManager.StoreItemType.COUNTABLE_ITEM) {
                    result.add(PurchaseManager.UnconsumedPurchasedItem(phi))
                }
            }
        }
        return result
    }

    /**
     * Closes the database that db refers to, so this should be the last call on the object.
     */
    override fun close() {
        databaseHelper.close()
    }

    private inner class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            createPurchaseTable(db)
        }

        /**
         * The steps are separate ifs, so an old database takes each missing step in turn: from
         * version 1 both columns are added, from version 2 only signature. Existing rows get the
         * empty-string default.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                SSLog.d(
                    TAG, String.format(Locale.US, "db upgrade %d->%d",
                        oldVersion, 2)
                )
                db.execSQL(
                    "ALTER TABLE " + PURCHASE_HISTORY_TABLE_NAME + " ADD COLUMN " +
                            HISTORY_MARKET_PAYLOAD_COL + " TEXT DEFAULT '' "
                )
            }
            if (oldVersion < 3) {
                SSLog.d(
                    TAG, String.format(Locale.US, "db upgrade %d->%d",
                        oldVersion, 3)
                )
                db.execSQL(
                    "ALTER TABLE " + PURCHASE_HISTORY_TABLE_NAME + " ADD COLUMN " +
                            HISTORY_SIGNATURE_COL + " TEXT DEFAULT '' "
                )
            }
        }

        /**
         * Builds the version 3 schema directly, so a fresh install never goes through onUpgrade. A
         * new column must be added both here and as an onUpgrade step.
         */
        private fun createPurchaseTable(db: SQLiteDatabase) {
            db.execSQL(
                ("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                        + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                        + HISTORY_STATE_COL + " INTEGER, "
                        + HISTORY_PRODUCT_ID_COL + " TEXT, "
                        + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                        + HISTORY_MARKET_PAYLOAD_COL + " TEXT DEFAULT '', "
                        + HISTORY_SIGNATURE_COL + " TEXT DEFAULT '', "
                        + HISTORY_PURCHASE_TIME_COL + " INTEGER)")
            )
            db.execSQL(
                ("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                        + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                        + PURCHASED_QUANTITY_COL + " INTEGER)")
            )
        } // createPurchaseTable
    } // class DatabaseHelper

    companion object {
        private const val TAG = "DBForGoogleV3"
        /**
         * Raising this makes onUpgrade run on existing databases, with their stored version passed
         * as oldVersion.
         */
        private const val DATABASE_VERSION = 3
        private const val DATABASE_NAME = "ssiapforgoogle.db"
        private const val PURCHASE_HISTORY_TABLE_NAME = "history"
        const val HISTORY_ORDER_ID_COL = "_id"
        const val HISTORY_PRODUCT_ID_COL = "productId"
        const val HISTORY_STATE_COL = "state"
        const val HISTORY_PURCHASE_TIME_COL = "purchaseTime"
        const val HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload"
        const val HISTORY_MARKET_PAYLOAD_COL = "marketPayload"
        const val HISTORY_SIGNATURE_COL = "signature"
        /**
         * This order fixes the cursor indices used above: 0 order id, 1 product id, 2 state, 3
         * purchase time, 4 to 6 the payloads and signature.
         */
        private val HISTORY_COLUMNS = arrayOf(
            HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL,
            HISTORY_MARKET_PAYLOAD_COL, HISTORY_SIGNATURE_COL
        )

        private const val PURCHASED_ITEMS_TABLE_NAME = "purchased"
        const val PURCHASED_PRODUCT_ID_COL = "_id"
        const val PURCHASED_QUANTITY_COL = "quantity"
        /**
         * Index 0 is product id and index 1 is quantity, as getPurchasedItemList reads them.
         */
        private val PURCHASED_COLUMNS = arrayOf(
            PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL
        )
    } // companion object
} // DBForGoogleV3
