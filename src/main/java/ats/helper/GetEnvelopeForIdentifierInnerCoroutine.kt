/*
 * Reads the SHA-1, SHA-256, MD5 and CustomId entries from a hashes map keyed like those
 * getEnvelope builds. It asks envelopeService for an envelope and writes it into the ObjectRef.
 * Absent keys become null arguments.
 */
package ats.helper

import com.selmemex.ats.model.Envelope
import kotlin.jvm.internal.Ref

internal suspend fun LRAtsManagerHelper.getEnvelopeForIdentifierInner(
    result: Ref.ObjectRef<Envelope?>,
    hashes: HashMap<String, String?>,
    identifierType: Int
) {
    val sha1 = hashes["SHA-1"]
    val sha256 = hashes["SHA-256"]
    val md5 = hashes["MD5"]
    val customId = hashes["CustomId"]
    val envelope: Envelope? = envelopeService()?.fetchEnvelopeForIdentifier(
        sha1 = sha1,
        sha256 = sha256,
        md5 = md5,
        customId = customId,
        identifierType = identifierType,
        legalRule = legalRule,
        location = locationProvider()?.getGeolocation(),
        packageName = "//${(context?.packageName ?: "")}"
    )
    // Null is written when no service exists or the fetch returns nothing.
    result.element = envelope
}
