/*
 * Keeps the likes list and load state for one CommentItem, which loadCommentItem sets before its
 * first refresh. refresh fetches from the repository in viewModelScope and publishes both parts of
 * the result. errorState turns a failed load into an outcome for the screen, and clearErrorState
 * resets it.
 */
package app.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LikesCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository
) : ViewModel() {

    /**
     * Reading this before loadCommentItem throws UninitializedPropertyAccessException, and that
     * includes calling refresh.
     */
    lateinit var commentItem: CommentItem
        private set

    private val commentaries = MutableStateFlow(emptyList<Commentary>())
    fun getCommentariesFlow(): Flow<List<Commentary>> = commentaries.asStateFlow()

    private val likesState = MutableStateFlow<LikesState>(LikesState.Initial)
    fun getLikesStateFlow(): StateFlow<LikesState> = likesState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val result = commentaryRepository.getLikes(commentItem)
            // The list and state are set one after another, so a collector may briefly see the new
            // list with the old state.
            commentaries.value = result.first
            likesState.value = result.second
        }
    }

    fun loadCommentItem(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }


    /** A failed load as the screen reports it; idle otherwise. */
    private val errorState: StateFlow<FlapOutcome> = likesState
        .map { state ->
            when (state) {
                is LikesState.Failed -> FlapOutcome.FlapSuccess(state.flapResult)
                LikesState.Initial -> FlapOutcome.FlapIdle
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, FlapOutcome.FlapIdle)

    fun getErrorState(): StateFlow<FlapOutcome> = errorState

    /** The failure was shown: it is not shown again until a load fails anew. */
    fun clearErrorState() {
        // Setting Initial here also maps errorState back to FlapIdle.
        likesState.value = LikesState.Initial
    }
}
