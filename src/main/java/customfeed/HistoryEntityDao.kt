package customfeed

interface HistoryEntityDao {
    suspend fun insert(historyEntity: WebdomainHistoryEntity): Long

    suspend fun getBySourceDomain(sourceDomain: String): List<WebdomainHistoryEntity>

    /**
     * Returns at most limit entries.
     */
    suspend fun getRecent(limit: Int): List<WebdomainHistoryEntity>
}
