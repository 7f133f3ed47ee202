/*
 * Text watcher that searches user profiles while a mention is typed, only when the source name is
 * "flipboard". The text up to the cursor must end in @ followed by letters or digits; the search
 * for that term runs through SearchResultsExtractor, UserIdExtractor and SearchTermSetter, and
 * SearchResultsObserver delivers the results to the edit text on the main thread.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;

import comments.CommentaryHandler;

import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.regex.Matcher;

import pb.l_2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

class MentionTextWatcher extends SimpleTextWatcher {
    final FLMentionEditText editText;
    final String sourceName;
    final CommentaryHandler commentaryHandler;
    final Context context;
    /**
     * Text up to the cursor at the latest change; observers compare their own query with it to
     * drop stale results.
     */
    CharSequence lastQuery;

    MentionTextWatcher(FLMentionEditText editText, String sourceName, CommentaryHandler commentaryHandler, Context context) {
        this.editText = editText;
        this.sourceName = sourceName;
        this.commentaryHandler = commentaryHandler;
        this.context = context;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (sourceName != null && sourceName.equals("flipboard")) {
            // Only text before the cursor counts, so a mention matches while it is being typed.
            // For "hi @ann" with the cursor at the end, the pattern captures "@ann".
            lastQuery = this.editText.getText().subSequence(0, this.editText.getSelectionEnd());
            Matcher matcher = FLMentionEditText.MENTION_PATTERN.matcher(lastQuery);
            if (matcher.matches()) {
                // A loading placeholder is shown only when the dropdown is closed, so shown
                // results stay while a new search runs.
                if (!this.editText.isPopupShowing()) {
                    this.editText.setSearchResults((List) null);
                }

                // The search term keeps its leading @.
                String searchText = matcher.group(1);
                FlipboardManager.requireInstance().getUserService().searchSections(searchText, "profile")
                        .O(new SearchResultsExtractor(this))
                        .g0(commentaryHandler == null ? l_2.I() : commentaryHandler.searchMentions(context, searchText))
                        .u(new UserIdExtractor(this))
                        .E(new SearchTermSetter(this, searchText))
                        .L0().j(AndroidSchedulers.mainThread()).a(new SearchResultsObserver(this, lastQuery));
            }
        }

    }
}
