// Stand-in for the Sourcepoint consent SDK (not served here): the consent library's configuration
// (account, property, environment, campaigns) and its builder DSL `config { }`.
package com.sourcepoint.cmplibrary.creation

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType

class SpConfig(
    val accountId: Int,
    val propertyId: Int,
    val propertyName: String,
    val campaignsEnv: CampaignsEnv,
    val campaigns: Map<CampaignType, Set<ConfigOption>>,
)

enum class ConfigOption { SUPPORT_LEGACY_USPSTRING, TRANSITION_CCPA_AUTH }

class SpConfigDataBuilder {
    private var accountId = 0
    private var propertyId = 0
    private var propertyName = ""
    private var campaignsEnv = CampaignsEnv.PUBLIC
    private val campaigns = LinkedHashMap<CampaignType, Set<ConfigOption>>()

    fun setAccountId(accountId: Int) = apply { this.accountId = accountId }
    fun setPropertyId(propertyId: Int) = apply { this.propertyId = propertyId }
    fun setPropertyName(propertyName: String) = apply { this.propertyName = propertyName }
    fun setCampaignsEnv(campaignsEnv: CampaignsEnv) = apply { this.campaignsEnv = campaignsEnv }

    /** Adds [this] campaign with no options. */
    operator fun CampaignType.unaryPlus() {
        campaigns[this] = emptySet()
    }

    /** Adds each campaign with its options. */
    operator fun Map<CampaignType, Set<ConfigOption>>.unaryPlus() {
        campaigns.putAll(this)
    }

    fun build(): SpConfig = SpConfig(accountId, propertyId, propertyName, campaignsEnv, campaigns.toMap())
}

fun config(block: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfigDataBuilder().apply(block).build()
