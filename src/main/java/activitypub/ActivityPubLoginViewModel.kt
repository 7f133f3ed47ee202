package activitypub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.altavo.login.ActivityPubInstanceSelectorUiState
import app.altavo.login.AltavoRepository
import app.altavo.login.ErrorType
import content.ContentService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import resource.Resource

/**
 * State of the fediverse instance pickers (the Mastodon flow and the login fragment of each
 * service in ServiceRegistry): the typed host is checked with the content server, which answers
 * whether it can log in to that instance, and only a host it accepts goes on to the login.
 */
class ActivityPubLoginViewModel(
    private val contentService: ContentService,
    private val repository: AltavoRepository,
) : ViewModel() {

    /** Compose state, so the screen that reads it redraws when a check starts or ends. */
    var uiState by mutableStateOf(ActivityPubInstanceSelectorUiState())
        private set

    private var verifyJob: Job? = null

    fun loadingState(): ActivityPubInstanceSelectorUiState = uiState

    fun setLoading(loading: Boolean) {
        uiState = uiState.copy(isLoading = loading)
    }

    /**
     * Checks [hostName] for the service [serviceId]; when the server accepts it, [onVerified] gets
     * the service's name to log in with. A refused host or a failed call shows its error instead.
     */
    fun verifyHost(serviceId: String, hostName: String, onVerified: (serviceName: String) -> Unit) {
        verifyJob?.cancel()
        uiState = ActivityPubInstanceSelectorUiState(isLoading = true)
        verifyJob = viewModelScope.launch {
            val result = try {
                repository.verifyHost(hostName)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                uiState = ActivityPubInstanceSelectorUiState(error = ErrorType.UNKNOWN, errorMessageFromServer = e.message)
                return@launch
            }
            uiState = when (result) {
                is Resource.Success ->
                    if (result.data == true) {
                        ActivityPubInstanceSelectorUiState()
                    } else {
                        ActivityPubInstanceSelectorUiState(error = ErrorType.NO_INSTANCE)
                    }
                // The call got no answer it could read.
                is Resource.Error -> ActivityPubInstanceSelectorUiState(error = ErrorType.CONNECTION)
            }
            if (result is Resource.Success && result.data == true) {
                onVerified(serviceId)
            }
        }
    }

    /**
     * The Mastodon flow's login: checks [hostName] as an instance of [platform], then shows that
     * instance's login through [onShowLogin] with the host.
     */
    fun login(platform: String, hostName: String, onShowLogin: (hostName: String) -> Unit) {
        verifyHost(platform, hostName) { onShowLogin(hostName) }
    }

    /** Stops a running check and clears the loading state and any error shown. */
    fun cancelLogin() {
        verifyJob?.cancel()
        verifyJob = null
        uiState = ActivityPubInstanceSelectorUiState()
    }
}
