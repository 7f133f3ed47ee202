/*
 * Room database with one table of WebdomainHistoryEntity rows at schema version 1, read and
 * written through historyDao. The companion builds a single instance on the first read of
 * instance, using the application context from FlipboardManager and the file name
 * web_domain_database.
 */
package com.flipboard.customFeed

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import customfeed.HistoryEntityDao
import customfeed.WebdomainHistoryEntity
import flipboard.service.FlipboardManager

@Database(
    entities = [WebdomainHistoryEntity::class],
    exportSchema = false,
    version = 1
)
abstract class WebDomainHistoryDatabase : RoomDatabase() {

    abstract val historyDao: HistoryEntityDao

    companion object {
        // The database is built on first access.
        private val lazyInstance = lazy(::buildDatabase)

        val instance: WebDomainHistoryDatabase
            get() = lazyInstance.value

        private fun buildDatabase(): WebDomainHistoryDatabase {
            val context = FlipboardManager.instance.appContext

            val builder = Room.databaseBuilder(context, WebDomainHistoryDatabase::class.java, "web_domain_database")
            return builder.build()
        }
    }

}
