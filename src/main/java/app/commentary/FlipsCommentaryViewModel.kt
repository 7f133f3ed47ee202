package app.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The comment screen's flips tab: who flipped the item into which magazine, loaded from the server
 * when the item is set. A failed load shows as the error state until it is cleared.
 */
class FlipsCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository,
) : ViewModel() {

    private lateinit var commentItem: CommentItem

    private val flips = MutableStateFlow(emptyList<Commentary>())
    private val errorState = MutableStateFlow<FlapOutcome>(FlapOutcome.FlapIdle)

    fun getFlips(): Flow<List<Commentary>> = flips.asStateFlow()

    fun getErrorState(): StateFlow<FlapOutcome> = errorState.asStateFlow()

    fun setCommentItem(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val (result, state) = commentaryRepository.getFlips(commentItem)
            flips.value = result
            errorState.value = when (state) {
                is LikesState.Failed -> FlapOutcome.FlapSuccess(state.flapResult)
                LikesState.Initial -> FlapOutcome.FlapIdle
            }
        }
    }

    fun clearErrorState() {
        errorState.value = FlapOutcome.FlapIdle
    }
}
