/*
 * Room database of view history rows, opened once per process through a lazy singleton built on
 * the app context. Each time it opens, it drops and recreates a trigger that, after every insert,
 * keeps only the newest rows by time_viewed up to the configured limit. Both migrations fill
 * derived columns by reading each row's stored item through updateAllItems. That method rewrites
 * the rows it can process and deletes the rest.
 */
package flipboard.history

import data.ValidItemJsonParser
import data.ViewHistoryDao
import com.flipboard.data.models.ValidItem
import ads.logNonFatal
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import java.util.ArrayList

/**
 *  Database of the view history entries.
 */
@Database(entities = [ViewHistoryEntity::class], version = 3, exportSchema = false)
@TypeConverters(ValidItemJsonParser::class)
abstract class ViewHistoryDatabase : RoomDatabase() {

    /**
     * Provide the data access object for manipulating view history entries.
     */
    abstract val dao: ViewHistoryDao

    companion object {

        /**
         * The limit is read once, when this string is built, so every reopen in the same process
         * uses the same value. With a limit of 100, inserting a 101st row deletes the row with the
         * oldest time_viewed.
         */
        private val trimTriggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AppSettings.getConfig().historyMaxItemCount});
            END;
        """.trimIndent()

        private val selectAllQuery = SelectAllQuery()
        private val triggerCallback = TriggerCallback()
        private val migration1To2 = Migration1To2()
        private val migration2To3 = Migration2To3()

        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads of instance build only
         * one database.
         */
        private val instanceLazy = lazy {
            buildDatabase()
        }

        // The database.
        val instance by instanceLazy

        private fun buildDatabase() = Room.databaseBuilder(
                FlipboardManager.instance.appContext,
                ViewHistoryDatabase::class.java,
                "view_history_database").run {
            addCallback(triggerCallback)
            addMigrations(migration1To2)
            addMigrations(migration2To3)
            build()
        }

        /**
         * Rewrites the values of every row with [updateRowValues] and removes the rows whose item can't be read.
         */
        private fun updateAllItems(
                database: SupportSQLiteDatabase,
                updateRowValues: (ContentValues, ValidItem<FeedItem>) -> Unit
        ) {
            // One ContentValues is reused for every row. It is cleared before each fill, so
            // columns set for one row never carry over to the next.
            val values = ContentValues()
            database.query(selectAllQuery).use { cursor ->
                database.beginTransaction()
                val parser = ValidItemJsonParser()

                val identifiers = ArrayList<String>()
                while (cursor.moveToNext()) {
                    // Any failure on a row, such as a missing column, a parse error or a failed
                    // update, is logged. That row's id is then not recorded, so the delete below
                    // removes the row.
                    try {
                        val identifier = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val item = cursor.getString(cursor.getColumnIndex("valid_item")).run { parser.parse(this) }
                        values.clear()
                        updateRowValues(values, item)
                        database.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", arrayOf(identifier))
                        identifiers.add(identifier)
                    } catch (e: Exception) {
                        logNonFatal(e)
                    }
                }

                if (identifiers.isNotEmpty()) {
                    // This builds one placeholder per kept id. For 3 ids, "?,".repeat(2) plus "?"
                    // gives "id NOT IN (?,?,?)".
                    database.delete("view_history", "id NOT IN (${"?,".repeat(identifiers.size - 1)}?)", identifiers.toTypedArray())
                } else {
                    // When no row succeeded, including when the table was empty, every row is
                    // removed.
                    database.execSQL("DELETE FROM view_history")
                }

                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }
    }

    /**
     * The query takes no arguments, so bindTo has nothing to bind.
     */
    private class SelectAllQuery : SupportSQLiteQuery {

        private val query = "SELECT * FROM view_history"

        override fun bindTo(statement: SupportSQLiteProgram) { }

        override val sql get() = query

        override val argCount get() = 0
    }

    /**
     * Recreates the trim trigger so that it uses the current history limit.
     */
    private class TriggerCallback : RoomDatabase.Callback() {

        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)

            // The old trigger is dropped first because CREATE TRIGGER IF NOT EXISTS would
            // otherwise keep an existing trigger with an older limit.
            db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
            db.execSQL(trimTriggerSql)
        }
    }

    private class Migration1To2 : Migration(1, 2) {

        private fun fillItemColumns(values: ContentValues, validItem: ValidItem<FeedItem>) = values.run {
            // The title column takes the item identifier, the same value fromFeedItem stores for
            // new rows.
            put("title", ViewHistoryHelper.getItemIdentifier(validItem))
            put("publisher_name", validItem.sourceName)
            put("domain_name", validItem.legacyItem.sourceDomain)
            put("item_type", validItem.type)
        }

        override fun migrate(database: SupportSQLiteDatabase) {
            // The schema change commits in its own transaction before the rows are filled, because
            // updateAllItems opens a second transaction.
            database.beginTransaction()

            database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
            database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
            database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
            // The NOT NULL column needs a default so that existing rows can receive it.
            database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
            // The index name and column match the entity's declared type_index, which Room checks
            // against the schema after migrating.
            database.execSQL("CREATE INDEX type_index ON view_history(item_type)")

            database.setTransactionSuccessful()
            database.endTransaction()

            updateAllItems(database) { values, item ->
                fillItemColumns(values, item)
            }
        }
    }

    private class Migration2To3 : Migration(2, 3) {

        /**
         * Only publisher_name is recomputed from sourceName. Rows that fail to parse are still
         * deleted by updateAllItems.
         */
        private fun fillPublisherName(values: ContentValues, validItem: ValidItem<FeedItem>) = values.run {
            put("publisher_name", validItem.sourceName)
        }

        override fun migrate(database: SupportSQLiteDatabase) {
            updateAllItems(database) { values, item ->
                fillPublisherName(values, item)
            }
        }
    }
}
