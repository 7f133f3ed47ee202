/*
 * Returns a search result's userid; MentionTextWatcher passes it into the mention search chain
 * between the extraction and term-stamping steps.
 */
package flipboard.gui;

import flipboard.model.SearchResultItem;

import io.reactivex.rxjava3.functions.Function;

class UserIdExtractor implements Function<SearchResultItem, String> {
    final MentionTextWatcher parent;

    UserIdExtractor(MentionTextWatcher parent) {
        this.parent = parent;
    }

    @Override
    public String apply(SearchResultItem searchResultItem) {
        return searchResultItem.userid;
    }
}
