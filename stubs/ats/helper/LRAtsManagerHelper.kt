// Stand-in for the identity-envelope (ATS) SDK's manager under its build-time names: the SDK is not
// served here. It keeps the SDK's state (configuration, consent, legal rule, status, callbacks) that
// the SDK's own flows (the ats/helper extension files under src/: loading, envelope fetch, reset)
// work on. Nothing leaves the device: the placement's configuration is a fixed one (every country
// enabled, no automatic sync), there is no location, and the envelope service answers with a plain
// envelope made from the identifier it is given.
package ats.helper

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus
import ats.callback.AtsEnvelopeCallback
import ats.callback.AtsInitCallback
import filelogging.FileLogger
import flipboard.service.FlipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** An error the SDK reports to the app. */
open class AtsError(message: String) : Exception(message)

/** An error raised inside the SDK's flows; reaches the app as an [AtsError]. */
class AtsException(message: String) : AtsError(message)

/** The placement's settings as the SDK's configuration service gives them. */
class AtsPlacementConfiguration(
    val isCountryEnabled: Boolean,
    val syncConfiguration: SyncConfiguration?,
) {
    class SyncConfiguration(
        val isAutomaticSyncEnabled: Boolean,
        val useMobileNetwork: Boolean = false,
        val isBackgroundSyncEnabled: Boolean = false,
    )

    override fun toString(): String =
        "placement: country enabled $isCountryEnabled, automatic sync ${syncConfiguration?.isAutomaticSyncEnabled}"
}

class ConfigurationProvider(val configuration: AtsPlacementConfiguration?)

/** Where the device is, for the envelope request; none here. */
class LocationProvider {
    fun getGeolocation(): String? = null
}

/** Turns identifiers into envelopes: a plain envelope named after the first hash it is given. */
class EnvelopeService {
    fun fetchEnvelope(envelopeRequest: Envelope, legalRule: String?, location: String?, calledByApp: String): Envelope? =
        envelopeRequest.envelope?.let { Envelope(it) }

    fun fetchEnvelopeForIdentifier(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        identifierType: Int,
        legalRule: String?,
        location: String?,
        packageName: String,
    ): Envelope? {
        val key = listOf(sha256, sha1, md5, customId).firstOrNull { !it.isNullOrEmpty() } ?: return null
        return Envelope("env-$identifierType-${key.take(16)}")
    }
}

object LRAtsManagerHelper {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val pendingEvents = mutableListOf<LREvent>()
    private val envelopeCallbacks = LinkedHashMap<LRIdentifierData, AtsEnvelopeCallback>()
    private var initCallback: AtsInitCallback? = null
    private val identifierDatabase = DatabaseManager()
    private val service = EnvelopeService()
    private val location = LocationProvider()
    private val logger = FileLogger()
    private var consent = false
    private var currentRule: String? = null
    private var envelopeCache: Envelope? = null

    var context: Context? = null
        private set
    var configuration: LRAtsConfiguration? = null
        private set
    var configurationProvider: ConfigurationProvider? = null
        private set
    var status: SdkStatus = SdkStatus.NOT_INITIALIZED
        private set
    var initialized = false
        private set

    /** The events sent so far, oldest first (what the SDK's listeners were told). */
    val events = mutableListOf<LREvent>()

    val legalRule: String? get() = currentRule

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            flushPendingEvents()
        }
    }

    // Entry points (the SDK's public calls, through AtsHelper) ----------------------------------

    internal fun start(config: LRAtsConfiguration, callback: AtsInitCallback) {
        configuration = config
        context = FlipboardManager.instance.appContext
        initCallback = callback
        status = SdkStatus.LOADING
        scope.launch { loadSdk() }
    }

    internal fun requestEnvelope(data: LRIdentifierData, callback: AtsEnvelopeCallback) {
        synchronized(envelopeCallbacks) { envelopeCallbacks[data] = callback }
        scope.launch { getEnvelope(data) }
    }

    internal fun setConsent(granted: Boolean) {
        consent = granted
    }

    // State the flows read and write ---------------------------------------------------------

    fun fetchConfiguration() {
        configurationProvider = ConfigurationProvider(
            AtsPlacementConfiguration(isCountryEnabled = true, syncConfiguration = AtsPlacementConfiguration.SyncConfiguration(false))
        )
    }

    fun initializeTracking() = Unit

    fun initializeBloomFilters() = Unit

    fun isCountryEnabled(): Boolean {
        if (configurationProvider == null) fetchConfiguration()
        return configurationProvider?.configuration?.isCountryEnabled ?: false
    }

    /** The rule the user's consent is given under; "consent" once the app has set it. */
    fun loadLegalRule(): String? = if (consent) "consent" else null

    fun setLegalRule(rule: String?) {
        currentRule = rule
    }

    fun hasConsent(rule: String?): Boolean = consent

    fun prepareSdk() {
        status = SdkStatus.READY
        initialized = true
        currentRule = currentRule ?: loadLegalRule()
        sendEvent(LREvent.READY)
        notifyInitResult(true, null)
    }

    fun shouldRefreshBloomFilters(): Boolean = false

    fun isBloomFilterStale(): Boolean = false

    fun isSyncOverdue(): Boolean = false

    fun synchronize(callback: Any?) = Unit

    fun sendEvent(event: LREvent) {
        synchronized(pendingEvents) { pendingEvents += event }
        dispatchEvent(event)
    }

    fun flushPendingEvents() {
        synchronized(pendingEvents) {
            events += pendingEvents
            pendingEvents.clear()
        }
    }

    fun setStatus(newStatus: SdkStatus) {
        status = newStatus
    }

    fun notifyInitResult(success: Boolean, error: AtsException?) {
        val callback = initCallback
        initCallback = null
        callback?.onInitResult(success, error)
    }

    fun sendIdentifierEnvelope(hashes: HashMap<String, String?>, identifierType: Int, data: LRIdentifierData) {
        val segment = HashMap<String, String>()
        hashes.forEach { (key, value) -> if (value != null) segment[key] = value }
        scope.launch { fetchEnvelope(data, segment, identifierType) }
    }

    fun notifyEnvelopeResult(envelope: Envelope?, error: AtsException?, data: LRIdentifierData) {
        envelope?.envelope?.let { identifierDatabase.put(it, envelope) }
        if (envelope != null) setEnvelopeCache(envelope)
        val callback = synchronized(envelopeCallbacks) { envelopeCallbacks.remove(data) }
        callback?.onEnvelopeResult(envelope, error)
    }

    fun envelopeService(): EnvelopeService? = service

    fun locationProvider(): LocationProvider? = location

    fun database(): DatabaseManager? = identifierDatabase

    fun fileLogger(): FileLogger? = logger

    fun lifecycleObserver(): DefaultLifecycleObserver = observer

    /** Whether one of the app's screens is showing (the process is started). */
    fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun cancelJobs() {
        scope.coroutineContext.cancelChildren()
    }

    fun setEnvelopeCache(envelope: Envelope?) {
        envelopeCache = envelope
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun shutdownSdk() {
        configurationProvider = null
        initCallback = null
        synchronized(envelopeCallbacks) { envelopeCallbacks.clear() }
    }

    fun clearState() {
        configuration = null
        synchronized(pendingEvents) { pendingEvents.clear() }
    }
}
