package app.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LikesCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository
) : ViewModel() {

    /**
     * Must be set through loadCommentItem before refresh, or the launched coroutine fails reading
     * it.
     */
    lateinit var commentItem: CommentItem
        private set

    private val commentaries = MutableStateFlow(emptyList<Commentary>())
    fun getCommentariesFlow(): Flow<List<Commentary>> = commentaries.asStateFlow()

    private val likesState = MutableStateFlow<LikesState>(LikesState.Initial)
    fun getLikesStateFlow(): StateFlow<LikesState> = likesState.asStateFlow()

    fun refresh() {
        // Overlapping refreshes are not cancelled; the last to finish sets both flows.
        viewModelScope.launch {
            val result = commentaryRepository.getLikes(commentItem)
            commentaries.value = result.first
            likesState.value = result.second
        }
    }

    fun loadCommentItem(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }

}
