// Stand-in for the Sourcepoint consent SDK (not served here): what the library keeps on the device.
// Its consent service can't be reached, so the stand-in decides here what that service would: the
// GDPR campaign applies on a device set to a country of the EEA, the UK or Switzerland; the US
// national campaign, which depends on the US state, is never known to apply. The user's answer to
// the consent message is stored per campaign.
package com.sourcepoint.cmplibrary.util

import android.content.Context
import android.content.SharedPreferences
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SpUsNatConsent
import com.sourcepoint.cmplibrary.model.exposed.UsNatConsent
import kotlinx.serialization.json.JsonPrimitive

private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("sourcepoint_consents", Context.MODE_PRIVATE)

private val gdprCountries = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
    "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
)

/** Whether [campaign] applies on this device, as the service would decide it from where the device is. */
internal fun campaignAppliesHere(context: Context, campaign: CampaignType): Boolean = when (campaign) {
    CampaignType.GDPR -> context.resources.configuration.locales[0].country.uppercase() in gdprCountries
    else -> false
}

/** Notes whether [campaign] applies, as the library does after each load. */
internal fun storeApplies(context: Context, campaign: CampaignType, applies: Boolean) {
    prefs(context).edit().putBoolean("${campaign.name}.applies", applies).apply()
}

/** Stores the user's answer [answer] ("accept_all" or "reject_all") for [campaign]. */
internal fun storeConsent(context: Context, campaign: CampaignType, answer: String) {
    prefs(context).edit().putString("${campaign.name}.consent", answer).apply()
}

internal fun storedConsent(context: Context, campaign: CampaignType): String? =
    prefs(context).getString("${campaign.name}.consent", null)

/** The user's stored consents. */
fun userConsents(context: Context): SPConsents {
    val gdpr = storedConsent(context, CampaignType.GDPR)
    val usNat = storedConsent(context, CampaignType.USNAT)
    return SPConsents(
        gdpr = gdpr?.let { SPGDPRConsent(GDPRConsent(it)) },
        usNat = usNat?.let {
            // The US privacy string: version 1, notice given, opted out of sale or not, no LSPA.
            val optedOut = if (it == "reject_all") "Y" else "N"
            SpUsNatConsent(UsNatConsent(mapOf(
                "IABGPP_HDR_GppString" to JsonPrimitive(it),
                "IABUSPrivacy_String" to JsonPrimitive("1Y${optedOut}N"),
            )))
        },
    )
}

/** Whether [campaign] applies to this user (as the consent service last said). */
fun campaignApplies(context: Context, campaign: CampaignType): Boolean =
    prefs(context).getBoolean("${campaign.name}.applies", false)

/** Removes what the library stored on the device. */
fun clearAllData(context: Context) {
    prefs(context).edit().clear().apply()
}
