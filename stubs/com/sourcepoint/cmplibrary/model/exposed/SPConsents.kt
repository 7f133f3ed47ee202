// Stand-in for the Sourcepoint consent SDK (not served here): the user's stored consents, per
// campaign (null where the campaign has none).
package com.sourcepoint.cmplibrary.model.exposed

class SPConsents(
    val gdpr: SPGDPRConsent? = null,
    val usNat: SpUsNatConsent? = null,
)

class SPGDPRConsent(val consent: GDPRConsent)

/** [euconsent]: the IAB TCF consent string. */
class GDPRConsent(val euconsent: String)

class SpUsNatConsent(val consent: UsNatConsent)

/** [gppData]: the IAB GPP values, by key (e.g. "IABGPP_HDR_GppString", "IABUSPrivacy_String"). */
class UsNatConsent(val gppData: Map<String, Any?>)
