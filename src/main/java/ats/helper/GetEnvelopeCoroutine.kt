/*
 * Fetches an envelope for a given identifier and reports the outcome through notifyEnvelopeResult.
 * Control passes through a country check, then loads and stores the legal rule, then checks
 * consent. A failing country or consent check throws IllegalArgumentException, which the catch
 * blocks turn into an AtsException result. Email, phone and custom identifiers go as a hashes map
 * to sendIdentifierEnvelope with a numeric type code. An existing envelope goes straight to
 * envelopeService.
 */
package ats.helper

import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREnvelopeIdentifier
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LRPhoneIdentifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import flipboard.util.Logger

internal suspend fun LRAtsManagerHelper.getEnvelope(data: LRIdentifierData) {
    // The whole body runs on Dispatchers.IO, including the notifyEnvelopeResult calls made here.
    withContext(Dispatchers.IO) {

        // Fallback message when a caught exception has a null localizedMessage.
        val unknownError = "Unknown error occurred!"

        try {
            // perform checks if the country is enabled for the placement
            val isCountryEnabled = isCountryEnabled()
            if (!isCountryEnabled) {
                // device country is not supported in this placement
                throw IllegalArgumentException("Device country is not enabled in ATS placement.")
            }

            // device country is supported in this placement

            // load the legal rule
            val rule = loadLegalRule()

            // store the rule
            setLegalRule(rule)

            // The rule is stored before consent is checked, so legalRule is set even when consent
            // is missing.
            val hasConsent = hasConsent(rule)
            Logger.debug(this, "Consent present: $hasConsent")

            if (hasConsent) {
                // Only these four identifier kinds produce a notification in this branch.
                when (data) {
                    is LREmailIdentifier -> {
                        // Empty strings are mapped to null so a missing hash is always null. For
                        // example, sha1 = "" with sha256 set gives SHA-1 null, SHA-256 set and MD5
                        // null.
                        val hashes = hashMapOf(
                            "SHA-1" to if (data.sha1.isNullOrEmpty()) null else data.sha1,
                            "SHA-256" to if (data.sha256.isNullOrEmpty()) null else data.sha256,
                            "MD5" to if (data.md5.isNullOrEmpty()) null else data.md5
                        )
                        sendIdentifierEnvelope(hashes, 4, data)
                    }
                    // phone
                    is LRPhoneIdentifier -> {
                        // Phone identifiers carry only SHA-1, passed through without the
                        // empty-to-null mapping used for emails.
                        val hashes = hashMapOf("SHA-1" to data.sha1)
                        sendIdentifierEnvelope(hashes, 11, data)
                    }
                    // custom
                    is LRCustomIdentifier -> {
                        // Stored under the CustomId key, which getEnvelopeForIdentifierInner reads
                        // back.
                        val hashes = hashMapOf("CustomId" to data.customId)
                        sendIdentifierEnvelope(hashes, 15, data)
                    }
                    // envelope
                    is LREnvelopeIdentifier -> {
                        // envelope identifier
                        val envelope: Envelope? = envelopeService()?.fetchEnvelope(
                            envelopeRequest = Envelope(data.envelope),
                            legalRule = legalRule,
                            location = locationProvider()?.getGeolocation(),
                            calledByApp = "//${(context?.packageName ?: "")}"
                        )

                        // A null envelope, including when envelopeService() is null, is reported
                        // as an error instead of being thrown.
                        if (null != envelope) {
                            notifyEnvelopeResult(envelope, null, data)
                        } else {
                            notifyEnvelopeResult(
                                null,
                                AtsException("Unable to get the envelope for identifier."),
                                data
                            )
                        }
                    }
                }
            } else {
                // no consent present
                throw IllegalArgumentException("No consent provided by user!")
            }

        } catch (err: CancellationException) {
            // This catch comes before the generic Exception catch, so cancellation only logs and
            // sends listeners no result.
            Logger.debug(this, "Consent check has been canceled.")
        } catch (err: IllegalArgumentException) {
            // Country and consent failures land here, and their message becomes the AtsException
            // passed to listeners.
            Logger.error(this, err.localizedMessage)
            notifyEnvelopeResult(
                null,
                AtsException(err.localizedMessage ?: unknownError),
                data
            )
        } catch (err: Exception) {
            // Any other exception from the calls above is reported to listeners the same way.
            Logger.error(this, err.localizedMessage)
            notifyEnvelopeResult(null, AtsException(err.localizedMessage ?: unknownError), data)
        }
    }
}
