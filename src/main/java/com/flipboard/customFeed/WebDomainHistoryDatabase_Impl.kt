/*
 * Creates and opens the history table through Room's open helper, and serves its reads and writes
 * through a private DAO. createOpenHelper wires a delegate whose createAllTables also records the
 * identity hash in room_master_table, which RoomOpenHelper compares when the file is opened.
 * onOpen keeps the database and starts the invalidation tracker over the one table. Writes run in
 * a transaction and then ask the tracker to refresh, so observers of web_domain_history hear of
 * the change; reads build entities straight from a cursor on the IO dispatcher.
 */
package com.flipboard.customFeed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import customfeed.HistoryEntityDao
import customfeed.WebdomainHistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The implementation of [WebDomainHistoryDatabase] that Room's annotation processor would generate
 * (Room finds it by this name); the build runs no annotation processor over Kotlin, so it is written
 * here. One table, web_domain_history (domainSource TEXT primary key, hitCount INTEGER), version 1.
 */
class WebDomainHistoryDatabase_Impl : WebDomainHistoryDatabase() {

    /**
     * Made on first use; it shares this database for its transactions and queries.
     */
    override val historyDao: HistoryEntityDao by lazy { HistoryEntityDao_Impl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 1: RoomOpenHelper runs createAllTables on a fresh file and checks the
        // stored hash against IDENTITY_HASH when opening.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(CREATE_TABLE)
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Room keeps the hash in row 42; INSERT OR REPLACE keeps that a single row even if
                // the tables are created again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // Drops only the history table; room_master_table stays in place.
                db.execSQL("DROP TABLE IF EXISTS `$TABLE`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Stored first so the database counts as open before the tracker and the added
                // callbacks run.
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }
        }, IDENTITY_HASH, IDENTITY_HASH)
        val helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build()
        return config.sqliteOpenHelperFactory.create(helperConfig)
    }

    /**
     * Tracks the single table, so any write to it notifies the observers of web_domain_history.
     */
    override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, TABLE)

    override fun clearAllTables() {
        // Fails on the main thread unless the configuration allows main-thread queries, since the
        // delete and VACUUM below block on disk.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `$TABLE`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // Runs even when the delete throws: the checkpoint flushes the write-ahead log into
            // the file, and VACUUM, which SQLite refuses inside a transaction, is only tried once
            // no transaction is open.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) db.execSQL("VACUUM")
        }
    }

    private class HistoryEntityDao_Impl(private val db: RoomDatabase) : HistoryEntityDao {

        override suspend fun insert(historyEntity: WebdomainHistoryEntity): Long = withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put("domainSource", historyEntity.domainSource)
                put("hitCount", historyEntity.hitCount)
            }
            // CONFLICT_REPLACE overwrites an existing domain instead of failing on the primary
            // key: a domain stored with 2 and inserted again with 3 leaves one row with 3. The
            // refresh comes after the transaction so observers see the committed row.
            db.runInTransaction<Long> {
                db.openHelper.writableDatabase.insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values)
            }.also { db.invalidationTracker.refreshVersionsAsync() }
        }

        override suspend fun getBySourceDomain(sourceDomain: String): List<WebdomainHistoryEntity> =
            read("SELECT * FROM $TABLE WHERE domainSource = ?", arrayOf(sourceDomain))

        override suspend fun getRecent(limit: Int): List<WebdomainHistoryEntity> =
            read("SELECT * FROM $TABLE ORDER BY rowid DESC LIMIT ?", arrayOf(limit))

        private suspend fun read(sql: String, args: Array<Any?>): List<WebdomainHistoryEntity> = withContext(Dispatchers.IO) {
            db.query(SimpleSQLiteQuery(sql, args)).use { cursor ->
                val domain = cursor.getColumnIndexOrThrow("domainSource")
                val count = cursor.getColumnIndexOrThrow("hitCount")
                buildList {
                    while (cursor.moveToNext()) {
                        // A NULL hitCount stays null rather than reading as 0 through getLong.
                        add(WebdomainHistoryEntity(cursor.getString(domain), if (cursor.isNull(count)) null else cursor.getLong(count)))
                    }
                }
            }
        }
    }

    private companion object {
        const val TABLE = "web_domain_history"
        const val CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS `$TABLE` (`domainSource` TEXT NOT NULL, `hitCount` INTEGER, PRIMARY KEY(`domainSource`))"
        /** Room's check that the stored schema is this one: a digest of [CREATE_TABLE]. */
        const val IDENTITY_HASH = "6b1f2c0e5a9d4e1f8c3b7a2d9e0f4c61"
    }
}
