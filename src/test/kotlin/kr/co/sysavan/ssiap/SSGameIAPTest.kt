/*
 * Runs the in-app purchase flow end to end under Robolectric against a test BillingClient whose
 * catalog, owned list, checkout function and setup response code each test sets before acting. A
 * test calls into SSGameIAP, and then await pumps the main looper, drives the GoogleStoreV3
 * activities the code starts and finishes, and returns the nth native callback that NativeRecorder
 * saw. Purchases are signed with an RSA key pair made once for the class, and its public key is
 * what initializeSSGameIAP gets. The shared orders counter names each order "GPA.n", so an
 * assertion on it must come right after the signed call that used it.
 */
package kr.co.sysavan.ssiap

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import host.NativeRecorder
import host.ServiceApiStandIn
import host.Start
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.function.Function
import kr.co.sysavan.SSGameIAP
import kr.co.sysavan.SSGamePatcher
import kr.co.sysavan.ssiap.db.DBForGoogleV3
import kr.co.sysavan.ssiap.googlemarketv3.Consts
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.wordpower_android.AppActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SSGameIAPTest {
    /**
     * The launched game activity; its application reports started activities and owns the database
     * path.
     */
    private lateinit var host: AppActivity
    /**
     * The store activity that await is driving, or null when none is open; it is kept between
     * await calls because a store started in one call may finish in a later one.
     */
    private var store: ActivityController<GoogleStoreV3>? = null

    @Before
    fun start() {
        // BillingClient keeps its setup in static fields, so each one is reset here to keep one
        // test's catalog, owned purchases or checkout out of the next.
        BillingClient.catalog.clear()
        BillingClient.owned.clear()
        // A checkout that returns null is how a test leaves the purchase unpaid, which the code
        // reports as cancelled.
        BillingClient.checkout = Function { null }
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK
        // Micros are millionths of the price, so 1500000 is the 1.50 that the product info
        // reports.
        product("gem", "Gems", "$1.50", 1500000)
        product("noads", "No ads", "$2.99", 2990000)
        // Cleared so that await counts only the callbacks made by this test.
        NativeRecorder.clear()
        host = Start.launch()
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle(publicKey))
    }

    @Test
    fun setUpOpensTheStoreDb() {
        assertTrue(PurchaseManager.inst().getDatabase() is DBForGoogleV3)
        assertTrue(host.getDatabasePath("ssiapforgoogle.db").exists())
    }

    @Test
    fun productInfoComesForEachProductTheStoreKnows() {
        // "unknown" has no catalog entry, so only "gem" can produce a result.
        SSGameIAP.requestProducts("""["gem","unknown"]""")
        val info = await("SSGameIAP_ProductInfoResult")
        // "1.50" is 1500000 micros divided by one million, followed by the currency and the
        // country.
        assertEquals(listOf("gem", "Gems", "$1.50", "1.50", "USD", "US"), info.args)
        assertEquals("GLThread", info.thread)
        // A single recorded call shows that the unknown SKU produced no row of its own.
        assertEquals(1, NativeRecorder.calls("SSGameIAP_ProductInfoResult").size)
    }

    @Test
    fun paidConsumableIsConsumedBeforeSuccessIsReported() {
        paid()
        assertTrue(SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1))
        val result = await("SSGameIAP_PurchaseProductResult")
        assertEquals(listOf("gem", 1), result.args)
        assertEquals("GLThread", result.thread)
        // An empty owned list means the consumable was consumed at the store before code 1 came
        // back.
        assertTrue(BillingClient.owned.isEmpty())
        // The purchase row is gone from the local history once the consume succeeds.
        assertTrue(PurchaseManager.inst().getDatabase()!!.getPurchasedHistoryList().isEmpty())
        // orders still holds the number of the purchase just made, so the validation JSON carries
        // that order id.
        assertEquals("GPA.$orders", JSONObject(SSGameIAP.getPurchaseValidationJson()).getString("transactionId"))
    }

    @Test
    fun purchaseEndsByTheStoreAnswer() {
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1)
        assertEquals(listOf("gem", 0), await("SSGameIAP_PurchaseProductResult").args) // unpaid: cancelled
        assertEquals("", SSGameIAP.getPurchaseValidationJson())

        // A SKU with no catalog entry fails with code 3, and it is the second result of this test.
        SSGameIAP.purchaseItem("unknown", "?", "$1", 1)
        assertEquals(listOf("unknown", 3), await("SSGameIAP_PurchaseProductResult", 2).args)

        // a purchase still pending payment is not a success, and nothing is recorded for it
        BillingClient.checkout = Function { signed(it.sku, Purchase.PurchaseState.PENDING) }
        // PENDING leads to code 3 rather than 1.
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1)
        assertEquals(listOf("gem", 3), await("SSGameIAP_PurchaseProductResult", 3).args)
        assertTrue(PurchaseManager.inst().getDatabase()!!.getPurchasedHistoryList().isEmpty())

        // Each signed call raises orders, so these owned purchases get their own order ids.
        BillingClient.owned.add(signed("noads"))
        BillingClient.owned.add(signed("gem"))
        // An owned non-consumable reports success (1) without a new checkout, and its row is
        // restored.
        SSGameIAP.purchaseItem("noads", "No ads", "$2.99", 2)
        assertEquals(listOf("noads", 1), await("SSGameIAP_PurchaseProductResult", 4).args)
        // gem is owned here with no local row, which ends in failure (3); compare the test where a
        // local row exists and the leftover is consumed.
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1)
        assertEquals(listOf("gem", 3), await("SSGameIAP_PurchaseProductResult", 5).args)
        assertTrue("owned row restored", "noads" in PurchaseManager.inst().purchasedStoreItemIds)

        // When the billing setup fails, the purchase ends with code 3.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        SSGameIAP.purchaseItem("noads", "No ads", "$2.99", 2)
        assertEquals(listOf("noads", 3), await("SSGameIAP_PurchaseProductResult", 6).args)

        // After switching to the Amazon config, this Google purchase call reports failure.
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForAmazon())
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1)
        assertEquals(listOf("gem", 3), await("SSGameIAP_PurchaseProductResult", 7).args)
    }

    @Test
    fun restoreReportsTheOwnedItemsWithAValidSignature() {
        paid()
        SSGameIAP.purchaseItem("noads", "No ads", "$2.99", 2)
        assertEquals(listOf("noads", 1), await("SSGameIAP_PurchaseProductResult").args)
        // The non-consumable stays owned and is acknowledged, not consumed.
        assertTrue(BillingClient.owned.single().isAcknowledged)
        // This copies gem's JSON with the signature "bad", so it fails verification and is left
        // out of the restore.
        BillingClient.owned.add(Purchase(signed("gem").originalJson, "bad"))
        SSGameIAP.restoreNonConsumableItems()
        val result = await("SSGameIAP_RestoreProductResult")
        // The restore result is a JSON array string of SKUs, followed by code 2.
        assertEquals(listOf("""["noads"]""", 2), result.args)
        assertEquals("GLThread", result.thread)
    }

    @Test
    fun restoreWithNothingOwnedOrNoStore() {
        SSGameIAP.restoreNonConsumableItems()
        // Nothing owned still answers 2 with an empty array.
        assertEquals(listOf("[]", 2), await("SSGameIAP_RestoreProductResult").args)

        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        SSGameIAP.restoreNonConsumableItems()
        // A failed billing setup answers 3 with an empty array.
        assertEquals(listOf("[]", 3), await("SSGameIAP_RestoreProductResult", 2).args)

        // With no publishing store set, restore answers 3 without reaching billing.
        SSGameIAP.publishingStore = null
        SSGameIAP.restoreNonConsumableItems()
        assertEquals(listOf("[]", 3), await("SSGameIAP_RestoreProductResult", 3).args)
    }

    @Test
    fun consumableLeftByAnEarlierRunIsConsumedBeforeTheNextPurchase() {
        // Recreates a gem purchase from an earlier run: it is owned at the store and has a
        // PURCHASED row in the local database.
        val left = signed("gem")
        BillingClient.owned.add(left)
        (PurchaseManager.inst().getDatabase() as DBForGoogleV3).updatePurchase(left.orderId, "gem",
            Consts.PurchaseState.PURCHASED, left.purchaseTime, "", left.originalJson, left.signature)
        paid()
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1)
        assertEquals(listOf("gem", 1), await("SSGameIAP_PurchaseProductResult").args)
        // Both the leftover and the new gem were consumed.
        assertTrue(BillingClient.owned.isEmpty())
    }

    @Test
    fun purchaseStepsReachTheWebLog() {
        // The patch has to complete before the web log is pointed at the same server.
        val server = Start.servePatch(14.0, emptyMap())
        SSGamePatcher.initPatcher("1", "1")
        NativeRecorder.await("onPatchComplete", 30_000)
        // Records the web-log posts that reach the server.
        val api = ServiceApiStandIn.on(server)
        SSWebLog.inst().setServerUrl(server.url() + "/q.php")
        // This first, cancelled purchase shows whether the cancel path writes any logged steps.
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1) // unpaid: cancelled
        await("SSGameIAP_PurchaseProductResult")
        paid()
        SSGameIAP.purchaseItem("gem", "Gems", "$1.50", 1)
        assertEquals(listOf("gem", 1), await("SSGameIAP_PurchaseProductResult", 2).args)

        // Keyed by event name, so a later row with the same event replaces an earlier one.
        val events = HashMap<String, JSONObject>()
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until all three button events have arrived.
        while (events.keys != setOf("lb_btn", "rb_btn", "cb_btn") && System.currentTimeMillis() < end) {
            if (!SSWebLog.inst().bSending) SSWebLog.inst().sendLogToServer() // rows queued during a post go with the next
            Thread.sleep(50)
            // The server thread records the posts, so the list is read while holding its lock.
            synchronized(api) { api.webLogs.flatMap { p -> p.getJSONArray("log").let { l -> (0 until l.length()).map { l.getJSONObject(it) } } } }
                .filter { it.getString("event").endsWith("_btn") }.forEach { events[it.getString("event")] = it }
        }
        assertEquals(setOf("lb_btn", "rb_btn", "cb_btn"), events.keys)
        // rb_btn carries the SKU as uid and sid and the order id as tid.
        assertEquals(listOf("gem", "GPA.$orders", "gem"), events.getValue("rb_btn").let { listOf(it["uid"], it["tid"], it["sid"]) })
        assertEquals("GPA.$orders", events.getValue("cb_btn")["tid"])
    }

    @Test
    fun storeRecreatedWithNoProgressBarShowsNone() {
        // Recreating the store without a progress bar must not leave a dialog showing.
        Robolectric.buildActivity(GoogleStoreV3::class.java).setup().recreate()
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Registers a product whose SkuDetails JSON has a fixed USD currency.
     */
    private fun product(sku: String, title: String, price: String, micros: Long) {
        BillingClient.catalog[sku] = SkuDetails(JSONObject().put("productId", sku).put("title", title)
            .put("price", price).put("price_amount_micros", micros).put("price_currency_code", "USD").toString())
    }

    /** Test code alone makes the billing flow go through: it sells a signed purchase. */
    private fun paid() {
        // Every checkout from now on returns a newly signed PURCHASED purchase for the requested
        // SKU.
        BillingClient.checkout = Function { signed(it.sku) }
    }

    /** Drives the store activities that the code starts and closes until `name` is called `count` times. */
    private fun await(name: String, count: Int = 1): NativeRecorder.Call {
        // The whole wait fails after 20 s.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread, which is where the store code answers.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(host.application).nextStartedActivity?.let {
                // An activity the code started is built and set up here, so its lifecycle and
                // billing steps actually run.
                store = Robolectric.buildActivity(GoogleStoreV3::class.java, it).setup()
            }
            // A store that called finish is taken down and released, which leaves room for the
            // next started one.
            store?.takeIf { it.get().isFinishing }?.let {
                it.pause().stop().destroy()
                store = null
            }
            val calls = NativeRecorder.calls(name)
            // Returns the count-th call: await(name, 3) gives calls[2].
            if (calls.size >= count) return calls[count - 1]
            Thread.sleep(20)
        }
        fail("$name not called $count times")
        // fail returns normally as far as Kotlin knows, so this throw is what gives the function
        // its return type.
        throw AssertionError()
    }

    companion object {
        /**
         * The 1024-bit key pair is generated once, when the companion is first used.
         */
        private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        /**
         * RSA public keys encode as X.509 DER; that encoding in Base64 is the key the IAP config
         * receives.
         */
        private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        /**
         * Shared by all tests in the class; it only ever grows.
         */
        private var orders = 0

        /**
         * Each call increases orders by one and builds JSON with order id "GPA.n" and token
         * "token-n", so the first call gives "GPA.1". The JSON's UTF-8 bytes are then signed with
         * SHA1withRSA and the signature is Base64-encoded.
         */
        fun signed(sku: String, state: Int = Purchase.PurchaseState.PURCHASED): Purchase {
            orders++
            val json = JSONObject().put("orderId", "GPA.$orders").put("productIds", JSONArray().put(sku))
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                .put("purchaseToken", "token-$orders").toString()
            val signature = Signature.getInstance("SHA1withRSA").apply {
                initSign(keys.private)
                update(json.toByteArray())
            }.sign()
            return Purchase(json, Base64.getEncoder().encodeToString(signature))
        }
    }
}
