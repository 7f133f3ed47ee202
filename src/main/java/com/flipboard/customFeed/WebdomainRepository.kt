/*
 * Counts how often each web domain source is added and answers lookups from that history through
 * the shared WebDomainHistoryDatabase.
 */
package com.flipboard.customFeed

import customfeed.WebdomainHistoryEntity
import flipboard.service.AppSettings

class WebdomainRepository {
    private val database: WebDomainHistoryDatabase = WebDomainHistoryDatabase.instance

    suspend fun addDomain(domainSource: String) {
        val historyDao =database.historyDao
        val previousSubmission=historyDao.getBySourceDomain(domainSource).firstOrNull()
        // A domain stored with hitCount 2 is written again with 3, and one with no row starts at
        // 1.
        val newCount = previousSubmission?.hitCount?.plus(1)?:1
        historyDao.insert(WebdomainHistoryEntity(domainSource = domainSource, hitCount = newCount))
    }


    suspend fun getClosestDomains(query: String, limit: Int): List<String> {
        // Only the 150 rows from getRecent are searched, with a case-sensitive substring match
        // that skips domains on muteImmuneDomainList; the first limit matches are returned.
        return database.historyDao.getRecent(150).filter {
            it.domainSource.contains(query) && !AppSettings.instance.muteImmuneDomainList.contains(it.domainSource)
        }.take(limit).map { it.domainSource }
    }


    suspend fun getDomainRecommendations(limit: Int): List<String> {
        return database.historyDao.getRecent(limit).map { it.domainSource }
    }

}
