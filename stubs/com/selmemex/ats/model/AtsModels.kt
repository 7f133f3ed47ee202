// Stand-in for the identity-envelope (ATS) SDK's public models under the build-time names the app
// uses: the SDK is not served here. Plain data, as the app and the SDK's helper code read them.
package com.selmemex.ats.model

/** An identity envelope: the encoded id that ad requests carry instead of the user's email. */
data class Envelope(val envelope: String?)

/**
 * The app's SDK settings: its placement id, whether the SDK runs in test mode, and the access key
 * and configuration id the SDK's own requests carry.
 */
data class LRAtsConfiguration(
    val appId: String,
    val isTestMode: Boolean = false,
    val apiKey: String? = null,
    val configID: String? = null,
)

/** An identifier the SDK resolved, by its key, with the envelope it got. */
data class Identifier(val key: String, val envelope: Envelope)

/** A deal's bloom filter as the SDK's service lists it: the deal and where its filter file is. */
data class BloomFilterResponse(val dealId: String, val url: String)

/** A deal's bloom filter as the SDK stores it: the file it was downloaded to, once it was. */
data class BloomFilterData(val dealId: String, val url: String, val filePath: String? = null)

/** An identifier an envelope is asked for. */
sealed class LRIdentifierData

/** A user's email, as its hashes (SHA-1, SHA-256, MD5). */
class LREmailIdentifier(val sha1: String?, val sha256: String?, val md5: String?) : LRIdentifierData()

/** A user's phone number, as its SHA-1 hash. */
class LRPhoneIdentifier(val sha1: String?) : LRIdentifierData()

/** A publisher's own id for the user. */
class LRCustomIdentifier(val customId: String?) : LRIdentifierData()

/** An envelope obtained before, to refresh. */
class LREnvelopeIdentifier(val envelope: String?) : LRIdentifierData()

/** What the SDK tells its listeners. */
enum class LREvent { LOADING, READY, RESET, SHOULD_SYNCHRONIZE, SYNC_FULL }

/** Where the SDK is in its start. */
enum class SdkStatus { NOT_INITIALIZED, LOADING, READY, ERROR }
