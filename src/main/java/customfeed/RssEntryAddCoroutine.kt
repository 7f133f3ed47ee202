package customfeed

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

private class RssEntryAddCoroutine(private val disposable: FocusManager) {
    suspend fun CoroutineScope.invoke() {
        // Calls clearFocus() when the job ends, whether completed, failed or cancelled.
        coroutineContext.job.invokeOnCompletion { disposable.clearFocus() }
    }
}
