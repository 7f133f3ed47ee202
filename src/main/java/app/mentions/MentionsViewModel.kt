/*
 * Holds the state of a mention-aware comment field: the TextFieldValue the field shows, a
 * CommentaryMention model of the text, a flag for whether suggestions are open, and a flow of
 * search results. Every edit goes through onMentionInputTextUpdated, which either snaps the field
 * back to the model's text or applies the edit to the model, then starts a fresh search for the
 * model's current query. insertMention and removeMention change the model and rebuild the field
 * value from it. setInitialMentions should run before editing, because it sets the model, the
 * service flag and the starting cursor.
 */
package app.mentions

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch
import model.CommentaryMention
import app.social.Mention

class MentionsViewModel(private val mentionsRepository: MentionsRepository) : ViewModel() {
    private val textFieldValueState = mutableStateOf(TextFieldValue("", TextRange.Zero))
    private val mentionsFlowState = MutableStateFlow<List<Mention>>(emptyList())
    /**
     * The model is changed through its own methods; only setInitialMentions and reset replace it
     * with another instance.
     */
    private var mentionsString: CommentaryMention = CommentaryMention()
    private val mentionsStringState = mutableStateOf(mentionsString)
    /**
     * This flag is true by default and is passed to the model on every text insertion.
     */
    private var isFlipboardService: Boolean = true
    private val suggestionsShown = mutableStateOf(false)
    /**
     * Only the newest search may publish results, so each edit, insertion, hide or reset cancels
     * the previous job first.
     */
    private var searchJob: Job? = null

    /** The @-mention suggestions are open: a name is being typed after an "@". */
    val suggestionsState: Boolean get() = suggestionsShown.value

    fun setInitialMentions(
        serviceId: String,
        initialMentionsString: CommentaryMention = CommentaryMention(),
    ) {
        isFlipboardService = serviceId == "flipboard"
        mentionsString = initialMentionsString
        mentionsStringState.value = mentionsString
        textFieldValueState.value = TextFieldValue(
            mentionsString.text,
            TextRange(mentionsString.text.length),
        )
    }

    fun getMentions(): Flow<List<Mention>> = mentionsFlowState.buffer()

    fun onMentionInputTextUpdated(textFieldValue: TextFieldValue) {
        val textRange = textFieldValue.selection
        // indexOfAt returns -1 to accept the edit; any other value rejects it, so the field
        // reverts to the model's text with the cursor at that index.
        val atIndex = mentionsString.indexOfAt(
            newValue = textFieldValue.text,
            newStart = textRange.start,
            newEnd = textRange.end,
        )
        if (atIndex > -1) {
            val composition = textFieldValueState.value.composition
            // If the index lies past the end of the model's text, for example 12 in a 10-character
            // text, the cursor falls back to 0 to stay in range.
            val safeAtIndex = if (atIndex > mentionsString.text.length) 0 else atIndex
            val newTextFieldValue = TextFieldValue(mentionsString.text, TextRange(safeAtIndex), composition)
            textFieldValueState.value = newTextFieldValue
            mentionsStringState.value = mentionsString
        } else {
            // The model receives the whole new text and selection, and the field keeps the value
            // just as the user typed it.
            mentionsString.insertText(
                text = textFieldValue.text,
                startIndex = textRange.start,
                endIndex = textRange.end,
                isFlipboard = isFlipboardService,
            )
            textFieldValueState.value = textFieldValue
            mentionsStringState.value = mentionsString
        }
        suggestionsShown.value = mentionsString.hasQuery()
        searchJob?.cancel()
        // If the query is empty, the results are cleared at once; otherwise the search result
        // replaces them, unless a newer edit cancels this job first.
        searchJob = viewModelScope.launch {
            if (!mentionsString.hasQuery()) {
                mentionsFlowState.value = emptyList()
            } else {
                mentionsFlowState.value = mentionsRepository.searchMentions(query = mentionsString.query())
            }
        }
    }

    fun insertMention(mention: Mention, addToStart: Boolean = false) {
        // The search is stopped before the mention goes in, so a late response cannot reopen the
        // list.
        searchJob?.cancel()
        mentionsFlowState.value = emptyList()
        suggestionsShown.value = false
        // The model works out where the cursor belongs after the inserted mention, and the IME
        // composition is carried over unchanged.
        val cursorPosition = mentionsString.insertMention(mention, addToStart)
        val composition = textFieldValueState.value.composition
        val newTextField = TextFieldValue(
            text = mentionsString.text,
            selection = TextRange(cursorPosition),
            composition = composition,
        )
        textFieldValueState.value = newTextField
        mentionsStringState.value = mentionsString
    }

    fun removeMention(mention: Mention) {
        // After a removal the cursor always moves to the end of the text.
        mentionsString.removeMention(mention)
        val newTextField = TextFieldValue(
            mentionsString.text,
            TextRange(mentionsString.text.length),
        )
        textFieldValueState.value = newTextField
        mentionsStringState.value = mentionsString
    }

    fun onAtSymbolTyped() {
        // Inserts '@' at the cursor and moves the cursor past it, then handles it like typed input.
        val current = textFieldValueState.value
        // "@" replaces any selected text: "hi" with 1..2 selected becomes "h@" with the cursor at
        // 2.
        val newSelection = TextRange(current.selection.min + 1)
        val newTextFieldValue = TextFieldValue(
            text = current.text.replaceRange(current.selection.min, current.selection.max, "@"),
            selection = newSelection,
            composition = current.composition,
        )
        onMentionInputTextUpdated(newTextFieldValue)
    }

    fun reset() {
        // A fresh model is created and all search state is cleared, but the service flag keeps its
        // value.
        mentionsString = CommentaryMention()
        searchJob?.cancel()
        mentionsFlowState.value = emptyList()
        suggestionsShown.value = false
        textFieldValueState.value = TextFieldValue("", TextRange.Zero)
        mentionsStringState.value = mentionsString
    }

    /** Closes the suggestion list without changing the text. */
    fun hideSuggestions() {
        // Cancelling the job stops an in-flight search from filling the list again after it is
        // closed.
        searchJob?.cancel()
        mentionsFlowState.value = emptyList()
        suggestionsShown.value = false
    }

    /**
     * These getters return the state holders themselves, so Compose readers recompose when the
     * values are replaced.
     */
    fun getTextFieldValue() = textFieldValueState
    fun isFlipboardServiceEnabled(): Boolean = isFlipboardService
    fun getMentionsStringState() = mentionsStringState
}
