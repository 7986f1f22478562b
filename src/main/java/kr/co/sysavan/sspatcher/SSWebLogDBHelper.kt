/*
 * Creates and opens the SQLite database file ssweblog.db, which holds the single table weblog with
 * the two text columns _status and _data. Any change of the schema version drops the table and
 * creates it again, which discards every stored row.
 */
package kr.co.sysavan.sspatcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SSWebLogDBHelper(context : Context) : SQLiteOpenHelper(context, fileName, null, ver) {
    companion object {
        private const val fileName = "ssweblog.db"
        /**
         * Public so that code reading or writing rows can use the same table name that onCreate
         * uses.
         */
        const val tableName = "weblog"
        private const val ver = 1
    }

    public override fun onCreate(db : SQLiteDatabase) {
        val createTableQuery = String.format(
            "CREATE TABLE %s ( _status TEXT, _data TEXT );",
            tableName
        )

        db.execSQL(createTableQuery)
    }

    public override fun onUpgrade(db : SQLiteDatabase, oldVer : Int, newVer : Int) {
        db.execSQL("DROP TABLE IF EXISTS $tableName")
        onCreate(db)
    }

    public override fun onOpen(db : SQLiteDatabase) {
        super.onOpen(db)
    }
}
