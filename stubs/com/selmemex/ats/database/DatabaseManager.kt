// Stand-in for the identity-envelope (ATS) SDK's on-device database under its build-time name (the
// SDK is not served here): the identifiers it resolved and the bloom filters of its deals, kept in
// memory for the run.
package com.selmemex.ats.database

import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Identifier

class DatabaseManager {
    private val identifiers = LinkedHashMap<String, Identifier>()
    private val bloomFilters = LinkedHashMap<String, BloomFilterData>()

    /** Keeps the envelope resolved for the identifier [key]. */
    @Synchronized
    fun put(key: String, envelope: Envelope) {
        identifiers[key] = Identifier(key, envelope)
    }

    @Synchronized
    fun getIdentifiers(): List<Identifier> = identifiers.values.toList()

    @Synchronized
    fun deleteAll() {
        identifiers.clear()
    }

    @Synchronized
    fun saveBloomFilter(bloomFilterData: BloomFilterData) {
        bloomFilters[bloomFilterData.dealId] = bloomFilterData
    }

    @Synchronized
    fun getBloomFilter(dealID: String): BloomFilterData? = bloomFilters[dealID]

    @Synchronized
    fun getAllBloomFilters(): List<BloomFilterData> = bloomFilters.values.toList()

    @Synchronized
    fun removeDeal(dealID: String) {
        bloomFilters.remove(dealID)
    }

    /** Where the deal [id]'s filter file was stored once downloaded. */
    @Synchronized
    fun updateFilePath(id: String, filePath: String) {
        bloomFilters[id]?.let { bloomFilters[id] = it.copy(filePath = filePath) }
    }
}
