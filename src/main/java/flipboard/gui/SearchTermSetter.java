/*
 * Stamps each search result with the typed term, leading @ included, which getMentions and
 * getStrippedText in FLMentionEditText use to find the mention in the text.
 */
package flipboard.gui;

import flipboard.model.SearchResultItem;

import io.reactivex.rxjava3.functions.Consumer;

class SearchTermSetter implements Consumer<SearchResultItem> {
    final MentionTextWatcher parent;
    final String searchText;

    SearchTermSetter(MentionTextWatcher parent, String searchText) {
        this.parent = parent;
        this.searchText = searchText;
    }

    @Override
    public void accept(SearchResultItem searchResultItem) {
        searchResultItem.searchTerm = searchText;
    }
}
