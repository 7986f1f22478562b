/*
 * Owns the SQLite file that holds event history rows with text event id, data and timestamp
 * columns. Any version upgrade drops the event table and recreates it empty.
 */
package kr.co.sysavan.sspatcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SSPatcherDBHelper(context: Context) : SQLiteOpenHelper(context, fileName, null, ver) {

    override fun onCreate(db: SQLiteDatabase) {
        var sql: String
        sql = String.format("CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );", eventHistoryTableName)
        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS " + eventHistoryTableName)
        this.onCreate(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
    }

    companion object {
        private const val fileName = "sspatcher.db"
        /**
         * Raising this number triggers onUpgrade on existing installs, which discards all stored
         * event history.
         */
        private const val ver = 2

        const val eventHistoryTableName = "event"

        const val ActDelete = 0x00000001
        const val ActInsert = 0x00000002
        const val ActUpdate = 0x00000003
        const val ActInsertOrUpdate = 0x00000004
    }
}
