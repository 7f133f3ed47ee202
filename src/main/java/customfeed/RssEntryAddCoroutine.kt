package customfeed

import androidx.compose.ui.focus.k_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

private class RssEntryAddCoroutine(private val disposable: k_2) {
    suspend fun CoroutineScope.invoke() {
        // Calls e() when the job ends, whether completed, failed or cancelled.
        coroutineContext.job.invokeOnCompletion { disposable.e() }
    }
}
