package topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * [ListenableFuture]-returning equivalents of the methods of [TopicsManager].
 */
abstract class TopicsFutures internal constructor() {

    abstract fun getTopicsAsync(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    private class TopicsManagerImpl(
        private val mTopicsManager: TopicsManager
    ) : TopicsFutures() {
        override fun getTopicsAsync(
            request: GetTopicsRequest
        ): ListenableFuture<GetTopicsResponse> {
            // Each call starts work in a new scope on Dispatchers.Default that nothing else holds,
            // so the returned future is the only handle on it.
            return CoroutineScope(Dispatchers.Default).async {
                mTopicsManager.getTopics(request)
            }.asListenableFuture()
        }
    }

    companion object {
        /**
         * Obtain a [TopicsFutures] backed by [TopicsManager].
         *
         * @param context The context of the application
         * @return The [TopicsFutures] implementation, or null if
         * not available
         */
        @JvmStatic
        fun from(context: Context): TopicsFutures? {
            // obtain returns null when the Topics API is unavailable, and then from returns null
            // as well.
            val manager = TopicsManager.obtain(context)
            return manager?.let { TopicsManagerImpl(it) }
        }
    }
}
