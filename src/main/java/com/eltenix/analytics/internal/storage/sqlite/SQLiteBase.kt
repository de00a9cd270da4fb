/*
 * Opens the SDK's SQLite database and builds its schema by running the steps of SQLiteContracts in
 * version order. Creates use IF NOT EXISTS, and column additions check the existing columns first,
 * so a fresh install and an upgrade run the same sequence.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteBase(context: Context, private val sqlContract: SQLiteContracts) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at " + db.path, null)

        sqlContract.createTables().forEach { db.execSQL(it) }
        sqlContract.updateV3(db).forEach { db.execSQL(it) }
        sqlContract.updateV4().forEach { db.execSQL(it) }
        // updateV5 runs its own statements and returns nothing. Each later step needs the tables
        // made before it; updateV9 queries the table that updateV8 creates.
        sqlContract.updateV5(db)
        sqlContract.updateV6(db).forEach { db.execSQL(it) }
        sqlContract.updateV7().forEach { db.execSQL(it) }
        sqlContract.updateV8().forEach { db.execSQL(it) }
        sqlContract.updateV9(db).forEach { db.execSQL(it) }
    }

    /**
     * Replays the full sequence for any oldVersion, because every step skips what already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * The empty body stops SQLiteOpenHelper's default downgrade handling, which throws.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * Raising this makes existing installs go through onUpgrade on their next open.
         */
        const val DATABASE_VERSION = 9
        const val DATABASE_NAME = "eltenix.db"
    }
}
