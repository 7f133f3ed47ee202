/*
 * Room data access for the web_domain_history table, which stores history rows, finds them by
 * source domain and returns the most recently inserted ones.
 */
package customfeed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryEntityDao {
    /** A domain stored before is replaced, and so becomes the most recent. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(historyEntity: WebdomainHistoryEntity): Long

    @Query("SELECT * FROM web_domain_history WHERE domainSource = :sourceDomain")
    suspend fun getBySourceDomain(sourceDomain: String): List<WebdomainHistoryEntity>

    /**
     * Sorting by rowid descending puts the latest inserts first, and limit caps how many rows come
     * back.
     */
    @Query("SELECT * FROM web_domain_history ORDER BY rowid DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<WebdomainHistoryEntity>
}
