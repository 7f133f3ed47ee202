/*
 * Receives mention search results and shows them in the watcher's edit text, but only when the
 * query it was created with still equals the watcher's latest query, so a slow answer to an older
 * query never replaces newer results.
 */
package flipboard.gui;

import observers.ResultObserver;

import flipboard.model.SearchResultItem;

import java.util.List;

class SearchResultsObserver extends ResultObserver<List<SearchResultItem>> {
    final MentionTextWatcher parent;
    final CharSequence query;

    SearchResultsObserver(MentionTextWatcher parent, CharSequence query) {
        this.parent = parent;
        this.query = query;
    }

    @Override
    public void onSuccess(List<SearchResultItem> searchResultItems) {
        if (query.equals(parent.lastQuery)) {
            parent.editText.setSearchResults(searchResultItems);
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // On failure of the latest query the dropdown is closed, along with any loading placeholder.
        if (query.equals(parent.lastQuery)) {
            parent.editText.dismissDropDown();
        }
    }
}
