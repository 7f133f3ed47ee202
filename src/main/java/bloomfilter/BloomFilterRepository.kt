/*
 * Exposes DatabaseManager's bloom filter, deal and identifier storage as suspend functions that
 * forward each call unchanged; when the manager is null, writes do nothing and reads return null.
 */
package bloomfilter

import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

class BloomFilterRepository(val databaseManager: DatabaseManager?) {

    suspend fun saveBloomFilter(bloomFilterData: BloomFilterData) {
        databaseManager?.saveBloomFilter(bloomFilterData)
    }

    suspend fun getBloomFilter(dealID: String) = databaseManager?.getBloomFilter(dealID)

    suspend fun getAllBloomFilters(): List<BloomFilterData>? = databaseManager?.getAllBloomFilters()

    suspend fun getIdentifiers() = databaseManager?.getIdentifiers()

    suspend fun removeDeal(dealID: String) {
        databaseManager?.removeDeal(dealID)
    }

    suspend fun updateFilePath(id: String, filePath: String) {
        databaseManager?.updateFilePath(id, filePath)
    }
}
