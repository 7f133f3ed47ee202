package flipboard.activities

import app.consent.ConsentManager
import flipboard.service.FlipboardManager

/**
 * Whether ads may use personal data: only where the privacy rules that apply (GDPR, US state
 * laws) have the user's consent on record; otherwise ads are requested as non-personalised.
 */
val FlipboardManager.isAdPersonalizationAllowed: Boolean
    get() = ConsentManager.isGdprConsentSatisfied() && ConsentManager.isUsNatConsentSatisfied()
