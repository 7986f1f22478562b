/*
 * Declares the store-specific hooks: creating the database, the publishing store, setup at
 * application start and the store activity class.
 */
package kr.co.sysavan.ssiap

import android.content.Context
import kr.co.sysavan.ssiap.db.DBBase

interface IStoreImpl {
    fun createDB(context: Context?): DBBase?
    val publishingStore: PurchaseManager.PublishingStore
    fun onInitializeFromApplicationStart(context: Context?)
    fun getStoreActivityClass(context: Context?): Class<*>?
}
